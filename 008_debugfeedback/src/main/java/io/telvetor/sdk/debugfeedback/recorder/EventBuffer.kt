package io.telvetor.sdk.debugfeedback.recorder

import io.telvetor.sdk.debugfeedback.internal.currentTimeMillis
import kotlin.collections.ArrayDeque

/**
 * Thread-safe ring buffer for timeline events with both count and age limits.
 *
 * Older events are dropped once the capacity is exceeded or once they are
 * older than the maximum age.
 */
internal class EventBuffer(
    private val maxEvents: Int,
    private val maxAgeMs: Long,
) {
    private val deque = ArrayDeque<TimelineEvent>()

    fun add(event: TimelineEvent) {
        synchronized(this) {
            deque.addLast(event)
            trimLocked(currentTimeMillis())
        }
    }

    fun snapshot(): List<TimelineEvent> = synchronized(this) {
        trimLocked(currentTimeMillis())
        deque.toList()
    }

    fun clear() = synchronized(this) { deque.clear() }

    private fun trimLocked(now: Long) {
        // Count limit runs first, then age; both drop from the front, so the deque stays oldest
        // first.
        while (deque.size > maxEvents) deque.removeFirst()
        val cutoff = now - maxAgeMs
        // The scan stops at the first event inside the window. With maxAgeMs 30000 and now 100000,
        // events stamped before 70000 are dropped.
        while (deque.isNotEmpty() && deque.first().tsMs < cutoff) {
            deque.removeFirst()
        }
    }
}
