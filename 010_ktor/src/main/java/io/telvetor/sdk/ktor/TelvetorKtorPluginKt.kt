/*
 * Records each HTTP call made through a Ktor client with the registered Telvetor network plugin.
 * onRequest decides whether a call is logged, logs a request record and stores the call id, start
 * time and any mock in the request's attributes. The Send hook reads them to swap the real
 * exchange for a bad-quality simulation or a mock. onResponse reads them back, reads the body and
 * logs a response record with its duration. These attributes are the only state the three hooks
 * share, so a response is logged only when onRequest tagged its request.
 */
package io.telvetor.sdk.ktor

import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentType
import io.ktor.util.AttributeKey
import io.ktor.utils.io.toByteArray
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.network.core.getNetworkPlugin
import io.telvetor.sdk.network.core.mapper.encodeImageOrNull
import io.telvetor.sdk.network.core.model.MockNetworkResponse
import io.telvetor.sdk.network.core.model.TelvetorNetworkCallRequest
import io.telvetor.sdk.network.core.model.TelvetorNetworkCallResponse
import io.telvetor.sdk.network.core.model.TelvetorNetworkRequest
import io.telvetor.sdk.network.core.model.TelvetorNetworkResponse
import io.telvetor.sdk.utils.currentTimeMillis
import io.telvetor.sdk.utils.currentTimeNanos
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Per-call attribute keys that carry state from onRequest to the Send hook and onResponse on the
 * same request.
 */
private val TELVETOR_CALL_ID_KEY = AttributeKey<String>("telvetorCallId")
private val TELVETOR_START_TIME_KEY = AttributeKey<Long>("telvetorStartTime")
private val TELVETOR_IS_MOCKED_KEY = AttributeKey<Boolean>("telvetorIsMocked")
/**
 * Written only for skipped calls; onResponse treats a missing value as true.
 */
private val TELVETOR_SHOULD_LOG_KEY = AttributeKey<Boolean>("telvetorShouldLog")
private val TELVETOR_MOCK_KEY = AttributeKey<MockNetworkResponse>("telvetorMock")

@OptIn(ExperimentalUuidApi::class)
val TelvetorKtorPlugin = createClientPlugin(
    name = "TelvetorKtorPlugin",
    createConfiguration = ::TelvetorKtorPluginConfig,
) {
    // Read once when the plugin is installed; the callbacks themselves run for every request.
    val isImageCallback = pluginConfig.isImage
    val shouldLog = pluginConfig.shouldLog

    onRequest { request, _ ->
        // Get the network plugin, if one is registered
        val networkPlugin = runCatching {
            getNetworkPlugin(Telvetor)
        }.getOrNull()

        if (networkPlugin != null &&
            shouldLog(request)
        ) {
            // A random id that pairs this request record with its response record in onResponse.
            val callId = Uuid.random().toString()

            val requestedAt = currentTimeMillis()

            // Extract and replace request body
            val requestBodyString = extractAndReplaceRequestBody(request)

            // Byte count of the UTF-8 encoding, not the character count: "é" counts as 2. A null
            // body gives a null size.
            val requestSize = requestBodyString?.encodeToByteArray()?.size?.toLong()
            // Repeated headers are joined without spaces, so two Accept values "a" and "b" become
            // "a,b".
            val requestHeaders = request.headers.entries().associate { it.key to it.value.joinToString(",") }

            // Check if request is mocked
            val mockConfig = request.findMock(networkPlugin)
            val isMocked = mockConfig != null

            val requestData =
                TelvetorNetworkRequest(
                    url = request.url.toString(),
                    method = request.method.value,
                    timestamp = requestedAt,
                    headers = requestHeaders,
                    body = requestBodyString,
                    size = requestSize,
                    isMocked = isMocked,
                )

            networkPlugin.logRequest(
                data =
                    TelvetorNetworkCallRequest(
                        id = callId,
                        data = requestData,
                        type = "http",
                        isMocked = isMocked,
                    ),
            )

            // Store for response logging
            request.attributes.put(TELVETOR_CALL_ID_KEY, callId)
            // Nanosecond start mark taken after logRequest, so the logging work is left out of the
            // measured duration; requestedAt stays the wall-clock timestamp.
            request.attributes.put(TELVETOR_START_TIME_KEY, currentTimeNanos())
            request.attributes.put(TELVETOR_IS_MOCKED_KEY, isMocked)
            // Stored only when a mock was found; the Send hook looks it up under this key.
            mockConfig?.let { request.attributes.put(TELVETOR_MOCK_KEY, it) }
        } else {
            // No call id is stored here, so the Send hook passes the call straight through and
            // onResponse returns early.
            request.attributes.put(TELVETOR_SHOULD_LOG_KEY, false)
        }
    }

    // A logged call first passes the desktop's bad-quality simulation, then a mock answers it in
    // place of the server. A fake call still runs the receive pipeline, so it is logged (and its
    // body saved) like a real one.
    on(Send) { request ->
        val networkPlugin = runCatching { getNetworkPlugin(Telvetor) }.getOrNull()
        // Untagged calls, which onRequest chose not to log, go to the real server unchanged.
        if (networkPlugin == null || !request.attributes.contains(TELVETOR_CALL_ID_KEY)) {
            return@on proceed(request)
        }
        // The bad-quality simulation is tried first; if it gives null the stored mock is used, and
        // if neither yields a call the request proceeds normally.
        val fakeCall = executeBadQuality(networkPlugin.badQualityConfig, request, client)
            ?: request.attributes.getOrNull(TELVETOR_MOCK_KEY)?.let { executeMock(request, client, it) }
            ?: return@on proceed(request)
        // The fake response is run through the client's receive pipeline, so onResponse and other
        // response plugins handle it as they would a real one.
        client.receivePipeline.execute(Unit, fakeCall.response).call
    }

    onResponse { response ->
        val networkPlugin =
            runCatching {
                getNetworkPlugin(Telvetor)
            }.getOrNull() ?: return@onResponse

        val call = response.call
        val request = call.request

        val shouldLog = request.attributes.getOrNull(TELVETOR_SHOULD_LOG_KEY) ?: true
        if (!shouldLog) {
            return@onResponse
        }

        // Without a call id or start time there is no matching request record, so nothing is
        // logged.
        val callId = request.attributes.getOrNull(TELVETOR_CALL_ID_KEY) ?: return@onResponse
        val startTime = request.attributes.getOrNull(TELVETOR_START_TIME_KEY) ?: return@onResponse
        val isMocked = request.attributes.getOrNull(TELVETOR_IS_MOCKED_KEY) ?: false

        // Converts nanoseconds to fractional milliseconds: 12_500_000 ns gives 12.5.
        val duration = (currentTimeNanos() - startTime) / 1_000_000.0

        // Read response body
        // Reads the whole response body into memory so its size and content can be logged.
        val responseBodyBytes = response.bodyAsChannel().toByteArray()

        val responseSize = responseBodyBytes.size.toLong()
        val responseHeaders =
            buildMap {
                response.headers.forEach { key, values ->
                    put(key, values.joinToString(","))
                }
            }
        val contentType = response.contentType()?.toString()
        val requestHeaders =
            buildMap {
                request.headers.forEach { key, values ->
                    put(key, values.joinToString(","))
                }
            }

        // A content type such as "image/png" decides this alone and the callback is not called;
        // otherwise a null callback counts as not an image.
        val isImage = (contentType?.startsWith("image/") == true) || (isImageCallback?.invoke(
            TelvetorNetworkIsImageParams(
                request = request,
                response = response,
                responseContentType = contentType,
            ),
        ) == true)

        // Images get no text body, Brotli bodies go through the decoding helper, and everything
        // else is decoded as UTF-8.
        val stringResponseBody =
            when {
                isImage -> null
                isBrotli(responseHeaders) -> decodeNetworkBody(responseBodyBytes, responseHeaders)
                else -> responseBodyBytes.decodeToString()
            }

        // Images are passed on with the plugin's capture flag and size limit; the payload can
        // still come back null.
        val imagePayload = if (isImage) {
            encodeImageOrNull(
                bytes = responseBodyBytes,
                includeImageBytesInResponse = networkPlugin.captureImageBytes,
                maxImageBytesSize = networkPlugin.maxImageBytesSize,
            )
        } else {
            null
        }

        // Create response
        val responseData =
            TelvetorNetworkResponse(
                status = response.status.value,
                statusText = null,
                contentType = contentType,
                body = stringResponseBody,
                size = responseSize,
                headers = responseHeaders,
                requestHeaders = requestHeaders,
                error = null,
                isImage = isImage,
                contentData = imagePayload,
            )

        networkPlugin.logResponse(
            data =
                TelvetorNetworkCallResponse(
                    callId = callId,
                    data = responseData,
                    duration = duration,
                    type = "http",
                    isMocked = isMocked,
                ),
        )
    }
}

/**
 * Extension function to install the Telvetor plugin on an HttpClient.
 *
 * Example:
 * ```kotlin
 * import io.ktor.client.*
 * import io.telvetor.sdk.ktor.telvetorInterceptor
 *
 * val client = HttpClient {
 *     telvetorInterceptor()
 * }
 * ```
 */
fun HttpClientConfig<*>.telvetorInterceptor() {
    // Adds the plugin to the client being configured.
    install(TelvetorKtorPlugin)
}
