/*
 * Orders notes by title, ignoring case, by comparing lowercased copies of both titles.
 */
package de.teltedex.caldavmail.domain

internal class NoteTitleComparator : Comparator<NoteDocument> {
    override fun compare(a: NoteDocument, b: NoteDocument): Int =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
