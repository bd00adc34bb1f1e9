/*
 * Binds a page to a callback as a no-argument function that passes the callback the page's id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument

internal class ManagePageAction(
    private val onManage: (String) -> Unit,
    private val page: NoteDocument,
) : () -> Unit {
    override fun invoke() {
        onManage(page.id)
    }
}
