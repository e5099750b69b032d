/*
 * Completes the given deferred with a delivery result; only the first report counts, because later
 * complete calls are ignored.
 */
package io.telvetor.sdk.debugfeedback.video

import kotlinx.coroutines.CompletableDeferred

class ReviewResultReporter(private val deliveredSignal: CompletableDeferred<Boolean>) {
    fun report(value: Boolean) { deliveredSignal.complete(value) }
}
