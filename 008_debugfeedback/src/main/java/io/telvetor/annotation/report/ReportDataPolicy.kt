package io.telvetor.annotation.report

import kotlinx.serialization.Serializable

/** The kinds of data a debug report may carry besides the user's own description. */
enum class ReportDataCategory { ANALYTICS, SHARED_PREFS, SCREENSHOT, CRASH, LOGS, NETWORK_BODIES }

/** Which [ReportDataCategory]s go into a report. A category missing from [categories] is off. */
@Serializable
data class ReportDataPolicy(val categories: Map<ReportDataCategory, Boolean>)

fun ReportDataPolicy.isEnabled(category: ReportDataCategory): Boolean = categories[category] == true

/**
 * Shipped default: the screenshot, crash data, logs and analytics events go along; preferences
 * and network bodies, which are likelier to hold personal data, only when the user turns them on.
 */
val DEFAULT_REPORT_DATA_POLICY = ReportDataPolicy(
    categories = mapOf(
        ReportDataCategory.ANALYTICS to true,
        ReportDataCategory.SHARED_PREFS to false,
        ReportDataCategory.SCREENSHOT to true,
        ReportDataCategory.CRASH to true,
        ReportDataCategory.LOGS to true,
        ReportDataCategory.NETWORK_BODIES to false,
    ),
)
