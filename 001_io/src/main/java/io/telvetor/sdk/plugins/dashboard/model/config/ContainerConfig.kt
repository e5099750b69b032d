/*
 * Models dashboard blocks for kotlinx.serialization: because the interface is sealed, its
 * subclasses serialize polymorphically, and each subclass's SerialName, "section" or "form", tags
 * its JSON. A form's onSubmitted is Transient, so it is never encoded, and a decoded form gets the
 * empty default callback.
 */
package io.telvetor.sdk.plugins.dashboard.model.config

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One block of a dashboard: a section of rows or a form. */
@Serializable
sealed interface ContainerConfig {
    val name: String
}

@Serializable
@SerialName("section")
data class SectionConfig(override val name: String, val rows: List<Row>) : ContainerConfig {
    @Serializable
    data class Row(val label: String, val value: String)
}

@Serializable
@SerialName("form")
data class FormConfig(
    override val name: String,
    val submitText: String,
    val fields: List<Field>,
    @Transient val onSubmitted: (Map<String, String>) -> Unit = {},
) : ContainerConfig {
    @Serializable
    data class Field(val name: String, val value: String)
}
