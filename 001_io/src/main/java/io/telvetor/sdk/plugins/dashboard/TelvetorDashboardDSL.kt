package io.telvetor.sdk.plugins.dashboard

import io.telvetor.sdk.Telvetor
import io.telvetor.sdk.plugins.dashboard.model.DashboardConfig
import io.telvetor.sdk.plugins.dashboard.model.DashboardScope
import io.telvetor.sdk.plugins.dashboard.model.config.ContainerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

/**
 * Telvetor Dashboard DSL
 *
 * Builds a dashboard by running [block] on a fresh [DashboardScope], then launches
 * a single coroutine that combines every section [Flow] registered in that scope
 * and builds a [DashboardConfig] for each combined emission.
 *
 * The coroutine runs under a [SupervisorJob] that is a child of this scope's job.
 *
 * # Stopping
 *
 * Cancel the returned [Job] to stop the collection.
 */
fun CoroutineScope.telvetorDashboard(id: String, block: DashboardScope.() -> Unit): Job {
    val job = SupervisorJob(coroutineContext[Job])
    val scope = CoroutineScope(coroutineContext + job)
    val dashboardScope = DashboardScopeImpl()
    // Runs synchronously, so every section flow is registered before the coroutine reads the list.
    dashboardScope.block()

    scope.launch {
        // Combine over no flows would emit nothing, so a single empty list still yields one
        // config.
        val sectionsFlow = if (dashboardScope.flows.isEmpty()) {
            flowOf(emptyList<ContainerConfig>())
        } else {
            // Emits only after every section flow has emitted at least once.
            combine(dashboardScope.flows) { it.toList() }
        }

        sectionsFlow.collect { sections ->
            Telvetor.instance?.getPlugin(TelvetorDashboardPlugin::class)
                ?.registerDashboard(DashboardConfig(id, sections))
        }
    }

    return job
}
