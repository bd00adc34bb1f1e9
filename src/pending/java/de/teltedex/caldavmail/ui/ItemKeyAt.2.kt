package de.teltedex.caldavmail.ui

/**
 * Maps a list index to that item's key; the index must be within the list.
 */
private class ItemKeyAt<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
