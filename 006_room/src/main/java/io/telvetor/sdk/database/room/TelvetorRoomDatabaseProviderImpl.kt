package io.telvetor.sdk.database.room

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.InvalidationTracker
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegateMarker
import androidx.sqlite.SQLiteConnection
import io.telvetor.sdk.database.core.TelvetorDatabaseProvider
import io.telvetor.sdk.database.core.model.TelvetorDatabaseModel
import java.io.File

/**
 * Gives a queryable model for each database file in [absolutePaths] that exists; with no paths,
 * for each of the app's own databases (`context.databaseList()`). Each file is opened once, through
 * a [TelvetorRoomFileDatabase], and kept open.
 */
internal class TelvetorRoomDatabaseProviderImpl(
  private val context: Context,
  private val absolutePaths: List<String>,
) : TelvetorDatabaseProvider {
  private val opened = mutableMapOf<String, TelvetorRoomDatabaseModel>()

  override fun databases(): List<TelvetorDatabaseModel> {
    val paths = absolutePaths.ifEmpty {
      context.databaseList()
        .filterNot { it.endsWith("-journal") || it.endsWith("-wal") || it.endsWith("-shm") }
        .map { context.getDatabasePath(it).absolutePath }
    }
    return synchronized(opened) {
      paths.filter { File(it).exists() }.map { path -> opened.getOrPut(path) { open(path) } }
    }
  }

  private fun open(path: String): TelvetorRoomDatabaseModel {
    // Room refuses a file whose version or identity hash differs from its delegate's, so the
    // delegate takes both from the file itself.
    val (version, identityHash) = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
      val hasMasterTable = db.rawQuery(
        "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
        arrayOf("room_master_table")
      ).use { it.moveToFirst() && it.getInt(0) > 0 }
      val hash = if (hasMasterTable) {
        db.rawQuery("SELECT identity_hash FROM room_master_table WHERE id = ?", arrayOf("42"))
          .use { if (it.moveToFirst()) it.getString(0) else null }
      } else {
        null
      }
      db.version to hash.orEmpty()
    }
    val database = Room.databaseBuilder(context, path) {
      TelvetorRoomFileDatabase(maxOf(version, 1), identityHash)
    }.build()
    return TelvetorRoomDatabaseModel(id = path, displayName = File(path).name, database = database)
  }
}

/** What room-compiler would generate, written by hand for a schema Room is not told: the file is taken as it is. */
internal class TelvetorRoomFileDatabase(
  private val version: Int,
  private val identityHash: String,
) : RoomDatabase() {
  override fun createOpenDelegate(): RoomOpenDelegateMarker =
    object : RoomOpenDelegate(version, identityHash, identityHash) {
      override fun onCreate(connection: SQLiteConnection) {}
      override fun onPreMigrate(connection: SQLiteConnection) {}
      override fun onValidateSchema(connection: SQLiteConnection) = ValidationResult(true, null)
      override fun onPostMigrate(connection: SQLiteConnection) {}
      override fun onOpen(connection: SQLiteConnection) {}
      override fun createAllTables(connection: SQLiteConnection) {}
      override fun dropAllTables(connection: SQLiteConnection) {}
    }

  override fun createInvalidationTracker() = InvalidationTracker(this, emptyMap(), emptyMap())

  override fun clearAllTables() {}
}
