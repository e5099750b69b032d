/*
 * Implements a gRPC client interceptor that forwards each call unchanged to the next channel.
 */
package io.telvetor.sdk.grpc.lite

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.MethodDescriptor

public class TelvetorGrpcInterceptor(
    private val grpcFormatter: TelvetorGrpcFormatter = TelvetorGrpcFormatter(),
) : ClientInterceptor {

    override fun <ReqT, RespT> interceptCall(
        method: MethodDescriptor<ReqT, RespT>,
        callOptions: CallOptions,
        next: Channel,
    ): ClientCall<ReqT, RespT> {
        // Reusing the same method and call options yields exactly the call the channel would have
        // created.
        return next.newCall(method, callOptions)
    }
}
