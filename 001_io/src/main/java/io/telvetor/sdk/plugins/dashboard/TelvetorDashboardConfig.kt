/*
 * Carries no settings; it only fills the TelvetorPluginConfig type the dashboard factory requires.
 */
package io.telvetor.sdk.plugins.dashboard

import io.telvetor.sdk.TelvetorPluginConfig

@Suppress("unused")
class TelvetorDashboardConfig : TelvetorPluginConfig {

}
