/*
 * Has no settings; install always passes a new default core config instead.
 */
package io.telvetor.sdk.sharedprefs

import io.telvetor.sdk.TelvetorPluginConfig

public class TelvetorPreferencesConfig : TelvetorPluginConfig {
}
