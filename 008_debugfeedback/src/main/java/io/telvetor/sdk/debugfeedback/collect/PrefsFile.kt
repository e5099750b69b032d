/*
 * Groups preference entries under a file name and serializes a list of those groups to a JSON
 * array with the default Json settings.
 */
package io.telvetor.sdk.debugfeedback.collect

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@Serializable
internal data class PrefsFile(val file: String, val entries: List<PrefEntry>)

/** Encodes [files] as a JSON array of [PrefsFile]. */
internal fun prefsToJson(files: List<PrefsFile>): String =
    Json.encodeToString(ListSerializer(PrefsFile.serializer()), files)
