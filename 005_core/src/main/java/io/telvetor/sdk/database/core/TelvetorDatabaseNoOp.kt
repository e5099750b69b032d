package io.telvetor.sdk.database.core

/**
 * No-op database logger.
 * All methods are empty.
 */
object TelvetorDatabaseNoOp {
    /**
     * Arguments are accepted and discarded; every call returns Unit.
     */
    @Suppress("UNUSED_PARAMETER")
    fun logQuery(dbName: String, sqlQuery: String, bindArgs: List<Any?>) = Unit
}
