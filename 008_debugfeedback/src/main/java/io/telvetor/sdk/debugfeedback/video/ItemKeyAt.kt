/*
 * Resolves a grid index to its item's key through the key selector.
 */
package io.telvetor.sdk.debugfeedback.video

internal class ItemKeyAt(
    private val key: (frame: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { key(items[it]) }
