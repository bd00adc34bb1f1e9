package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument

/** Maps a grid index to the content type of the note at that index. */
private class ItemContentTypeLambda(
    private val contentType: (NoteDocument) -> Any?,
    private val items: List<NoteDocument>,
) : (Int) -> Any? {
    /**
     * Reads items[index], so this list must match the grid's items or the types shift onto other
     * notes.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
