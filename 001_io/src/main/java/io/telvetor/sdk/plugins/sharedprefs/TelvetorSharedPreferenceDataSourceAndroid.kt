/*
 * Exposes the app's own SharedPreferences files as string data. Listing scans the shared_prefs
 * folder in the app data directory for XML files and opens each one by name. A write converts the
 * string back to the type the key already holds.
 */
package io.telvetor.sdk.plugins.sharedprefs

import android.content.Context
import io.telvetor.sdk.plugins.sharedprefs.model.TelvetorSharedPreferenceModel
import java.io.File

internal class TelvetorSharedPreferenceDataSourceAndroid(private val context: Context) : TelvetorSharedPreferenceDataSource {

    override fun getSharedPreferences(): List<TelvetorSharedPreferenceModel> {
        val prefsDir = File(context.applicationInfo.dataDir, "shared_prefs")
        if (!prefsDir.exists()) return emptyList()

        // A null from listFiles also yields an empty list; a file named "settings.xml" is opened
        // as "settings".
        return prefsDir.listFiles()?.filter { it.name.endsWith(".xml") }?.map { file ->
            val fileName = file.name.removeSuffix(".xml")
            val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            TelvetorSharedPreferenceModel(
                fileName = fileName,
                properties = prefs.all.map { (k, v) -> TelvetorSharedPreferenceModel.Entry(k, v.toString()) }
            )
        } ?: emptyList()
    }

    override fun getSharedPreferenceValue(fileName: String, key: String): String? {
        val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // A missing key gives null; an Int 5 comes back as "5".
        return prefs.all[key]?.toString()
    }

    override fun setSharedPreferenceValue(fileName: String, key: String, value: String) {
        val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // Unparsable input on a numeric key stores 0, as "abc" on an Int key does; a Boolean key
        // stores true only for "true", in any case.
        val currentValue = prefs.all[key]
        val editor = prefs.edit()

        // Keep the stored type of the existing value; unknown or missing values are written as strings
        when (currentValue) {
            is Boolean -> editor.putBoolean(key, value.toBoolean())
            is Int -> editor.putInt(key, value.toIntOrNull() ?: 0)
            is Long -> editor.putLong(key, value.toLongOrNull() ?: 0L)
            is Float -> editor.putFloat(key, value.toFloatOrNull() ?: 0f)
            // A set is read back as its toString(), "[a, b]", so the same form is parsed here.
            is Set<*> -> editor.putStringSet(key, value.removeSurrounding("[", "]").split(", ").filter { it.isNotEmpty() }.toSet())
            else -> editor.putString(key, value)
        }
        // apply() updates the in-memory values at once and writes the file in the background,
        // reporting no errors.
        editor.apply()
    }

}
