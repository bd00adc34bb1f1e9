package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow

/**
 * Mailbox tree rows to show, plus a callback that toggles a node by its string key.
 */
internal class MailboxTreePresentation(
    val rows: List<MailboxTreeRow>,
    val toggle: (String) -> Unit,
) {
    /** Dragged mail resting on a collapsed folder with subfolders opens it ([expandHoveredFolder]). */
    suspend fun hoverBranch(hovering: Boolean, row: MailboxTreeRow) = expandHoveredFolder(hovering, row, this)
}
