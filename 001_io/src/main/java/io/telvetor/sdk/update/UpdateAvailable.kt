/*
 * Result returned when a newer version exists: the installed version, the newer version and its
 * changelog.
 */
package io.telvetor.sdk.update

data class UpdateAvailable(
    val currentVersion: String,
    val latestVersion: String,
    val changelog: String,
)
