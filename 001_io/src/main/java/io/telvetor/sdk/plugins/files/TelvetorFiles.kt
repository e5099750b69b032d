/*
 * Registers a Files plugin under the key "files". It ignores its config, and a new plugin that
 * does nothing on connect or on any message is returned on every install.
 */
package io.telvetor.sdk.plugins.files

import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory

/** Installs under its id; no desktop message is handled yet. */
object TelvetorFiles : TelvetorPluginFactory<TelvetorFilesConfig, TelvetorFilesPlugin> {
    override val name: String = "Files"
    override val pluginId: String = "files"

    override fun createConfig(context: TelvetorContext) = TelvetorFilesConfig()

    override fun install(pluginConfig: TelvetorFilesConfig, telvetorConfig: TelvetorConfig) = TelvetorFilesPlugin()
}

/**
 * Has no settings; createConfig returns a fresh instance only to fill the factory's config type.
 */
class TelvetorFilesConfig : TelvetorPluginConfig

class TelvetorFilesPlugin internal constructor() : TelvetorPlugin {
    override val key: String = "files"

    override suspend fun onConnectedToServer() {}

    override suspend fun onMessageReceived(method: String, body: String) {}
}
