/*
 * Android helpers for wall-clock time, monotonic nanoseconds, and building a throwable from a
 * class name.
 */
package io.telvetor.sdk.utils

fun currentTimeMillis(): Long = System.currentTimeMillis()

fun currentTimeNanos(): Long = System.nanoTime()

fun createThrowableFromClassName(className: String): Throwable? {
    return try {
        val throwableClass = Class.forName(className)
        // Yields null when the class isn't a Throwable or cannot be loaded or instantiated.
        throwableClass.newInstance() as? Throwable
    } catch (_: Throwable) {
        null
    }
}
