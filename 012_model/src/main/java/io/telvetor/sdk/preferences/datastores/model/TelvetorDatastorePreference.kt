/*
 * Implements TelvetorPreference without storage: no columns are listed, every read gives null and
 * writes are dropped, while the dataStore argument is accepted but never kept.
 */
package io.telvetor.sdk.preferences.datastores.model

import io.telvetor.sdk.sharedprefs.model.TelvetorPreference
import io.telvetor.sdk.sharedprefs.model.TelvetorPreferenceValue

class TelvetorDatastorePreference(
    override val name: String,
    dataStore: Any? = null
) : TelvetorPreference {
    override suspend fun columns(): List<String> {
        return emptyList()
    }

    override suspend fun get(columnName: String): TelvetorPreferenceValue? {
        // No value is read from the datastore.
        return null
    }

    /**
     * The value is discarded whatever the column name.
     */
    override suspend fun set(columnName: String, value: TelvetorPreferenceValue) {
        // This is a no-op.
    }
}
