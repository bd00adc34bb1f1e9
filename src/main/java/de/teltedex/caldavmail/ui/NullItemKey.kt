package de.teltedex.caldavmail.ui

internal fun nullItemKey(): (Any?) -> Any? {
    return NullItemKey
}

/** Shared null item key for items without a stable key: one instance for every item. */
private object NullItemKey : (Any?) -> Any? {
    /**
     * Returns null whatever the item, which the lazy list treats as having no key.
     */
    override fun invoke(item: Any?): Any? = null
}
