package io.telvetor.sdk

import android.content.Context
import io.telvetor.sdk.client.TelvetorClient
import io.telvetor.sdk.client.WebRtcTransportBridge
import io.telvetor.sdk.dsl.TelvetorMarker
import kotlinx.coroutines.flow.StateFlow
import kotlin.reflect.KClass
import kotlin.reflect.safeCast

/** The running SDK: its installed plugins and its link to the desktop. */
class Telvetor internal constructor(private val client: TelvetorClient) {

    companion object {
        /** The SDK that [startTelvetor] started last; null before that. */
        @Volatile
        var instance: Telvetor? = null
            internal set
    }

    val connectionState: StateFlow<TelvetorConnectionState> get() = client.connectionState

    /** The installed plugin of type [klass], or null when none is installed. */
    fun <T : TelvetorPlugin> getPlugin(klass: KClass<T>): T? =
        client.plugins.firstNotNullOfOrNull { klass.safeCast(it) }

    /** Leaves any earlier room and joins room [code] on the relay at [relayHost]. */
    fun updateRelay(relayHost: String, code: String) = client.connect(relayHost, code)

    fun disconnect() = client.disconnect()
}

sealed interface TelvetorConnectionState {
    data object Connecting : TelvetorConnectionState
    data class Connected(val relayHost: String, val roomCode: String) : TelvetorConnectionState
    data class Error(val message: String) : TelvetorConnectionState
    data object Disconnected : TelvetorConnectionState
}

/** The host app as the plugins see it: [context] is the application context. */
class TelvetorContext(context: Context) {
    val context: Context = context.applicationContext ?: context
}

/** What every plugin factory's `install` is given. */
class TelvetorConfig(val client: TelvetorClient, val context: TelvetorContext)

@TelvetorMarker
class TelvetorBuilder internal constructor(private val telvetorConfig: TelvetorConfig) {
    /** The transport that reaches the desktop; without one, nothing is sent. */
    var webRtcTransport: WebRtcTransportBridge? = null

    fun <C : TelvetorPluginConfig, P : TelvetorPlugin> install(
        factory: TelvetorPluginFactory<C, P>,
        configure: C.() -> Unit = {},
    ) {
        val pluginConfig = factory.createConfig(telvetorConfig.context).apply(configure)
        telvetorConfig.client.register(factory.pluginId, factory.install(pluginConfig, telvetorConfig))
    }
}

/**
 * Creates the client, installs each plugin [block] names, in order, and makes the result
 * [Telvetor.instance]. An earlier instance is disconnected first.
 */
fun startTelvetor(context: TelvetorContext, block: TelvetorBuilder.() -> Unit): Telvetor {
    Telvetor.instance?.disconnect()
    val client = TelvetorClient()
    val builder = TelvetorBuilder(TelvetorConfig(client, context)).apply(block)
    client.bridge = builder.webRtcTransport
    return Telvetor(client).also { Telvetor.instance = it }
}
