package de.teltedex.caldavmail.ui

/** Inhaltstyp für Einträge des Postfachbaums: keiner. */
internal object MailboxTreeListNullContentType : (Any?) -> Any? {
    /**
     * Every entry reports the same null content type, so the list treats all rows as one reusable
     * kind.
     */
    override fun invoke(entry: Any?): Any? = null
}
