/*
 * Adapts the core preferences plugin to this module's public plugin interface. Registration
 * converts each public model into a core model, while the key, server messages and connection
 * events pass straight through to the wrapped core plugin.
 */
package io.telvetor.sdk.sharedprefs

import io.telvetor.sdk.sharedprefs.model.TelvetorSharedPreferenceModel
import io.telvetor.sdk.plugins.sharedprefs.TelvetorPreferencesPlugin as CorePreferencesPlugin
import io.telvetor.sdk.plugins.sharedprefs.model.TelvetorSharedPreferenceModel as CoreSharedPreferenceModel

internal class TelvetorPreferencesPluginWrapper(
    private val delegate: CorePreferencesPlugin
) : TelvetorPreferencesPlugin {

    override val key: String
        get() = delegate.key

    override fun register(sharedPreference: TelvetorSharedPreferenceModel) {
        // Only fileName is carried over into the core model.
        val coreModel = CoreSharedPreferenceModel(
            fileName = sharedPreference.fileName
        )
        delegate.register(coreModel)
    }

    override suspend fun onMessageReceived(method: String, body: String) {
        delegate.onMessageReceived(method, body)
    }

    override suspend fun onConnectedToServer() {
        delegate.onConnectedToServer()
    }
}
