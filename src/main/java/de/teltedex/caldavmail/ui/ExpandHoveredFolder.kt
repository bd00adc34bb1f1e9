package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow
import kotlinx.coroutines.delay

// Opens a collapsed folder with children once the hover has lasted a moment.
internal suspend fun expandHoveredFolder(hoverBranch: Boolean, entry: MailboxTreeRow, folderTree: MailboxTreePresentation) {
    // Only a hovered branch that is collapsed and has children is worth opening.
    if (!hoverBranch || entry.expanded || entry.node.children.isEmpty()) return
    // If the hover ends first, cancelling the caller's coroutine stops the expansion here.
    delay(650)
    folderTree.toggle(entry.node.id)
}
