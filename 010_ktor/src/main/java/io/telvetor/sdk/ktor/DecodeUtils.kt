/*
 * Turns a raw response body into text. It inflates the bytes with Brotli when a content-encoding
 * header lists br, and otherwise decodes them directly as UTF-8.
 */
package io.telvetor.sdk.ktor

import java.io.ByteArrayInputStream
import org.brotli.dec.BrotliInputStream

/** True when `content-encoding` (any case) lists `br`. */
val Map<String, String?>.isBrotli: Boolean
    get() = entries.any { (key, value) ->
        key.equals("content-encoding", ignoreCase = true) &&
            value.orEmpty().split(',').any { it.trim().equals("br", ignoreCase = true) }
    }

/**
 * Without a distinct JVM name, this function would clash with the extension property's getter,
 * which also compiles to isBrotli(Map).
 */
@JvmName("isBrotliHeaders")
fun isBrotli(headers: Map<String, String?>): Boolean = headers.isBrotli

fun decodeNetworkBody(
    bytes: ByteArray,
    headers: Map<String, String?>
): String {
    // For example, "gzip, br" counts as Brotli, because each comma-separated token is trimmed and
    // compared.
    return if (headers.isBrotli) {
        BrotliInputStream(ByteArrayInputStream(bytes))
            .use { inputStream ->
                inputStream.readBytes().toString(Charsets.UTF_8)
            }
    }  else {
        bytes.decodeToString()
    }
    // TODO Add gzip, etc
}
