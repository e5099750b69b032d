/*
 * Collects database paths in call order and exposes them internally as a read-only view.
 */
package io.telvetor.sdk.database.room

class TelvetorRoomDatabaseConfig {
  private val pathList: MutableList<String> = mutableListOf()

  internal val paths: List<String>
    get() = pathList

  @Suppress("unused") // public API
  fun path(path: String) {
    pathList += path
  }
}
