/*
 * Turns a list index into the key computed for the item at that index.
 */
package de.teltedex.caldavmail.ui

private class PickerCalendarItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(it: Int) = key(items[it])
}
