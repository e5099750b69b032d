package io.telvetor.sdk.preferences.datastores.model

/**
 * The telvetor datastore mapper
 * This class is used to map the datastore value to the string value and vice versa.
 */
interface TelvetorDatastoreMapper {

    /**
     * Map the datastore value to the string value.
     *
     * @param datastoreValue The datastore value.
     * @return The string value.
     */
    fun fromDatastore(datastoreValue: String): String

    /**
     * Map the value to the datastore value.
     *
     * @param valueForDatastore The value for datastore.
     * @return The datastore value.
     */
    fun toDatastore(valueForDatastore: String): String
}
