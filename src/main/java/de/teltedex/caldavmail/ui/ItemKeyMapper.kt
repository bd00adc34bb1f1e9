/*
 * Turns a list index into a non-null key from the item's factory.
 */
package de.teltedex.caldavmail.ui

private class ItemKeyMapper(
    private val keyFactory: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keyFactory(items[index])
}
