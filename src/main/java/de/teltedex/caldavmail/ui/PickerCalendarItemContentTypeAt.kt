/*
 * Turns an index into the content type of the item at that index; an out-of-range index throws.
 */
package de.teltedex.caldavmail.ui

private class PickerCalendarItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int) = contentType(items[it])
}
