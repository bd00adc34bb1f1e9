/*
 * Maps a list index to the key computed from the item there.
 */
package de.teltedex.caldavmail.ui

internal class ItemKeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
