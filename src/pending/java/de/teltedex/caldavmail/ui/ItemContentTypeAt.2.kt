package de.teltedex.caldavmail.ui

/**
 * Maps a list index to that item's content type; the index must be within the list.
 */
private class ItemContentTypeAt<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
