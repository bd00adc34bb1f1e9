/*
 * Orders notes by a given comparator, and breaks its ties by id so the order is stable.
 */
package de.teltedex.caldavmail.domain

internal class ChainedComparator(
    private val previous: Comparator<NoteDocument>,
) : Comparator<NoteDocument> {
    override fun compare(a: NoteDocument, b: NoteDocument): Int =
        previous.compare(a, b).takeIf { it != 0 } ?: compareValues(a.id, b.id)
}
