/*
 * Config type for the debug-feedback plugin; it declares no settings.
 */
package io.telvetor.sdk.plugins.debugfeedback

import io.telvetor.sdk.TelvetorPluginConfig

class TelvetorDebugFeedbackConfig : TelvetorPluginConfig
