/*
 * Serializable payload whose sdk and apps sections default to null when missing.
 */
package io.telvetor.sdk.update

import kotlinx.serialization.Serializable

@Serializable
data class VersionsResponse(
    val sdk: SdkVersions? = null,
    val apps: AppVersions? = null
)
