/*
 * Turns a per-item key function into an index-based one by reading items at that index.
 */
package de.teltedex.caldavmail.ui

internal class MailItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
