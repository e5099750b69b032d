/*
 * Lets the app declare deeplinks in a DSL, passes them to a plugin at install, and lets the
 * desktop open them. Each deeplink call runs its builder block and then appends a finished
 * TelvetorDeeplink. install copies the list once, so deeplinks declared after install are not
 * seen. On connect the plugin sends the whole list as JSON; on openDeeplink it starts an
 * ACTION_VIEW activity for the message body.
 */
package io.telvetor.sdk.plugins.deeplinks

import android.content.Context
import android.content.Intent
import android.net.Uri
import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.core.TelvetorEncoder
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.dsl.TelvetorMarker
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

object TelvetorDeeplinks : TelvetorPluginFactory<TelvetorDeeplinksConfig, TelvetorDeeplinksPlugin> {
    override val name: String = "Deeplinks"
    override val pluginId: String = "deeplinks"

    override fun createConfig(context: TelvetorContext) = TelvetorDeeplinksConfig()

    override fun install(pluginConfig: TelvetorDeeplinksConfig, telvetorConfig: TelvetorConfig) =
        TelvetorDeeplinksPlugin(telvetorConfig.client, telvetorConfig.context.context, pluginConfig.deeplinks.toList())
}

@Serializable
data class TelvetorDeeplink(
    val link: String,
    val label: String?,
    val description: String?,
    val params: List<Param>,
) {
    @Serializable
    data class Param(val name: String, val autoComplete: List<String>)
}

/** The deeplinks the desktop may open, registered with [deeplink]. */
@TelvetorMarker
class TelvetorDeeplinksConfig : TelvetorPluginConfig {
    internal val deeplinks = mutableListOf<TelvetorDeeplink>()

    fun deeplink(
        link: String,
        label: String? = null,
        description: String? = null,
        block: TelvetorDeeplinkBuilder.() -> Unit = {},
    ) {
        // The builder starts with the call's label and description, so the block can override
        // either one, and its final values are the ones kept.
        val builder = TelvetorDeeplinkBuilder(label, description).apply(block)
        deeplinks += TelvetorDeeplink(link, builder.label, builder.description, builder.params.toList())
    }
}

@TelvetorMarker
class TelvetorDeeplinkBuilder internal constructor(var label: String?, var description: String?) {
    /**
     * Params keep declaration order, and a name declared twice is kept twice.
     */
    internal val params = mutableListOf<TelvetorDeeplink.Param>()

    fun param(name: String, autoComplete: List<String> = emptyList()) {
        params += TelvetorDeeplink.Param(name, autoComplete)
    }
}

/** Sends the registered deeplinks on connect (`deeplinks`) and opens the one `openDeeplink` names. */
class TelvetorDeeplinksPlugin internal constructor(
    private val sender: TelvetorMessageSender,
    private val context: Context,
    private val deeplinks: List<TelvetorDeeplink>,
) : TelvetorPlugin {
    override val key: String = "deeplinks"

    override suspend fun onConnectedToServer() {
        // Encoded with the shared TelvetorEncoder.json; if no deeplinks were declared, the desktop
        // receives an empty JSON array.
        sender.send(key, "deeplinks", TelvetorEncoder.json.encodeToString(ListSerializer(TelvetorDeeplink.serializer()), deeplinks))
    }

    /** [body] is the URI to open, with its parameters already filled in by the desktop. */
    override suspend fun onMessageReceived(method: String, body: String) {
        // Messages with any other method are ignored.
        if (method != "openDeeplink") return
        // FLAG_ACTIVITY_NEW_TASK is needed because the context need not be an Activity. If no
        // activity can handle the URI, startActivity throws ActivityNotFoundException.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(body)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
