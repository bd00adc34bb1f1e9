package de.teltedex.caldavmail.ui

// Default per-item content type: none for any item.
object NoItemKey : (Any?) -> Nothing? {
    /**
     * Always returns null, meaning no content type for any item.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
