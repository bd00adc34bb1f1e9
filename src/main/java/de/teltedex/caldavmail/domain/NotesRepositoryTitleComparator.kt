/*
 * Orders notes by title without regard to case by comparing lowercase copies, so "apple" sorts
 * before "Banana".
 */
package de.teltedex.caldavmail.domain

import java.util.Comparator
import kotlin.comparisons.compareValues

private class NotesRepositoryTitleComparator : Comparator<NoteDocument> {
    override fun compare(a: NoteDocument, b: NoteDocument): Int = compareValues(a.title.lowercase(), b.title.lowercase())
}
