/*
 * One platform's version entry; the optional fields default to empty strings when absent.
 */
package io.telvetor.sdk.update

import kotlinx.serialization.Serializable

@Serializable
data class VersionInfo(
    val latest: String,
    val minSupported: String = "",
    val changelog: String = ""
)
