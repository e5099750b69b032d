/*
 * Identifies a SharedPreferences file by name, for registration with the plugin.
 */
package io.telvetor.sdk.sharedprefs.model

public data class TelvetorSharedPreferenceModel(val fileName: String = "")
