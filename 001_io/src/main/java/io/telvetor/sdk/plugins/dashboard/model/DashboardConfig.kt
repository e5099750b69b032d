/*
 * Serializable dashboard: an id plus its ordered blocks, each a section or a form.
 */
package io.telvetor.sdk.plugins.dashboard.model

import io.telvetor.sdk.plugins.dashboard.model.config.ContainerConfig
import kotlinx.serialization.Serializable

@Serializable
data class DashboardConfig(val id: String, val sections: List<ContainerConfig>)
