/*
 * Fetches a versions JSON document through a caller-supplied function, picks the entry for the
 * requested platform, and reports an update when that entry's latest version is numerically higher
 * than the current one. The first call sets the checked flag and stores its outcome in
 * cachedUpdate, so later calls return that stored value until reset clears both. Cancellation
 * clears only the flag; other failures return null and leave the check marked done.
 */
package io.telvetor.sdk.update

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json

object UpdateChecker {
    const val VERSIONS_URL = "https://sdk-updates.example/api/versions.json"
    private val json = Json { ignoreUnknownKeys = true }

    private var checked = false
    private var cachedUpdate: UpdateAvailable? = null

    /**
     * Checks for SDK updates from a remote versions JSON endpoint.
     * Runs at most once per app lifetime.
     */
    suspend fun checkForUpdate(
        currentVersion: String,
        platform: String = "android",
        fetchVersionsJson: suspend (String) -> String?
    ): UpdateAvailable? {
        if (checked) return cachedUpdate

        checked = true

        return try {
            // A null body returns null with checked still true, so later calls return null without
            // fetching.
            val responseBody = fetchVersionsJson(VERSIONS_URL) ?: return null
            val versions = json.decodeFromString<VersionsResponse>(responseBody)
            // Any other platform string yields no entry, so no update is reported.
            val remote = when (platform) {
                "android" -> versions.sdk?.android
                "reactNative" -> versions.sdk?.reactNative
                "flutter" -> versions.sdk?.flutter
                "ios" -> versions.sdk?.ios
                else -> null
            }

            // Example: latest "1.10.0" against current "1.9.2" compares 10 > 9 at index 1, so an
            // update is reported.
            cachedUpdate = if (remote != null && isNewer(remote.latest, currentVersion)) {
                UpdateAvailable(
                    currentVersion = currentVersion,
                    latestVersion = remote.latest,
                    changelog = remote.changelog
                )
            } else {
                null
            }

            cachedUpdate
        } catch (e: CancellationException) {
            // A cancelled caller has not checked: the next call fetches again.
            checked = false
            throw e
        } catch (e: Exception) {
            null
        }
    }

    internal fun reset() {
        checked = false
        cachedUpdate = null
    }

    /**
     * Simple semantic version comparison. Returns true if [latest] is newer than [current].
     */
    private fun isNewer(latest: String, current: String): Boolean {
        // Non-numeric segments are dropped, so "2.0.0-beta" compares as [2, 0].
        val latestParts = latest.split(".").mapNotNull { it.toIntOrNull() }
        val currentParts = current.split(".").mapNotNull { it.toIntOrNull() }
        val maxLength = maxOf(latestParts.size, currentParts.size)

        for (i in 0 until maxLength) {
            // Missing segments count as 0, so "1.2" and "1.2.0" are equal and the loop ends
            // returning false.
            val l = latestParts.getOrElse(i) { 0 }
            val c = currentParts.getOrElse(i) { 0 }
            if (l > c) return true
            if (l < c) return false
        }
        return false
    }
}
