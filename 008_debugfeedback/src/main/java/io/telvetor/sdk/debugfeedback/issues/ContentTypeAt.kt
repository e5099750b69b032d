package io.telvetor.sdk.debugfeedback.issues

// Maps a list index to the content type of the item at that index
private class ContentTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws, just as the key lookup does.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
