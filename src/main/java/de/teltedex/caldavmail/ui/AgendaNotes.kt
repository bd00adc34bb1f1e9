/*
 * Pairs a scope string with the note documents it holds.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument

data class AgendaNotes(
    val scope: String,
    val documents: List<NoteDocument>,
)
