/*
 * Holds optional SDK version info per platform; any platform missing from serialized data decodes
 * as null.
 */
package io.telvetor.sdk.update

import kotlinx.serialization.Serializable

@Serializable
data class SdkVersions(
    val android:      VersionInfo? = null,
    val ios:          VersionInfo? = null,
    val flutter:      VersionInfo? = null,
    val reactNative:  VersionInfo? = null,
)
