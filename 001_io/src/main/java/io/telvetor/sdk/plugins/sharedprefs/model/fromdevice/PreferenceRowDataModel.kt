/*
 * One preference row sent to the desktop; its value may be null.
 */
package io.telvetor.sdk.plugins.sharedprefs.model.fromdevice

import kotlinx.serialization.Serializable

@Serializable
internal data class PreferenceRowDataModel(val key: String, val value: String?)
