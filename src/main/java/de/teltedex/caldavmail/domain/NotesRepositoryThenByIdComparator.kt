/*
 * Orders notes with the given comparator and breaks its ties by id, so notes that compare equal
 * still get a fixed order.
 */
package de.teltedex.caldavmail.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

private class NotesRepositoryThenByIdComparator(
    private val thenBy: Comparator<NoteDocument>,
) : Comparator<NoteDocument> {
    override fun compare(a: NoteDocument, b: NoteDocument): Int =
        thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
