package io.telvetor.sdk.plugins.sharedprefs

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorEncoding
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.dsl.TelvetorMarker

/**
 * Plugin factory for TelvetorPreferences, responsible for creating and configuring the plugin.
 *
 * This object adheres to the [TelvetorPluginFactory] interface and defines how the TelvetorPreferences
 * plugin is installed, configured, and serialized.
 */
public object TelvetorPreferences : TelvetorPluginFactory<TelvetorPreferencesConfig, TelvetorPreferencesPlugin> {

    /**
     * Creates the configuration for the plugin.
     *
     * This function initializes the default configuration for the TelvetorPreferences plugin.
     *
     * @param context The [TelvetorContext] that provides context for the plugin configuration.
     * @return The configuration object for the plugin.
     */
    override fun createConfig(context: TelvetorContext): TelvetorPreferencesConfig {
        // The config carries no settings, so the context is not read and each call yields a fresh,
        // empty instance.
        return TelvetorPreferencesConfig()
    }

    /**
     * Installs the TelvetorPreferences plugin into the [TelvetorConfig].
     *
     * This function initializes the plugin with the context and the client used as message sender.
     *
     * @param pluginConfig The plugin configuration.
     * @param telvetorConfig The main configuration for the Telvetor context.
     * @return The instance of the [TelvetorSharedPrefsPluginImpl].
     */
    override fun install(pluginConfig: TelvetorPreferencesConfig, telvetorConfig: TelvetorConfig): TelvetorPreferencesPlugin {
        // Context and client come from the shared Telvetor config; the plugin config holds nothing
        // to pass on.
        with(telvetorConfig) {
            return TelvetorSharedPrefsPluginImpl(context, client)
        }
    }

    /**
     * Creates the encoding settings for the plugin.
     *
     * This function returns the default encoding settings of [TelvetorPluginFactory].
     *
     * @return The encoding settings for the plugin.
     */
    @TelvetorMarker
    override fun createEncoding(): TelvetorEncoding = super.createEncoding()

    /**
     * The unique plugin ID used for identifying the TelvetorPreferences plugin.
     */
    override val pluginId: String
        get() = "sharedPreferences"

    /**
     * The name of the plugin.
     */
    override val name: String
        get() = "Preferences"
}
