/*
 * Registers a Room provider on the config, using the paths collected by the optional block.
 */
@file:JvmName("TelvetorRoomDatabaseConfigKt")

package io.telvetor.sdk.database.room

import io.telvetor.sdk.database.core.TelvetorDatabaseConfig

@Suppress("unused") // public API
fun TelvetorDatabaseConfig.room(block: TelvetorRoomDatabaseConfig.() -> Unit = {}) {
  val config = TelvetorRoomDatabaseConfig()
  // The block runs first, so every path it adds reaches the provider.
  config.block()
  providers += TelvetorRoomDatabaseProviderImpl(
    context = context,
    absolutePaths = config.paths
  )
}
