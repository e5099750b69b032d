package io.telvetor.sdk.ktor

import java.io.ByteArrayInputStream
import org.brotli.dec.BrotliInputStream

fun decodeNetworkBody(
    bytes: ByteArray,
    headers: Map<String, String?>
): String {
    // Only Brotli is decompressed; other bodies are read as plain UTF-8.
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
