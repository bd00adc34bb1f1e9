package de.teltedex.caldavmail.ui

// Item key function that yields no key for any item
object NullItemKey : (Any?) -> Nothing?
{
    /**
     * Returns null for every input, whatever the item.
     */
    override fun invoke(it: Any?): Nothing? = null
}
