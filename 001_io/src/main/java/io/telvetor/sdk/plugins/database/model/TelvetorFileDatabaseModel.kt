package io.telvetor.sdk.plugins.database.model

/**
 * Identifies a database by absolute file path, plus a label for display.
 */
internal data class TelvetorFileDatabaseModel(
    val absolutePath: String,
    override val displayName: String
) : TelvetorDatabaseModel
