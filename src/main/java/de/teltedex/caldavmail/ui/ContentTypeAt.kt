/*
 * Maps an index to the content type computed for that list item; an index outside the list throws.
 */
package de.teltedex.caldavmail.ui

class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
