package io.telvetor.sdk.database.room

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.database.core.TelvetorDatabasePlugin

/** Sends a query the app ran on [name] to the desktop through the installed database plugin; nothing when none is installed. */
fun telvetorLogDatabaseQuery(name: String, sql: String, bindArgs: List<Any?>) {
  Telvetor.instance?.getPlugin(TelvetorDatabasePlugin::class)?.logQuery(name, sql, bindArgs)
}
