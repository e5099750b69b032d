/*
 * Suspends the caller until the given deferred is completed, then returns its Boolean delivery
 * result.
 */
package io.telvetor.sdk.debugfeedback.video

import kotlinx.coroutines.CompletableDeferred

class ReviewDeliveredAwaiter(private val deliveredSignal: CompletableDeferred<Boolean>) {
    suspend fun await(): Boolean = deliveredSignal.await()
}
