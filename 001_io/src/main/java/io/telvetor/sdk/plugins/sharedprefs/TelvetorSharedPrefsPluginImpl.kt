/*
 * Connects the desktop's preference requests to a data source, which is Android-backed unless
 * another one is passed in. Files registered in code appear in the listing even before they exist
 * on disk. Each request body is decoded into PreferenceRequest. A set writes first and then
 * answers by reading the value back, so the reply shows what was actually stored.
 */
package io.telvetor.sdk.plugins.sharedprefs

import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.core.TelvetorEncoder
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.plugins.sharedprefs.model.TelvetorSharedPreferenceModel
import io.telvetor.sdk.plugins.sharedprefs.model.fromdevice.PreferenceRowDataModel
import io.telvetor.sdk.plugins.sharedprefs.model.fromdevice.SharedPreferenceValueResultDataModel
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

/**
 * Lets the desktop list the app's preference files (`getSharedPreferences`), read a file or one
 * key of it (`getSharedPreferenceValue`) and set a value (`setSharedPreferenceValue`); each read
 * or write is answered with `sharedPreferenceValue` under the request's id.
 */
internal class TelvetorSharedPrefsPluginImpl(
    context: TelvetorContext,
    private val sender: TelvetorMessageSender,
    private val dataSource: TelvetorSharedPreferenceDataSource = TelvetorSharedPreferenceDataSourceAndroid(context.context),
) : TelvetorPreferencesPlugin {

    override val key: String = "sharedPreferences"

    /**
     * Holds only file names; duplicates are allowed here and are removed when the files are
     * listed.
     */
    private val registered = mutableListOf<String>()

    override fun register(sharedPreference: TelvetorSharedPreferenceModel) {
        registered += sharedPreference.fileName
    }

    override suspend fun onConnectedToServer() = sendFiles()

    override suspend fun onMessageReceived(method: String, body: String) {
        // Unknown methods are ignored. A body that cannot be decoded makes decodeFromString throw,
        // and the exception leaves this call.
        when (method) {
            "getSharedPreferences" -> sendFiles()
            "getSharedPreferenceValue" -> sendValues(TelvetorEncoder.json.decodeFromString(PreferenceRequest.serializer(), body))
            "setSharedPreferenceValue" -> {
                val request = TelvetorEncoder.json.decodeFromString(PreferenceRequest.serializer(), body)
                // A set request without a key makes checkNotNull throw IllegalStateException
                // before anything is written; a missing value is written as empty text.
                dataSource.setSharedPreferenceValue(request.sharedPreferenceName, checkNotNull(request.key), request.value.orEmpty())
                sendValues(request)
            }
        }
    }

    private suspend fun sendFiles() {
        val onDisk = dataSource.getSharedPreferences()
        // Files on disk come first. A registered name is added once, with no properties, only if
        // no disk file has that name. For example, disk [app] and registered [app, cfg, cfg] give
        // app, then cfg.
        val files = onDisk + registered.filter { name -> onDisk.none { it.fileName == name } }
            .distinct().map { TelvetorSharedPreferenceModel(it) }
        sender.send(key, "sharedPreferences", TelvetorEncoder.json.encodeToString(ListSerializer(TelvetorSharedPreferenceModel.serializer()), files))
    }

    private suspend fun sendValues(request: PreferenceRequest) {
        // With a key, one row is read directly from the data source. Without a key, every entry of
        // the named file is listed, and an unknown file gives an empty rows list.
        val rows = if (request.key != null) {
            listOf(PreferenceRowDataModel(request.key, dataSource.getSharedPreferenceValue(request.sharedPreferenceName, request.key)))
        } else {
            dataSource.getSharedPreferences().firstOrNull { it.fileName == request.sharedPreferenceName }
                ?.properties.orEmpty().map { PreferenceRowDataModel(it.key, it.value) }
        }
        // The reply carries the request's requestId and file name along with the rows.
        sender.send(key, "sharedPreferenceValue", SharedPreferenceValueResultDataModel(request.requestId, request.sharedPreferenceName, rows).toJson())
    }

    @Serializable
    private class PreferenceRequest(
        val requestId: String,
        val sharedPreferenceName: String,
        val key: String? = null,
        val value: String? = null,
    )
}
