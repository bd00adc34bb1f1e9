/*
 * Adapts a per-item content-type function to an index lookup over items, and an index outside the
 * list throws.
 */
package de.teltedex.caldavmail.ui

internal class MailItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
