package io.telvetor.sdk.network.core.mapper

import kotlin.io.encoding.Base64

/** The image bytes in Base64, or null when they are not captured or exceed [maxImageBytesSize]. */
fun encodeImageOrNull(
    bytes: ByteArray,
    includeImageBytesInResponse: Boolean,
    maxImageBytesSize: Long,
): String? =
    if (includeImageBytesInResponse && bytes.size <= maxImageBytesSize) Base64.encode(bytes) else null
