package io.telvetor.sdk.network.core.model

import kotlinx.serialization.Serializable

@Serializable
data class TelvetorNetworkRequest(
    val url: String,
    val method: String,
    val timestamp: Long,
    val headers: Map<String, String>,
    val body: String?,
    /** UTF-8 size of [body] in bytes; null when there is no body. */
    val size: Long?,
    val isMocked: Boolean,
)

@Serializable
data class TelvetorNetworkResponse(
    val status: Int,
    val statusText: String?,
    val contentType: String?,
    val body: String?,
    val size: Long,
    val headers: Map<String, String>,
    val requestHeaders: Map<String, String>,
    val error: String?,
    val isImage: Boolean,
    /** The image bytes in Base64, when the plugin captures them. */
    val contentData: String?,
)

/** One call's request; [type] is `http` or `grpc`. */
@Serializable
data class TelvetorNetworkCallRequest(
    val id: String,
    val data: TelvetorNetworkRequest,
    val type: String,
    val isMocked: Boolean,
)

/** The response to the request whose id is [callId]; [duration] in milliseconds. */
@Serializable
data class TelvetorNetworkCallResponse(
    val callId: String,
    val data: TelvetorNetworkResponse,
    val duration: Double,
    val type: String,
    val isMocked: Boolean,
)
