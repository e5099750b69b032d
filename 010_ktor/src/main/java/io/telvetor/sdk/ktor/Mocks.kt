/*
 * Serves canned responses. findMock picks the first plugin mock whose expectation matches the
 * request's URL and method. executeMock then waits the mock's delay and either returns a synthetic
 * HttpClientCall built from the mock's code, headers and body, or throws the mock's exception.
 */
package io.telvetor.sdk.ktor

import io.ktor.client.HttpClient
import io.ktor.client.call.HttpClientCall
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.HttpResponseData
import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpProtocolVersion
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.InternalAPI
import io.ktor.util.date.GMTDate
import io.ktor.utils.io.ByteReadChannel
import io.telvetor.sdk.network.core.TelvetorNetworkPlugin
import io.telvetor.sdk.network.core.model.MockNetworkResponse
import io.telvetor.sdk.network.core.model.MockNetworkResponse.Response.Body
import io.telvetor.sdk.network.core.model.MockNetworkResponse.Response.ErrorThrow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@OptIn(InternalAPI::class)
internal suspend fun executeMock(
    request: HttpRequestBuilder,
    client: HttpClient,
    mock: MockNetworkResponse
): HttpClientCall? {
    // A zero or negative delay skips the wait entirely.
    if (mock.response.delay > 0L) {
        // TODO - should the actual "request" be delayed?
        delay(mock.response.delay)
    }

    when (val response = mock.response) {
        is Body -> {
            val body = response.body.encodeToByteArray()
            val responseData = HttpResponseData(
                statusCode = HttpStatusCode.fromValue(response.httpCode), // TODO: .withDescription?
                requestTime = GMTDate(),
                headers = response.headers.entries
                    .fold(HeadersBuilder()) { builder, (key, value) ->
                        builder.append(
                            name = key,
                            value = value
                        )

                        builder
                    }.build(),
                version = HttpProtocolVersion.HTTP_1_1,
                body = ByteReadChannel(body),
                // A Job of its own, a child of the client's, as a real call's: Ktor completes it when the
                // response is done, which must not end the client.
                callContext = client.coroutineContext + Job(client.coroutineContext[Job])
            )

            return HttpClientCall(
                client,
                request.build(),
                responseData
            )
        }
        is ErrorThrow -> {
            // This falls back to a generic Exception when generate() yields null, so this branch
            // always throws.
            throw response.generate() ?: Exception("Unknown telvetor/mock error type")
        }
    }
}

internal fun HttpRequestBuilder.findMock(
    telvetorNetworkPlugin: TelvetorNetworkPlugin
): MockNetworkResponse? {
    val url = this.url.toString()
    val method = this.method.value
    // The first match wins, so when several mocks overlap, the order of the plugin's mocks list
    // decides the result.
    return telvetorNetworkPlugin.mocks.firstOrNull { mock ->
        mock.expectation.matches(
            url = url,
            method = method
        )
    }
}
