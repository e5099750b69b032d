/*
 * Base interceptor using the JSON formatter unless another is given.
 */
package io.telvetor.sdk.grpc

class TelvetorGrpcInterceptor(
  grpcFormatter: TelvetorGrpcBaseFormatter = TelvetorGrpcFormatter()
) : TelvetorGrpcBaseInterceptor(grpcFormatter)
