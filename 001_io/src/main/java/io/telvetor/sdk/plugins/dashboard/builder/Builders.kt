/*
 * Collects rows or form fields from dashboard DSL blocks, in call order, and turns them into
 * SectionConfig or FormConfig. build copies the list, so later calls leave a config that was
 * already built unchanged.
 */
package io.telvetor.sdk.plugins.dashboard.builder

import io.telvetor.sdk.dsl.TelvetorMarker
import io.telvetor.sdk.plugins.dashboard.model.config.FormConfig
import io.telvetor.sdk.plugins.dashboard.model.config.SectionConfig

@TelvetorMarker
class SectionBuilder(private val name: String) {
    private val rows = mutableListOf<SectionConfig.Row>()

    fun row(label: String, value: String) {
        rows += SectionConfig.Row(label, value)
    }

    fun build() = SectionConfig(name, rows.toList())
}

@TelvetorMarker
class FormBuilder(
    private val name: String,
    private val submitText: String,
    private val onSubmitted: (Map<String, String>) -> Unit,
) {
    private val fields = mutableListOf<FormConfig.Field>()

    /**
     * A field given only a name starts with empty text.
     */
    fun field(name: String, value: String = "") {
        fields += FormConfig.Field(name, value)
    }

    fun build() = FormConfig(name, submitText, fields.toList(), onSubmitted)
}
