package io.telvetor.sdk.database.room.extensions

import androidx.room.RoomDatabase
import io.telvetor.sdk.database.room.telvetorLogDatabaseQuery
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Registers a query callback for a Room database that logs each query through telvetorLogDatabaseQuery
 * and then forwards it to the optional [queryCallback].
 * The queries are filed under [name], which defaults to the database's simple class name;
 * if the name is null, "database" is used instead.
 */
inline fun <reified T : RoomDatabase> RoomDatabase.Builder<T>.telvetorLogs(
    name: String? = T::class.simpleName,
    executor: Executor = Executors.newSingleThreadExecutor(),
    queryCallback: RoomDatabase.QueryCallback? = null
): RoomDatabase.Builder<T> {
    // Room runs onQuery on the given executor, off the query thread; the default makes a fresh
    // single-thread executor per builder, keeping callbacks in issue order.
    return setQueryCallback(object : RoomDatabase.QueryCallback {
        override fun onQuery(sqlQuery: String, bindArgs: List<Any?>) {
            telvetorLogDatabaseQuery(name ?: "database", sqlQuery, bindArgs)
            // Forwarded only after logging, so the caller's callback sees each query second.
            queryCallback?.onQuery(sqlQuery, bindArgs)
        }
    }, executor)
}
