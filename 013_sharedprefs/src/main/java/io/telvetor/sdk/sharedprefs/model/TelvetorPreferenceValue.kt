package io.telvetor.sdk.sharedprefs.model

/**
 * Wrapper model around the various different data types used within SharedPreferences
 */
public data class TelvetorPreferenceValue(
    val stringValue: String? = null,
    val intValue: Int? = null,
    val floatValue: Float? = null,
    val booleanValue: Boolean? = null,
    val longValue: Long? = null,
    val setStringValue: Set<String>? = null
)
