package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import io.telvetor.sdk.debugfeedback.collect.collectPrefsJson
import io.telvetor.sdk.network.core.getNetworkPlugin
import io.telvetor.sdk.plugins.analytics.TelvetorAnalyticsPlugin
import io.telvetor.sdk.plugins.logs.TelvetorLogsPlugin
import java.io.File

/**
 * The default binding from each report category name to the SDK collection seam it
 * draws from. `CRASH` has no producer here.
 *
 * Each producer writes a temp file; a category with no data yields no file.
 */
fun reportFileProducers(): Map<String, ReportFileProducer> = mapOf(
    // SHARED_PREFS: the current key/value snapshot.
    "SHARED_PREFS" to ReportFileProducer { taskId ->
        val json = collectPrefsJson()
        if (json.isNullOrBlank()) null
        else CollectedFile(
            remotePath = "prefs.json",
            localPath = writeReportTempFile(taskId, "prefs.json", json),
        )
    },
    // ANALYTICS: the events captured by the analytics plugin.
    "ANALYTICS" to ReportFileProducer { taskId ->
        val plugin = Telvetor.instance?.getPlugin(TelvetorAnalyticsPlugin::class) ?: return@ReportFileProducer null
        val json = plugin.snapshot()
        // An empty JSON array means no events, so no file is written.
        if (json.isBlank() || json == "[]") null
        else CollectedFile(
            remotePath = "analytics.json",
            localPath = writeReportTempFile(taskId, "analytics.json", json),
        )
    },
    // NETWORK_BODIES: the network plugin's capture snapshot; a failing read yields no file.
    "NETWORK_BODIES" to ReportFileProducer { taskId ->
        val json = runCatching { Telvetor.getNetworkPlugin().snapshot() }.getOrNull()
        // Only the snapshot read is guarded here. A failure in writeReportTempFile still reaches
        // the collector.
        if (json.isNullOrBlank() || json == "[]") null
        else CollectedFile(
            remotePath = "network.json",
            localPath = writeReportTempFile(taskId, "network.json", json),
        )
    },
    // LOGS: the recent lines retained by the logs plugin.
    "LOGS" to ReportFileProducer { taskId ->
        val plugin = Telvetor.instance?.getPlugin(TelvetorLogsPlugin::class) ?: return@ReportFileProducer null
        val lines = plugin.recentLines()
        if (lines.isEmpty()) null
        else {
            // Plaintext lines joined by newline -- not JSON.
            val joined = lines.joinToString("\n")
            // Lines that are all blank join to a blank string, for example "" and " " give "\n ",
            // which yields no file.
            if (joined.isBlank()) null
            else CollectedFile(
                remotePath = "logs.txt",
                localPath = writeReportTempFile(taskId, "logs.txt", joined),
            )
        }
    },
)

/**
 * Write one temp file under the bound app context's cache dir, stamped with the
 * task id, and return its absolute path. Throws when no app context is bound.
 */
internal fun writeReportTempFile(taskId: String, name: String, content: String): String {
    // With no context, checkNotNull throws IllegalStateException with this message.
    val context = checkNotNull(TelvetorDebugFeedbackSdk.currentAppContext()) {
        "Telvetor: no app context bound \u2014 cannot write report temp file"
    }
    // The mkdirs result is ignored. An existing directory is fine, and a failed create surfaces
    // when writeText throws.
    val dir = File(context.cacheDir, "telvetor-debug-feedback").apply { mkdirs() }
    // Task "42" with "prefs.json" gives "42_prefs.json". The same task and name overwrite the
    // earlier file.
    val file = File(dir, "${taskId}_$name")
    // writeText uses UTF-8 and replaces any existing content.
    file.writeText(content)
    return file.absolutePath
}
