package io.telvetor.sdk.database.core

import android.content.Context
import io.telvetor.sdk.TelvetorConfig
import io.telvetor.sdk.TelvetorContext
import io.telvetor.sdk.TelvetorPluginConfig
import io.telvetor.sdk.TelvetorPluginFactory
import io.telvetor.sdk.database.core.model.TelvetorDatabaseModel

/** Installs the database plugin: the desktop browses and queries what the [TelvetorDatabaseConfig.providers] give. */
object TelvetorDatabase : TelvetorPluginFactory<TelvetorDatabaseConfig, TelvetorDatabasePlugin> {
    override val name: String = "Database"
    override val pluginId: String = "database"

    override fun createConfig(context: TelvetorContext) = TelvetorDatabaseConfig(context.context)

    override fun install(pluginConfig: TelvetorDatabaseConfig, telvetorConfig: TelvetorConfig): TelvetorDatabasePlugin =
        TelvetorDatabasePlugin(telvetorConfig.client, pluginConfig.providers.toList())
}

class TelvetorDatabaseConfig internal constructor(
    /** The application context. */
    val context: Context,
) : TelvetorPluginConfig {
    /** Where the listed databases come from, in order; `room { }` adds one. */
    val providers: MutableList<TelvetorDatabaseProvider> = mutableListOf()
}

/** Gives the databases the desktop may see; asked again on every listing. */
interface TelvetorDatabaseProvider {
    fun databases(): List<TelvetorDatabaseModel>
}
