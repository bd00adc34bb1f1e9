package de.teltedex.caldavmail.ui

/**
 * Key for the item at a given index of an items list: maps a list index to that item's key.
 * Throws for an index outside items; the items may be null (e.g. a calendar event list), so the
 * key function must handle a null item then.
 */
internal class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    // Reads items at call time; an index outside the list throws.
    override fun invoke(index: Int): Any? = key(items[index])
}
