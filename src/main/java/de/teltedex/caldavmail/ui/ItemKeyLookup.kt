/*
 * Wraps a per-item key function and a list into an index-based lookup that applies it to the entry
 * at that index.
 */
package de.teltedex.caldavmail.ui

internal fun itemKeyLookup(
    key: (Any?) -> Any,
    items: List<Any?>
): (Int) -> Any {
    return ItemKeyLookup(key, items)
}

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
