package io.telvetor.sdk.database.room

import androidx.room.PooledConnection
import androidx.room.Transactor
import io.telvetor.sdk.plugins.database.model.fromdevice.DatabaseExecuteSqlResponse

/** The query's first word, which picks how it is run. */
internal fun getFirstWord(query: String): String = query.trim().split(Regex("\\s+"), limit = 2).first()

/** Runs [query] and returns its column names and every row, each value as text (null stays null). */
internal suspend fun executeSelect(connection: PooledConnection, query: String): DatabaseExecuteSqlResponse =
  connection.usePrepared(query) { statement ->
    val columns = statement.getColumnNames()
    val values = buildList {
      while (statement.step()) {
        add(List(statement.getColumnCount()) { if (statement.isNull(it)) null else statement.getText(it) })
      }
    }
    DatabaseExecuteSqlResponse.Select(columns, values)
  }

/** Runs [query] and returns the id of the last row it inserted. */
internal suspend fun executeInsert(connection: Transactor, query: String): DatabaseExecuteSqlResponse =
  DatabaseExecuteSqlResponse.Insert(runThenRead(connection, query, "SELECT last_insert_rowid()"))

/** Runs [query] and returns how many rows it changed. */
internal suspend fun executeUpdateDelete(connection: Transactor, query: String): DatabaseExecuteSqlResponse =
  DatabaseExecuteSqlResponse.UpdateDelete(runThenRead(connection, query, "SELECT changes()").toInt())

// last_insert_rowid() and changes() belong to one SQLite connection; outside a transaction the
// framework may read them on another connection of its pool, so both statements share one.
private suspend fun runThenRead(connection: Transactor, query: String, read: String): Long =
  connection.withTransaction(Transactor.SQLiteTransactionType.IMMEDIATE) {
    usePrepared(query) { it.step() }
    usePrepared(read) { it.step(); it.getLong(0) }
  }

/** Runs any other statement, returning nothing but success. */
internal suspend fun executeRawQuery(connection: PooledConnection, query: String): DatabaseExecuteSqlResponse {
  connection.usePrepared(query) { it.step() }
  return DatabaseExecuteSqlResponse.RawSuccess
}
