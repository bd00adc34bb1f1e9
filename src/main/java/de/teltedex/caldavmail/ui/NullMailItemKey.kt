/*
 * A key function that ignores its argument and always returns null.
 */
package de.teltedex.caldavmail.ui

internal object NullMailItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
