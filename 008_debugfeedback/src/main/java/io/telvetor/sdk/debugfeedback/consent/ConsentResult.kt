package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.annotation.report.ReportDataPolicy

/**
 * The outcome of the consent step.
 *
 * @param override   Effective [ReportDataPolicy].
 * @param consentCategories Identifiers of the toggle categories the user kept enabled.
 */
data class ConsentResult(
    val override: ReportDataPolicy,
    val consentCategories: List<String>,
)
