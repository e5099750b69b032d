package io.telvetor.sdk.sharedprefs

import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.sharedprefs.model.TelvetorSharedPreferenceModel

/**
 * Plugin that allows for the registration of SharedPreferences files for later
 * inspection in Telvetor.
 */
public interface TelvetorPreferencesPlugin : TelvetorPlugin {

    /**
     * Implementations in this package pass only fileName on to the core plugin.
     */
    public fun register(sharedPreference: TelvetorSharedPreferenceModel)
}
