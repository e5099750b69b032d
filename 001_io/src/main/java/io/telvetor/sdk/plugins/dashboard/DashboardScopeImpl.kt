/*
 * Collects the dashboard's sections and forms as a list of Flow<ContainerConfig>, adding one entry
 * per section or form call in call order, and hands the list out through flows. Variants that take
 * a Flow map each emitted value through a new builder, so their content lambda runs only when the
 * flow is collected and runs again for every value. Variants without a Flow run the lambda at once
 * and wrap the single built config in flowOf.
 */
package io.telvetor.sdk.plugins.dashboard

import io.telvetor.sdk.plugins.dashboard.builder.FormBuilder
import io.telvetor.sdk.plugins.dashboard.builder.SectionBuilder
import io.telvetor.sdk.plugins.dashboard.model.DashboardScope
import io.telvetor.sdk.plugins.dashboard.model.config.ContainerConfig
import io.telvetor.sdk.plugins.dashboard.model.config.FormConfig
import io.telvetor.sdk.plugins.dashboard.model.config.SectionConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class DashboardScopeImpl : DashboardScope {

    private val flowList = mutableListOf<Flow<ContainerConfig>>()

    /**
     * This is a read-only view of flowList itself, not a snapshot, so entries added later still
     * show up in it.
     */
    internal val flows: List<Flow<ContainerConfig>> get() = flowList

    override fun <T> section(name: String, flow: Flow<T>, content: SectionBuilder.(T) -> Unit) {
        val sectionFlow = flow.map { value ->
            val sectionBuilder = SectionBuilder(name)
            sectionBuilder.content(value)
            sectionBuilder.build()
        }

        flowList.add(sectionFlow)
    }

    override fun section(name: String, content: SectionBuilder.() -> Unit) {
        val sectionBuilder = SectionBuilder(name)
        sectionBuilder.content()
        val sectionFlow = flowOf(sectionBuilder.build())

        flowList.add(sectionFlow)
    }

    override fun <T> form(
        name: String,
        submitText: String,
        onSubmitted: ((data: Map<String, String>) -> Unit),
        flow: Flow<T>,
        content: FormBuilder.(value: T) -> Unit
    ) {
        val formFlow = flow.map { value ->
            val formBuilder = FormBuilder(name, submitText, onSubmitted)
            formBuilder.content(value)
            formBuilder.build()
        }

        flowList.add(formFlow)
    }

    override fun form(
        name: String,
        submitText: String,
        onSubmitted: ((data: Map<String, String>) -> Unit),
        content: FormBuilder.() -> Unit
    ) {
        val formBuilder = FormBuilder(name, submitText, onSubmitted)
        formBuilder.content()
        val formFlow = flowOf(formBuilder.build())

        flowList.add(formFlow)
    }

}
