package io.telvetor.sdk.debugfeedback.consent

/**
 * Persistence seam for the debug-report consent layers.
 *
 * Holds two values, both stored as raw JSON of
 * [io.telvetor.annotation.report.ReportDataPolicy]:
 *  - the **central developer suggestion**;
 *  - the **user decision** overriding it.
 */
interface ConsentStore {
    /**
     * Null means no value has been stored; NoopConsentStore returns null from both loads.
     */
    fun loadCentralPolicyJson(): String?

    fun saveCentralPolicyJson(json: String)

    fun loadOverrideJson(): String?

    fun saveOverrideJson(json: String)
}
