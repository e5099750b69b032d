package io.telvetor.sdk.grpc

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ForwardingClientCall
import io.grpc.ForwardingClientCallListener
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.Status
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.network.core.TelvetorNetworkPlugin
import io.telvetor.sdk.network.core.getNetworkPlugin
import io.telvetor.sdk.network.core.model.TelvetorNetworkCallRequest
import io.telvetor.sdk.network.core.model.TelvetorNetworkCallResponse
import io.telvetor.sdk.network.core.model.TelvetorNetworkRequest
import io.telvetor.sdk.network.core.model.TelvetorNetworkResponse
import io.telvetor.sdk.utils.currentTimeMillis
import io.telvetor.sdk.utils.currentTimeNanos
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Logs each call through the network plugin (type `grpc`): the request when the client has sent
 * all its messages, the response when the call closes, with its status, headers and trailers and
 * the messages as [grpcFormatter] prints them (several are joined by newlines). Calls made while
 * no network plugin is installed pass through untouched.
 */
open class TelvetorGrpcBaseInterceptor(
    private val grpcFormatter: TelvetorGrpcBaseFormatter,
) : ClientInterceptor {

    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>,
        callOptions: CallOptions,
        next: Channel,
    ): ClientCall<ReqT, RespT> {
        val call = next.newCall(method, callOptions)
        val networkPlugin = runCatching { getNetworkPlugin(Telvetor) }.getOrNull() ?: return call
        return LoggingCall(call, networkPlugin, "${next.authority()}/${method.fullMethodName}")
    }

    private inner class LoggingCall<ReqT, RespT>(
        delegate: ClientCall<ReqT, RespT>,
        private val networkPlugin: TelvetorNetworkPlugin,
        private val url: String,
    ) : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(delegate) {
        private val callId = UUID.randomUUID().toString()
        private val timestamp = currentTimeMillis()
        private val requestMessages = CopyOnWriteArrayList<String>()
        private val responseMessages = CopyOnWriteArrayList<String>()
        private var requestHeaders: Map<String, String> = emptyMap()
        private var responseHeaders: Map<String, String> = emptyMap()
        private var startNanos = 0L
        private var requestLogged = false

        override fun start(responseListener: Listener<RespT>, headers: Metadata) {
            requestHeaders = headers.toMap()
            startNanos = currentTimeNanos()
            super.start(object : ForwardingClientCallListener.SimpleForwardingClientCallListener<RespT>(responseListener) {
                override fun onHeaders(headers: Metadata) {
                    responseHeaders = headers.toMap()
                    super.onHeaders(headers)
                }

                override fun onMessage(message: RespT) {
                    responseMessages += grpcFormatter.format(message)
                    super.onMessage(message)
                }

                override fun onClose(status: Status, trailers: Metadata) {
                    logResponse(status, trailers)
                    super.onClose(status, trailers)
                }
            }, headers)
        }

        override fun sendMessage(message: ReqT) {
            requestMessages += grpcFormatter.format(message)
            super.sendMessage(message)
        }

        override fun halfClose() {
            logRequestOnce()
            super.halfClose()
        }

        @Synchronized
        private fun logRequestOnce() {
            if (requestLogged) return
            requestLogged = true
            val body = requestMessages.joinToString("\n")
            networkPlugin.logRequest(
                TelvetorNetworkCallRequest(
                    id = callId,
                    data = TelvetorNetworkRequest(
                        url = url,
                        method = "POST",
                        timestamp = timestamp,
                        headers = requestHeaders,
                        body = body,
                        size = body.encodeToByteArray().size.toLong(),
                        isMocked = false,
                    ),
                    type = "grpc",
                    isMocked = false,
                ),
            )
        }

        private fun logResponse(status: Status, trailers: Metadata) {
            // A call closed before the client finished sending still gets its request logged.
            logRequestOnce()
            val body = responseMessages.joinToString("\n")
            networkPlugin.logResponse(
                TelvetorNetworkCallResponse(
                    callId = callId,
                    data = TelvetorNetworkResponse(
                        status = status.code.value(),
                        statusText = status.code.name,
                        contentType = "application/grpc",
                        body = body,
                        size = body.encodeToByteArray().size.toLong(),
                        headers = responseHeaders + trailers.toMap(),
                        requestHeaders = requestHeaders,
                        error = if (status.isOk) null else status.description ?: status.cause?.toString() ?: status.code.name,
                        isImage = false,
                        contentData = null,
                    ),
                    duration = (currentTimeNanos() - startNanos) / 1_000_000.0,
                    type = "grpc",
                    isMocked = false,
                ),
            )
        }
    }
}

/** Text headers, several values joined by commas; binary (`-bin`) headers are left out. */
private fun Metadata.toMap(): Map<String, String> =
    keys().filterNot { it.endsWith(Metadata.BINARY_HEADER_SUFFIX) }.associateWith { key ->
        getAll(Metadata.Key.of(key, Metadata.ASCII_STRING_MARSHALLER))?.joinToString(",").orEmpty()
    }
