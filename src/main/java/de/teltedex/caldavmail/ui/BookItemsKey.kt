/*
 * Maps a list index to the key of the book there.
 */
package de.teltedex.caldavmail.ui

internal class BookItemsKey(
    private val key: (BookSelection) -> Any,
    private val items: List<BookSelection>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
