package io.telvetor.sdk.update

import kotlinx.serialization.Serializable

// ---------------------------------------------------------------------------
// Version models
// ---------------------------------------------------------------------------

@Serializable
data class AppVersions(
    val desktop:   VersionInfo? = null,
    val recorder:  VersionInfo? = null,
    val chrome:    VersionInfo? = null,
)
