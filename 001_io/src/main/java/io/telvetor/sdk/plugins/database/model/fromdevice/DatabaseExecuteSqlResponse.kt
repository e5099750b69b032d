/*
 * Defines the result kinds an SQL execution can report and turns any of them into a JSON envelope.
 * toJson first encodes the value through the sealed interface's serializer. It then wraps that
 * output in an object holding a short "type" tag and the encoded body.
 */
package io.telvetor.sdk.plugins.database.model.fromdevice

import io.telvetor.sdk.core.TelvetorEncoder
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Wraps the serialized response in an object holding its subtype name and its JSON body as a string.
internal fun DatabaseExecuteSqlResponse.toJson(): String {
    val thisAsJson = TelvetorEncoder.json.encodeToJsonElement(
        serializer = DatabaseExecuteSqlResponse.serializer(),
        value = this
    )
    return buildJsonObject {
        // The when covers the sealed interface exhaustively, so a new subtype will not compile
        // until it gets a tag here.
        put(
            key = "type",
            value = when (this@toJson) {
                is DatabaseExecuteSqlResponse.Error -> "Error"
                is DatabaseExecuteSqlResponse.Insert -> "Insert"
                DatabaseExecuteSqlResponse.RawSuccess -> "RawSuccess"
                is DatabaseExecuteSqlResponse.Select -> "Select"
                is DatabaseExecuteSqlResponse.UpdateDelete -> "UpdateDelete"
            }
        )
        // The body goes in as a JSON string rather than a nested object, so a reader must parse
        // the "body" field a second time.
        put(
            key = "body",
            value = thisAsJson.toString()
        )
    }.toString()
}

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
