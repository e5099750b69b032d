package io.telvetor.sdk.database.core

import io.telvetor.sdk.Telvetor

/**
 * No-op database plugin extension.
 */
val Telvetor.Companion.databasePlugin: TelvetorDatabaseNoOp
    get() = TelvetorDatabaseNoOp
