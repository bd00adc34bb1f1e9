/*
 * Maps every item to a null key, whatever the argument.
 */
package de.teltedex.caldavmail.ui

private object DefaultItemKey : (Any?) -> Any? {
    @Suppress("UNUSED_PARAMETER")
    override fun invoke(item: Any?): Any? = null
}
