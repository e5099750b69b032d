package io.telvetor.sdk.sharedprefs.model

/**
 * Interface used to describe the interactions for a SharedPreferences instance.
 */
public interface TelvetorPreference {
    /**
     * Title of the SharedPreference instance
     */
    public val name: String

    /**
     * Used to set a value for the given key within the SharedPreferences
     * instance
     */
    public suspend fun set(columnName: String, value: TelvetorPreferenceValue)

    /**
     * Used to retrieve a list of all the keys present in the SharedPreference
     * instance
     */
    public suspend fun columns(): List<String>

    /**
     * Used to retrieve a value for the given key within the SharedPreference.
     */
    public suspend fun get(columnName: String): TelvetorPreferenceValue?
}
