package io.telvetor.sdk.plugins.sharedprefs

import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.plugins.sharedprefs.model.TelvetorSharedPreferenceModel

/**
 * Plugin that gives access to registered Shared Preferences.
 */
public interface TelvetorPreferencesPlugin : TelvetorPlugin {
    /**
     * Adds one preferences file, with its entries, to what this plugin exposes.
     */
    public fun register(sharedPreference: TelvetorSharedPreferenceModel)
}
