/*
 * Maps a list index to the content type computed for that item.
 */
package de.teltedex.caldavmail.ui

internal class ItemContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
