package io.telvetor.sdk.database.core.model

import io.telvetor.sdk.database.core.model.fromdevice.DatabaseExecuteResponse

/**
 * A database the desktop can browse and query, identified by [id] (for a file database, its
 * absolute path), plus a label for display.
 */
interface TelvetorDatabaseModel {
    val id: String
    val displayName: String

    /** Runs [query] as given; failures come back as an Error response rather than thrown. */
    suspend fun executeQuery(query: String): DatabaseExecuteResponse
}
