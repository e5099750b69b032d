package io.telvetor.sdk.sharedprefs

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorEncoding
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.dsl.TelvetorMarker
import io.telvetor.sdk.plugins.sharedprefs.TelvetorPreferences as CorePreferences
import io.telvetor.sdk.plugins.sharedprefs.TelvetorPreferencesConfig as CorePreferencesConfig

/**
 * Plugin for viewing the Shared preferences of the application in
 * Telvetor.
 */
public object TelvetorPreferences : TelvetorPluginFactory<TelvetorPreferencesConfig, TelvetorPreferencesPlugin> {

    public override val name: String = "Preferences"
    public override val pluginId: String = "sharedPreferences"

    override fun createConfig(context: TelvetorContext): TelvetorPreferencesConfig = TelvetorPreferencesConfig()

    override fun install(pluginConfig: TelvetorPreferencesConfig, telvetorConfig: TelvetorConfig): TelvetorPreferencesPlugin {
        // The core plugin is installed with a new default core config each time; only
        // telvetorConfig is passed through.
        val corePlugin = CorePreferences.install(CorePreferencesConfig(), telvetorConfig)
        // Callers get the wrapper, so they only see this package's plugin and model types.
        return TelvetorPreferencesPluginWrapper(corePlugin)
    }

    @TelvetorMarker
    override fun createEncoding(): TelvetorEncoding = super.createEncoding()
}
