package io.telvetor.sdk.debugfeedback.collect

import kotlinx.serialization.Serializable

/**
 * Groups the collected entries under the preferences file they came from.
 */
@Serializable
internal data class PrefsFile(val file: String, val entries: List<PrefEntry>)
