/*
 * Maps a list index to the content type of the book at that position.
 */
package de.teltedex.caldavmail.ui

internal class BookItemsContentType(
    private val contentType: (BookSelection) -> Any?,
    private val items: List<BookSelection>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
