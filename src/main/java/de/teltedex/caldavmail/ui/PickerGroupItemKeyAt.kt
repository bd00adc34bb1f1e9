/*
 * Turns a list index into the key computed for the group item at that index.
 */
package de.teltedex.caldavmail.ui

private class PickerGroupItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(it: Int) = key(items[it])
}
