package io.telvetor.sdk.debugfeedback.consent

import io.telvetor.sdk.TelvetorLogger
import kotlin.coroutines.cancellation.CancellationException

/**
 * Consent-gated debug-report file collection: for each consented category, asks
 * the matching [ReportFileProducer] to write a temp file. A category NOT consented
 * contributes NO producer call and therefore NO file.
 *
 * Best effort: a producer that returns no data, or throws, is skipped without
 * failing collection of the other consented categories.
 */
object ReportFileCollector {
    /**
     * Collect the consented files.
     * @param taskId stamped into temp-file names.
     * @param consentCategories `category.name` strings the user consented to.
     * @param producers the category-to-producer map, e.g. [reportFileProducers].
     */
    suspend fun collect(taskId: String, consentCategories: List<String>, producers: Map<String, ReportFileProducer>): List<CollectedFile> = buildList {
        // Iteration follows the producers map. A consented category with no producer, such as
        // CRASH in reportFileProducers, adds nothing.
        for ((category, producer) in producers) {
            // Names must match exactly, case included.
            if (category !in consentCategories) continue // consent gate
            val file = try {
                producer.produce(taskId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // One failing producer must not block the rest.
                TelvetorLogger.logError("report-file collect failed: $category", e)
                // Any throw, including writeReportTempFile finding no app context, is logged and
                // treated like no data.
                null
            }
            // A null result is skipped without logging, so an empty list can mean no data or no
            // consent.
            if (file != null) add(file)
        }
    }
}
