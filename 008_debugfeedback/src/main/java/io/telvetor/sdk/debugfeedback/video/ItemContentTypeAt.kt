/*
 * Maps a grid index to its item's content type through contentType.
 */
package io.telvetor.sdk.debugfeedback.video

internal class ItemContentTypeAt(
    private val contentType: (frame: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { contentType(items[it]) }
