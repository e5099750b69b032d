package io.telvetor.sdk.debugfeedback.consent

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Crash-category consent gate: a crash report may be sent ONLY when the user's
 * consented categories include CRASH.
 *
 * Pure Kotlin, no storage I/O -- receives the consented category names as input.
 */
@StabilityInferred(parameters = 1)
object CrashConsentPolicy {
    /** True ONLY when [consentCategories] contains the name "CRASH"; otherwise false so the
     *  crash report must not be sent. */
    fun isCrashConsented(consentCategories: List<String>): Boolean =
        consentCategories.contains("CRASH")
}
