/*
 * Simulates a bad network for a Ktor client call. executeBadQuality may first wait for a random
 * latency, then calls failResponseIfNeeded. That function either throws a generated exception or
 * returns a synthetic HttpClientCall carrying an error status and body. A null result means no
 * failure was produced, so the caller goes on with the real request.
 */
package io.telvetor.sdk.ktor

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.InternalAPI
import io.ktor.utils.io.ByteReadChannel
import io.telvetor.sdk.network.core.model.BadQualityConfig
import io.telvetor.sdk.network.core.model.BadQualityConfig.Error.Type.Body
import io.telvetor.sdk.network.core.model.BadQualityConfig.Error.Type.ErrorThrow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

internal suspend fun executeBadQuality(
    badQualityConfig: BadQualityConfig,
    request: HttpRequestBuilder,
    client: HttpClient
): HttpClientCall? {
    // The wait happens before the failure check, so a call that then fails still pays the latency.
    if (badQualityConfig.latency.shouldSimulateLatency()) {
        delay(badQualityConfig.latency.randomLatency)
    }

    return failResponseIfNeeded(badQualityConfig, request, client)
}

@OptIn(InternalAPI::class)
internal fun failResponseIfNeeded(
    badQualityConfig: BadQualityConfig,
    request: HttpRequestBuilder,
    client: HttpClient
): HttpClientCall? {
    // If no error is selected, or ErrorThrow.generate() returns null, nothing is thrown or built
    // and the function falls through to return null even though shouldFail was true.
    if (badQualityConfig.shouldFail()) {
        badQualityConfig.selectRandomError()?.let { selectedError ->
            when (val errorType = selectedError.type) {
                is ErrorThrow -> {
                    errorType.generate()?.let { t ->
                        throw t
                    }
                }

                is Body -> {
                    // The fake response has the configured code, the body as UTF-8 bytes, no
                    // headers and a fixed HTTP/1.1 version.
                    val body = errorType.errorBody.encodeToByteArray()
                    val responseData = HttpResponseData(
                        statusCode = HttpStatusCode.fromValue(errorType.errorCode), // TODO: .withDescription?
                        requestTime = GMTDate(),
                        headers = HeadersBuilder().build(),
                        version = HttpProtocolVersion.HTTP_1_1,
                        body = ByteReadChannel(body),
                        // A Job of its own, a child of the client's, as a real call's: Ktor completes it when the
                        // response is done, which must not end the client.
                        callContext = client.coroutineContext + Job(client.coroutineContext[Job])
                    )

                    // request.build() turns the builder into the HttpRequestData that this call
                    // reports as its request.
                    return HttpClientCall(
                        client,
                        request.build(),
                        responseData
                    )
                }
            }
        }
    }

    return null
}
