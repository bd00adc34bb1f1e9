package de.teltedex.caldavmail.ui

internal fun nullItemKey(): (Any?) -> Any? {
    return NullItemKey
}

/**
 * One shared instance that gives every item a null key.
 */
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
