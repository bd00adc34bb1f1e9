/*
 * Turns a list index into the factory's result for that item.
 */
package de.teltedex.caldavmail.ui

private class ItemContentTypeMapper(
    private val contentTypeFactory: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypeFactory(items[index])
}
