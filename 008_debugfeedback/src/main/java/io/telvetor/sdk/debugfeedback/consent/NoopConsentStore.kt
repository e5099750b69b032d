package io.telvetor.sdk.debugfeedback.consent

/**
 * Inert [ConsentStore] used as the [createConsentStore] fallback when no
 * Android app [android.content.Context] is bound yet. It persists NOTHING
 * (loads return null, saves are no-ops) and does not throw.
 */
internal object NoopConsentStore : ConsentStore {
    override fun loadCentralPolicyJson(): String? = null

    /**
     * Saves are dropped silently, so a choice made while no Context is bound is lost.
     */
    override fun saveCentralPolicyJson(json: String) {}

    override fun loadOverrideJson(): String? = null

    override fun saveOverrideJson(json: String) {}
}
