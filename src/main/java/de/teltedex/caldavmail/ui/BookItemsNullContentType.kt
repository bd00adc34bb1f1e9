/*
 * Gives every book item the same content type, null.
 */
package de.teltedex.caldavmail.ui

internal object BookItemsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
