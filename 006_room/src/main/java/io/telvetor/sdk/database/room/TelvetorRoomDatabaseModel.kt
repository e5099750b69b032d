/*
 * Wraps a Room database as a model whose queries run on its writer connection and are routed by
 * statement keyword. Anything thrown along the way becomes an error response that carries the
 * message and the original SQL.
 */
package io.telvetor.sdk.database.room

import androidx.room.RoomDatabase
import androidx.room.useWriterConnection

import io.telvetor.sdk.database.core.model.TelvetorDatabaseModel
import io.telvetor.sdk.database.core.model.fromdevice.DatabaseExecuteResponse
import io.telvetor.sdk.plugins.database.model.fromdevice.DatabaseExecuteSqlResponse

internal data class TelvetorRoomDatabaseModel(
  override val id: String,
  override val displayName: String,
  val database: RoomDatabase
) : TelvetorDatabaseModel {
  override suspend fun executeQuery(query: String): DatabaseExecuteResponse {
    return database
      .runCatching {
        // Dispatch uses the query's first word, compared case-insensitively; unrecognised
        // statements go to executeRawQuery.
        // The writer connection, as INSERT, UPDATE, DELETE and other statements may write.
        useWriterConnection { connection ->
          when (getFirstWord(query).uppercase()) {
            "SELECT",
            "EXPLAIN",
            "PRAGMA" -> executeSelect(connection, query)
            "INSERT" -> executeInsert(connection, query)
            "UPDATE",
            "DELETE" -> executeUpdateDelete(connection, query)
            else -> executeRawQuery(connection, query)
          }
        }
      }.getOrElse {
        // A fixed text is used when the exception has no message, so the response always carries
        // one.
        DatabaseExecuteSqlResponse.Error(
          message = it.message ?: "error on executeSQL",
          originalSql = query
        )
      }
  }
}
