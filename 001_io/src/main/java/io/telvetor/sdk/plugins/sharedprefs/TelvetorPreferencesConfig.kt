package io.telvetor.sdk.plugins.sharedprefs

import io.telvetor.sdk.TelvetorPluginConfig

/**
 * Configuration for the TelvetorPreferences plugin.
 *
 * This class holds the configuration settings for the TelvetorPreferences plugin.
 * Currently, it does not include any customizable settings.
 */
public class TelvetorPreferencesConfig : TelvetorPluginConfig
