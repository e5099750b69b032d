/*
 * Plugin contract that receives a rebuilt dashboard configuration on every combined section
 * emission.
 */
package io.telvetor.sdk.plugins.dashboard

import io.telvetor.sdk.TelvetorPlugin
import io.telvetor.sdk.plugins.dashboard.model.DashboardConfig

interface TelvetorDashboardPlugin : TelvetorPlugin {
    fun registerDashboard(dashboardConfig: DashboardConfig)
}
