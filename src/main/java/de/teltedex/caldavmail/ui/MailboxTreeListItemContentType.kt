package de.teltedex.caldavmail.ui

/** Liefert den Inhaltstyp des Eintrags an der angegebenen Position. */
internal class MailboxTreeListItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * The index must lie within items; an out-of-range index throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
