package io.telvetor.sdk.plugins.database.model.fromdevice

import kotlinx.serialization.Serializable

@Serializable
sealed interface DatabaseExecuteSqlResponse {
    @Serializable
    class Select(
        val columns: List<String>,
        val values: List<List<String?>>,
    ) : DatabaseExecuteSqlResponse

    @Serializable
    class Insert(
        val insertedId: Long,
    ) : DatabaseExecuteSqlResponse

    @Serializable
    class UpdateDelete(
        val affectedCount: Int,
    ) : DatabaseExecuteSqlResponse

    @Serializable
    object RawSuccess : DatabaseExecuteSqlResponse

    @Serializable
    class Error(
        val message: String,
        val originalSql: String,
    ) : DatabaseExecuteSqlResponse
}
