/*
 * Contract for listing preference files and for reading or writing one value, addressed by file
 * name and key, as strings.
 */
package io.telvetor.sdk.plugins.sharedprefs

import io.telvetor.sdk.plugins.sharedprefs.model.TelvetorSharedPreferenceModel

public interface TelvetorSharedPreferenceDataSource {
    fun getSharedPreferences(): List<TelvetorSharedPreferenceModel>
    fun getSharedPreferenceValue(fileName: String, key: String): String?
    fun setSharedPreferenceValue(fileName: String, key: String, value: String)
}
