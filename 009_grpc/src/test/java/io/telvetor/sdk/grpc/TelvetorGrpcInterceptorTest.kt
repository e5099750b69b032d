package io.telvetor.sdk.grpc

import androidx.test.core.app.ApplicationProvider
import com.google.protobuf.Message
import com.google.protobuf.Parser
import com.google.protobuf.StringValue
import com.google.protobuf.Struct
import com.google.protobuf.Value
import io.grpc.CallOptions
import io.grpc.MethodDescriptor
import io.grpc.ServerServiceDefinition
import io.grpc.inprocess.InProcessChannelBuilder
import io.grpc.inprocess.InProcessServerBuilder
import io.grpc.stub.ClientCalls
import io.grpc.stub.ServerCalls
import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.network.core.TelvetorNetwork
import io.telvetor.sdk.network.core.getNetworkPlugin
import io.telvetor.sdk.startTelvetor
import java.io.InputStream
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TelvetorGrpcInterceptorTest {

    private class FakeBridge : WebRtcTransportBridge {
        override val isConnected = true
        override val incomingMessages = emptyFlow<String>()
        override fun connect(relayHost: String, roomCode: String, token: String?) {}
        override fun send(message: String) = true
        override fun sendBinary(bytes: ByteArray) = true
        override fun sendRelayText(text: String) = true
        override fun sendRelayBinary(bytes: ByteArray) = true
        override fun disconnect() {}
    }

    private fun <T : Message> marshaller(parser: Parser<T>) = object : MethodDescriptor.Marshaller<T> {
        override fun stream(value: T): InputStream = value.toByteString().newInput()
        override fun parse(stream: InputStream): T = parser.parseFrom(stream)
    }

    @Test
    fun unaryCallIsLoggedWithJsonMessages() {
        startTelvetor(TelvetorContext(ApplicationProvider.getApplicationContext())) {
            webRtcTransport = FakeBridge()
            install(TelvetorNetwork)
        }
        Telvetor.instance!!.updateRelay("localhost:1", "123456")
        val method = MethodDescriptor.newBuilder(marshaller(Struct.parser()), marshaller(StringValue.parser()))
            .setType(MethodDescriptor.MethodType.UNARY)
            .setFullMethodName("test.Greeter/Greet")
            .build()
        val service = ServerServiceDefinition.builder("test.Greeter")
            .addMethod(method, ServerCalls.asyncUnaryCall { request, response ->
                response.onNext(StringValue.of("hi " + request.fieldsMap.getValue("name").stringValue))
                response.onCompleted()
            })
            .build()
        val server = InProcessServerBuilder.forName("greeter").directExecutor().addService(service).build().start()
        val channel = InProcessChannelBuilder.forName("greeter").directExecutor().intercept(TelvetorGrpcInterceptor()).build()
        try {
            val request = Struct.newBuilder().putFields("name", Value.newBuilder().setStringValue("bob").build()).build()
            assertEquals("hi bob", ClientCalls.blockingUnaryCall(channel, method, CallOptions.DEFAULT, request).value)
        } finally {
            channel.shutdownNow()
            server.shutdownNow()
        }

        val call = Json.parseToJsonElement(Telvetor.getNetworkPlugin().snapshot()).jsonArray.single().jsonObject
        val logged = call["request"]!!.jsonObject
        assertEquals("grpc", logged["type"]!!.jsonPrimitive.content)
        assertEquals("localhost/test.Greeter/Greet", logged["data"]!!.jsonObject["url"]!!.jsonPrimitive.content)
        val body = Json.parseToJsonElement(logged["data"]!!.jsonObject["body"]!!.jsonPrimitive.content)
        assertEquals(JsonPrimitive("bob"), body.jsonObject["name"])
        val response = call["response"]!!.jsonObject["data"]!!.jsonObject
        assertEquals("OK", response["statusText"]!!.jsonPrimitive.content)
        assertEquals("\"hi bob\"", response["body"]!!.jsonPrimitive.content)
    }
}
