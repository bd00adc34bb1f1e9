/*
 * Key function that ignores its argument and always returns null.
 */
package de.teltedex.caldavmail.ui

private object PickerNullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
