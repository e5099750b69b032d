/*
 * Keeps the registered dashboards by id, in insertion order. Registering an id again replaces its
 * entry and sends it again. Each registration is sent on its own coroutine, so two registrations
 * can reach the desktop in either order. A send that fails is only logged.
 */
package io.telvetor.sdk.plugins.dashboard

import io.telvetor.sdk.TelvetorLogger
import io.telvetor.sdk.core.TelvetorEncoder
import io.telvetor.sdk.core.TelvetorMessageSender
import io.telvetor.sdk.plugins.dashboard.model.DashboardConfig
import io.telvetor.sdk.plugins.dashboard.model.config.FormConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable

/**
 * Sends each registered dashboard to the desktop (again on every connect) and calls a form's
 * `onSubmitted` when the desktop submits it (`submitForm`).
 */
internal class TelvetorDashboardPluginImpl(private val sender: TelvetorMessageSender) : TelvetorDashboardPlugin {

    override val key: String = "Dashboard"

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dashboards = linkedMapOf<String, DashboardConfig>()

    override fun registerDashboard(dashboardConfig: DashboardConfig) {
        dashboards[dashboardConfig.id] = dashboardConfig
        scope.launch { send(dashboardConfig) }
    }

    override suspend fun onConnectedToServer() {
        // Iterates over a copy, so the sends run over a fixed list of dashboards.
        dashboards.values.toList().forEach { send(it) }
    }

    override suspend fun onMessageReceived(method: String, body: String) {
        if (method != "submitForm") return
        // A body that does not decode throws to the client, which logs it. An unknown dashboard or
        // form name is ignored. Only the first form with that name is called.
        val submission = TelvetorEncoder.json.decodeFromString(FormSubmission.serializer(), body)
        dashboards[submission.dashboardId]?.sections
            ?.filterIsInstance<FormConfig>()
            ?.firstOrNull { it.name == submission.formName }
            ?.onSubmitted?.invoke(submission.values)
    }

    private suspend fun send(config: DashboardConfig) {
        runCatching { sender.send(key, "registerDashboard", TelvetorEncoder.json.encodeToString(DashboardConfig.serializer(), config)) }
            .onFailure { TelvetorLogger.logError("dashboard ${config.id} not sent", it) }
    }

    @Serializable
    private class FormSubmission(val dashboardId: String, val formName: String, val values: Map<String, String>)
}
