/*
 * Gives every device source item the same content type, null.
 */
package de.teltedex.caldavmail.ui

internal object DeviceItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
