package io.telvetor.sdk.database.core.model.fromdevice

import io.telvetor.sdk.plugins.database.model.fromdevice.DatabaseExecuteSqlResponse

/** The result of one query: the same type as [DatabaseExecuteSqlResponse]. */
typealias DatabaseExecuteResponse = DatabaseExecuteSqlResponse
