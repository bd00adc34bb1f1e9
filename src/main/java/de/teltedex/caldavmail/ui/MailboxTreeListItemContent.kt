/*
 * Draws one mailbox tree row by index, reading it from the shared items list and passing it to
 * MailboxTreeEntry. Selected and marked states come from the row's mailbox, and callbacks are
 * remembered so they keep their identity across recompositions.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxTreeRow

/** Zeichnet den Eintrag des Postfachbaums an der angegebenen Position. */
internal class MailboxTreeListItemContent(
    private val items: List<Any>,
    private val markedIds: Set<String>?,
    private val selectedId: String?,
    private val onMarked: ((String) -> Unit)?,
    private val presentation: MailboxTreePresentation,
    private val onSelect: (Mailbox) -> Unit,
    private val inboxCounts: InboxUnreadCounts?,
    private val useInboxLabel: Boolean
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Each item must be a MailboxTreeRow; any other type throws here.
        val row = items[index] as MailboxTreeRow
        val folder = row.node.mailbox
        // Null when no marking set is given, which also leaves the entry's marked state null.
        val isMarked = markedIds?.contains(folder?.id)
        MailboxTreeEntry(
            entry = row,
            onExpand = remember(presentation, row) { { presentation.toggle(row.node.id) } },
            onSelect = onSelect,
            selected = folder != null && folder.id == selectedId,
            marked = folder?.let { isMarked },
            onMarked = if (folder != null && onMarked != null && (folder.selectable || isMarked == true)) {
                // A non-selectable folder gets this callback only while already marked, so it can
                // be unmarked but not marked.
                remember(onMarked, folder) { { onMarked(folder.id) } }
            } else {
                null
            },
            inboxCounts = inboxCounts,
            useInboxLabel = useInboxLabel
        )
    }
}
