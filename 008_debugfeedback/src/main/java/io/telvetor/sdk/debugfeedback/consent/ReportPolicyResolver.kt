package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.annotation.report.DEFAULT_REPORT_DATA_POLICY
import io.telvetor.annotation.report.ReportDataPolicy
import kotlinx.serialization.json.Json

/**
 * Pure resolver for the local draft-disclosure seed.
 * No UI, no I/O — persistence is delegated to [ConsentStore].
 *
 * Precedence: local override (most recent panel edit) > centrally
 * delivered bundle default > shipped [DEFAULT_REPORT_DATA_POLICY]. Each tier holds
 * a complete [ReportDataPolicy]; no per-field merging.
 */
object ReportPolicyResolver {
    /**
     * Unknown keys are ignored so stored JSON with extra fields still parses instead of silently
     * falling back a tier. Defaults are encoded so every saved tier holds all fields.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun resolveSeed(store: ConsentStore): ReportDataPolicy {
        parse(store.loadOverrideJson())?.let { return it }
        parse(store.loadCentralPolicyJson())?.let { return it }
        return DEFAULT_REPORT_DATA_POLICY
    }

    fun saveOverride(
        store: ConsentStore,
        policy: ReportDataPolicy,
    ) {
        store.saveOverrideJson(json.encodeToString(ReportDataPolicy.serializer(), policy))
    }

    fun saveCentral(
        store: ConsentStore,
        policy: ReportDataPolicy,
    ) {
        store.saveCentralPolicyJson(json.encodeToString(ReportDataPolicy.serializer(), policy))
    }

    private fun parse(s: String?): ReportDataPolicy? =
        s?.let {
            // Malformed or undecodable JSON yields null rather than throwing, so resolveSeed falls
            // through to the next tier.
            runCatching { json.decodeFromString(ReportDataPolicy.serializer(), it) }.getOrNull()
        }
}
