package io.telvetor.sdk.debugfeedback.issues

// Maps a list index to the key of the item at that index
private class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * An index outside items throws; the key depends on the item, not its position.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
