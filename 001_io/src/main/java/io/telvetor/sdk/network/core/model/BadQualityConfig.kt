package io.telvetor.sdk.network.core.model

import io.telvetor.sdk.utils.createThrowableFromClassName
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * A simulated bad network: every call waits [latency], then fails with probability [failureRate]
 * (0..1) with one of [errors]. The default simulates nothing.
 */
@Serializable
data class BadQualityConfig(
    val latency: Latency = Latency(),
    val failureRate: Double = 0.0,
    val errors: List<Error> = emptyList(),
) {
    fun shouldFail(): Boolean = errors.isNotEmpty() && Random.nextDouble() < failureRate

    fun selectRandomError(): Error? = errors.randomOrNull()

    /** A random wait between [minMs] and [maxMs] milliseconds. */
    @Serializable
    data class Latency(
        val minMs: Long = 0L,
        val maxMs: Long = 0L,
    ) {
        fun shouldSimulateLatency(): Boolean = maxMs > 0L

        val randomLatency: Long get() = (minMs..maxOf(minMs, maxMs)).random()
    }

    @Serializable
    data class Error(val type: Type) {
        @Serializable
        sealed interface Type {
            /** The call answers [errorCode] with [errorBody]. */
            @Serializable
            @SerialName("body")
            data class Body(val errorCode: Int, val errorBody: String) : Type

            /** The call throws an instance of [className]. */
            @Serializable
            @SerialName("throw")
            data class ErrorThrow(val className: String) : Type {
                fun generate(): Throwable? = createThrowableFromClassName(className)
            }
        }
    }
}
