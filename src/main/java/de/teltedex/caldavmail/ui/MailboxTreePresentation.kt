package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow
import kotlinx.coroutines.delay

/**
 * Mailbox tree rows to show, plus a callback that toggles a node by its string key.
 */
internal class MailboxTreePresentation(
    val rows: List<MailboxTreeRow>,
    val toggle: (String) -> Unit,
) {
    /**
     * A collapsed folder with subfolders opens when dragged mail rests on it for a moment, so a
     * subfolder can take the drop; leaving the row earlier cancels this (the caller's effect ends).
     */
    suspend fun hoverBranch(hovering: Boolean, row: MailboxTreeRow) {
        if (!hovering || row.expanded || row.node.children.isEmpty()) return
        delay(700)
        toggle(row.node.id)
    }
}
