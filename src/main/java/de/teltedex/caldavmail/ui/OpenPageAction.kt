/*
 * Binds a page to an open callback as a no-argument function that reports the page's id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument

internal class OpenPageAction(
    private val onOpen: (String) -> Unit,
    private val page: NoteDocument,
) : () -> Unit {
    override fun invoke() {
        onOpen(page.id)
    }
}
