package io.telvetor.sdk.plugins.sharedprefs.model

import kotlinx.serialization.Serializable

/** One preferences file and, when read, its entries as text. */
@Serializable
data class TelvetorSharedPreferenceModel(
    val fileName: String,
    val properties: List<Entry> = emptyList(),
) {
    @Serializable
    data class Entry(val key: String, val value: String)
}
