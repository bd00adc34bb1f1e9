/*
 * Holds at most twelve prepared documents and tracks their size as key HTML length plus document
 * length. It evicts from the oldest end when either limit is exceeded. Every read and write
 * synchronizes on the object.
 */
package de.teltedex.caldavmail.ui

import java.util.LinkedHashMap

/** A memory-bounded, least-recently-used cache of prepared documents. */
internal object DesktopPreparedDocuments {
    private const val MaxDocuments = 12
    private const val MaxCharacters = 24_000_000
    /**
     * Access-order mode moves an entry to the end on get, so the first entry is the least recently
     * used.
     */
    private val entries = LinkedHashMap<DesktopPreparedDocumentKey, String>(MaxDocuments, 0.75f, true)
    private var characters = 0

    fun get(key: DesktopPreparedDocumentKey): String? = synchronized(this) { entries[key] }

    fun put(key: DesktopPreparedDocumentKey, document: String) {
        synchronized(this) {
            // Replacing a key first subtracts the old entry's size so it isn't counted twice.
            entries.put(key, document)?.let { characters -= key.html.length + it.length }
            characters += key.html.length + document.length
            while (entries.size > MaxDocuments || characters > MaxCharacters) {
                // A single entry over the character cap ends up evicting everything, itself
                // included.
                val oldest = entries.entries.firstOrNull() ?: break
                entries.remove(oldest.key)
                characters -= oldest.key.html.length + oldest.value.length
            }
        }
    }
}
