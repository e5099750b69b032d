package io.telvetor.sdk.grpc

/** Turns a gRPC message into the text the network plugin logs as its body. */
interface TelvetorGrpcBaseFormatter {
    fun <T> format(message: T): String
}
