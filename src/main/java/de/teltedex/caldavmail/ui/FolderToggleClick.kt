/*
 * When invoked, asks the tree presentation to toggle the row's node, identified by its node id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MailboxTreeRow

private class FolderToggleClick(
    private val folderTree: MailboxTreePresentation,
    private val entry: MailboxTreeRow,
) : () -> Unit {
    override fun invoke() {
        folderTree.toggle(entry.node.id)
    }
}
