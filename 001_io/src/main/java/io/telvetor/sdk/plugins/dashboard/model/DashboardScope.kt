/*
 * Declares the four calls of the dashboard DSL, two for each block kind. In the overloads that
 * take a Flow, content takes a value of the flow's element type as its argument; in the others it
 * takes none. Both form calls also take onSubmitted, which receives the submitted fields as a map
 * from name to text.
 */
package io.telvetor.sdk.plugins.dashboard.model

import io.telvetor.sdk.dsl.TelvetorMarker
import io.telvetor.sdk.plugins.dashboard.builder.FormBuilder
import io.telvetor.sdk.plugins.dashboard.builder.SectionBuilder
import kotlinx.coroutines.flow.Flow

/** What `telvetorDashboard { }` offers: sections of rows and forms the desktop can submit. */
@TelvetorMarker
interface DashboardScope {
    fun <T> section(name: String, flow: Flow<T>, content: SectionBuilder.(T) -> Unit)
    fun section(name: String, content: SectionBuilder.() -> Unit)
    fun <T> form(
        name: String,
        submitText: String,
        onSubmitted: ((data: Map<String, String>) -> Unit),
        flow: Flow<T>,
        content: FormBuilder.(value: T) -> Unit,
    )
    fun form(
        name: String,
        submitText: String,
        onSubmitted: ((data: Map<String, String>) -> Unit),
        content: FormBuilder.() -> Unit,
    )
}
