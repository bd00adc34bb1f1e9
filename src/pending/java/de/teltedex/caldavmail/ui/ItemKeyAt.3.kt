package de.teltedex.caldavmail.ui

class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a list index to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
