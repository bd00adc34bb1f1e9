/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.teltedex.caldavmail.ui

private object PickerNullItemContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
