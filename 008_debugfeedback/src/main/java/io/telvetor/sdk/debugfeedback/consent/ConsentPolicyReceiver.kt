package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.annotation.report.ReportDataPolicy
import kotlinx.serialization.json.Json

/**
 * Applies a central policy JSON to the [ReportPolicyResolver].
 *
 * The received policy is cached in the given consent store via [ReportPolicyResolver.saveCentral].
 * No network call is made here — the caller passes the policy JSON in.
 * Malformed JSON is silently ignored.
 */
object ConsentPolicyReceiver {

    /**
     * Extra fields in the JSON are ignored; missing or mistyped fields still fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses [policyJson] and persists it to [store].
     *
     * Parse errors are silently swallowed — a malformed policy never corrupts the stored state.
     *
     * @param policyJson   JSON-encoded [ReportDataPolicy].
     * @param store        Platform-native consent store (defaulting to [createConsentStore]).
     */
    fun onPolicyJson(policyJson: String, store: ConsentStore = createConsentStore()) {
        // Any decode failure returns before saving, so the previously cached central policy stays
        // unchanged.
        val policy = runCatching {
            json.decodeFromString(ReportDataPolicy.serializer(), policyJson)
        }.getOrNull() ?: return

        ReportPolicyResolver.saveCentral(store, policy)
    }
}
