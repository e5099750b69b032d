package io.telvetor.sdk.network.core.model

import io.telvetor.sdk.utils.createThrowableFromClassName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A desktop-set answer to the calls [expectation] matches. */
@Serializable
data class MockNetworkResponse(
    val expectation: Expectation,
    val response: Response,
) {
    /** Matches the full URL (query included); a null [method] matches any method. */
    @Serializable
    data class Expectation(
        val url: String,
        val method: String? = null,
    ) {
        fun matches(url: String, method: String): Boolean =
            url == this.url && (this.method == null || this.method.equals(method, ignoreCase = true))
    }

    /** What the mocked call returns, after [delay] milliseconds. */
    @Serializable
    sealed interface Response {
        val delay: Long

        @Serializable
        @SerialName("body")
        data class Body(
            val httpCode: Int,
            val body: String,
            val headers: Map<String, String> = emptyMap(),
            override val delay: Long = 0L,
        ) : Response

        /** The call throws an instance of [className] (a Throwable with a no-argument constructor). */
        @Serializable
        @SerialName("throw")
        data class ErrorThrow(
            val className: String,
            override val delay: Long = 0L,
        ) : Response {
            fun generate(): Throwable? = createThrowableFromClassName(className)
        }
    }
}
