/*
 * Renders protobuf messages as JSON, including fields left at default values.
 */
package io.telvetor.sdk.grpc

import com.google.protobuf.MessageOrBuilder
import com.google.protobuf.util.JsonFormat

internal class TelvetorGrpcFormatter : TelvetorGrpcBaseFormatter {

    private val printer = JsonFormat.printer()
        .alwaysPrintFieldsWithNoPresence()

    override fun <T> format(message: T): String {
        // Non-protobuf values, including null, yield an empty string.
        return (message as? MessageOrBuilder)?.let { printer.print(it) }.orEmpty()
    }
}
