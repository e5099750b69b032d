package io.telvetor.sdk.ktor

import io.ktor.client.request.HttpRequest
import io.ktor.client.statement.HttpResponse

/**
 * Bundles a request, its response and the possibly null response content type for the isImage
 * callback.
 */
data class TelvetorNetworkIsImageParams(
    val request: HttpRequest,
    val response: HttpResponse,
    val responseContentType: String?
)
