/*
 * Stores the central consent policy and the local override as raw JSON strings in one private
 * SharedPreferences file, each under its own key. A load returns null until its matching save has
 * run.
 */
package io.telvetor.sdk.debugfeedback.consent

import android.content.Context
import android.content.SharedPreferences

internal class AndroidConsentStore(context: Context) : ConsentStore {

    /**
     * Both policies share one private "telvetor_consent" file under separate keys.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("telvetor_consent", Context.MODE_PRIVATE)

    override fun loadCentralPolicyJson(): String? = prefs.getString(KEY_CENTRAL, null)

    override fun saveCentralPolicyJson(json: String) {
        // apply() updates memory at once and writes to disk in the background, so later loads in
        // this process see the value immediately.
        prefs.edit().putString(KEY_CENTRAL, json).apply()
    }

    override fun loadOverrideJson(): String? = prefs.getString(KEY_OVERRIDE, null)

    override fun saveOverrideJson(json: String) {
        prefs.edit().putString(KEY_OVERRIDE, json).apply()
    }

    private companion object {
        const val KEY_CENTRAL = "central_policy"
        const val KEY_OVERRIDE = "local_override"
    }
}
