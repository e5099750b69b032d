package io.telvetor.sdk.plugins.database.model

/**
 * Sealed, so a `when` over database kinds can be exhaustive.
 */
internal sealed interface TelvetorDatabaseModel {
    val displayName: String
}
