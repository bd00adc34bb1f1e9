package de.teltedex.caldavmail.ui

/**
 * Content type for the item at a given index of an items list; the index must be within the
 * list. The content type function also receives null entries when the list holds them and must
 * return a type for them.
 */
internal class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
