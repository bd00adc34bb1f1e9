package de.teltedex.caldavmail.ui

/** Liefert den Schlüssel des Eintrags an der angegebenen Position. */
internal class MailboxTreeListItemKey(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index must be valid for items; the key comes from the entry itself, so it follows the
     * entry when positions shift.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
