package de.teltedex.caldavmail.ui

// Maps a list index to the key of the item at that index
class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any
{
    // Reads items at call time; an index outside the list throws.
    override fun invoke(index: Int): Any = key(items[index])
}
