package de.teltedex.caldavmail.ui

/**
 * Default per-item key or content type: none for any item.
 */
internal object NoItemKey : (Any?) -> Any? {
    /**
     * Always returns null, meaning no key or content type for any item.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
