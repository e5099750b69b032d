package io.telvetor.sdk.ktor

import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.setBody
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import io.ktor.utils.io.toByteArray
import io.ktor.utils.io.writer
import kotlinx.coroutines.coroutineScope

/**
 * The outgoing body as UTF-8 text; null for no body or one not yet turned into bytes. A streamed
 * body can be read only once, so it is put back as an equal in-memory body.
 */
internal suspend fun extractAndReplaceRequestBody(request: HttpRequestBuilder): String? =
    when (val body = request.body) {
        is String -> body
        is ByteArray -> body.decodeToString()
        is TextContent -> body.text
        is OutgoingContent.ByteArrayContent -> body.bytes().decodeToString()
        is OutgoingContent.ReadChannelContent -> replaceBody(request, body, body.readFrom().toByteArray())
        is OutgoingContent.WriteChannelContent ->
            replaceBody(request, body, coroutineScope { writer { body.writeTo(channel) }.channel.toByteArray() })
        else -> null
    }

private fun replaceBody(request: HttpRequestBuilder, original: OutgoingContent, bytes: ByteArray): String {
    request.setBody(object : OutgoingContent.ByteArrayContent() {
        override val contentType get() = original.contentType
        override val contentLength get() = bytes.size.toLong()
        override val status get() = original.status
        override val headers get() = original.headers
        override fun bytes(): ByteArray = bytes
    })
    return bytes.decodeToString()
}
