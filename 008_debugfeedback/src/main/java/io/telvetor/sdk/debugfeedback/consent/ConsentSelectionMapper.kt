package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.annotation.report.ReportDataCategory
import io.telvetor.annotation.report.ReportDataPolicy
import io.telvetor.annotation.report.isEnabled

/**
 * Pure mapping between the consent selection model [ReportDataPolicy]
 * (io.telvetor.annotation.report) and a per-category checkbox form model.
 * A category absent from the checkbox input is always false in the output;
 * the output always carries ALL [ReportDataCategory] entries.
 */
object ConsentSelectionMapper {
    /** Expand the consent selection into the checkbox form model. */
    fun toChecks(seed: ReportDataPolicy): Map<ReportDataCategory, Boolean> =
        ReportDataCategory.entries.associateWith { seed.isEnabled(it) }

    /** Reduce the checkbox form model back to a [ConsentResult]. The
     *  selection is always complete; `consented` is the list of enabled category names. */
    fun fromChecks(checks: Map<ReportDataCategory, Boolean>): ConsentResult {
        // Missing keys default to false, so a partial map such as only LOGS=true still yields
        // every category, with LOGS true and the rest false.
        val enabled = ReportDataCategory.entries.associateWith { checks[it] ?: false }
        // consented follows the declaration order of entries, not the input order, and holds enum
        // names, which other code here matches as plain strings.
        return ConsentResult(
            override = ReportDataPolicy(categories = enabled),
            consentCategories = ReportDataCategory.entries.filter { enabled.getValue(it) }.map { it.name },
        )
    }
}
