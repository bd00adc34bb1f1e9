/*
 * Wraps a per-item content-type function and a list into an index-based lookup that applies the
 * function to the entry at that index.
 */
package de.teltedex.caldavmail.ui

internal fun itemContentTypeLookup(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? {
    return ItemContentTypeLookup(contentType, items)
}

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
