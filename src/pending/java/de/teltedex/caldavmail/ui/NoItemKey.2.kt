package de.teltedex.caldavmail.ui

/**
 * Key function that always returns null for any item.
 */
internal object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
