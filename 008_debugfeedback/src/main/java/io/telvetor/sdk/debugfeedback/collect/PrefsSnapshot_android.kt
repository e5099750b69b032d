/*
 * Gathers the app's SharedPreferences files into one JSON string: collectPrefsJson gets the app
 * context, enumerateSharedPrefs turns each .xml file into a PrefsFile of stringified entries, and
 * prefsToJson encodes that list.
 */
package io.telvetor.sdk.debugfeedback.collect

import android.content.Context
import io.telvetor.sdk.debugfeedback.TelvetorDebugFeedbackSdk
import java.io.File

internal fun collectPrefsJson(): String? {
    val context = TelvetorDebugFeedbackSdk.currentAppContext() ?: return null
    val files = enumerateSharedPrefs(context)
    // A missing context and an empty directory both return null, not an empty JSON array.
    return if (files.isEmpty()) null
    else prefsToJson(files)
}

private fun enumerateSharedPrefs(context: Context): List<PrefsFile> {
    val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
    return prefsDir.listFiles()
        ?.filter { it.name.endsWith(".xml") }
        ?.mapNotNull { file ->
            // Files that cannot be read are skipped.
            runCatching {
                // Dropping the .xml suffix gives the preferences name, so "settings.xml" is opened
                // as getSharedPreferences("settings"), and null values are stored as the text
                // "null".
                val name = file.name.removeSuffix(".xml")
                val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
                PrefsFile(
                    file = name,
                    entries = prefs.all.map { (k, v) -> PrefEntry(k, v?.toString() ?: "null") },
                )
            }.getOrNull()
        }
        ?: emptyList()
}
