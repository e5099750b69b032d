package io.telvetor.sdk.debugfeedback.consent


/**
 * Crash-category consent gate: a crash report may be sent ONLY when the user's
 * consented categories include CRASH.
 *
 * Pure Kotlin, no storage I/O -- receives the consented category names as input.
 */
object CrashConsentPolicy {
    /** True ONLY when [consentCategories] contains the name "CRASH"; otherwise false so the
     *  crash report must not be sent. */
    fun isCrashConsented(consentCategories: List<String>): Boolean =
        consentCategories.contains("CRASH")
}
