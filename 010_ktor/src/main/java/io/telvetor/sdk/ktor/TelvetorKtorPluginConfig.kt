package io.telvetor.sdk.ktor

import io.ktor.client.request.HttpRequestBuilder

/**
 * Holds user callbacks: isImage is unset by default, and shouldLog accepts every request.
 */
class TelvetorKtorPluginConfig {
    var isImage: ((TelvetorNetworkIsImageParams) -> Boolean)? = null

    var shouldLog: ((HttpRequestBuilder) -> Boolean) = { true }
}
