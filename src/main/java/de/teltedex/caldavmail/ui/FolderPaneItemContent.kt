/*
 * Renders one row of the folder pane's lazy list, combining mail drag hover, drop targets,
 * selection and a secondary-click folder menu around a mailbox tree entry. invoke looks up the row
 * by index and records its window bounds in remembered state. It compares those bounds and the
 * pane bounds with the drag position to decide hover, which an effect reports to the tree
 * presentation. Menu commands go into the shared folderCommand state for the caller to handle.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxTreeRow

internal class FolderPaneItemContent(
	private val items: List<MailboxTreeRow>,
	private val mailDrag: MailDragState?,
	private val folderTree: MailboxTreePresentation,
	private val folderBounds: MutableState<Rect?>,
	private val currentFolderId: String,
	private val onMailboxSelected: (Mailbox) -> Unit,
	private val inboxCounts: InboxUnreadCounts,
	private val folderCommand: MutableState<FolderUiCommand?>,
) {

	@Composable
	fun invoke(scope: LazyItemScope, index: Int) {
		val item: MailboxTreeRow = items[index]
		val mailbox: Mailbox? = item.node.mailbox
		val mailboxId: String = item.node.id
		// Keyed by mailboxId, so when this slot shows a different mailbox, the old row's bounds
		// are dropped and hover stays false until the row is positioned again.
		val rowBounds: MutableState<Rect?> = remember(mailboxId) { mutableStateOf<Rect?>(value = null) }
		// True while a dragged mail is over this row inside the folder pane.
		val hoverBranch: Boolean =
			mailDrag?.payload != null &&
				folderBounds.value?.contains(mailDrag.position) == true &&
				rowBounds.value?.contains(mailDrag.position) == true
		// Reruns whenever hover or expansion changes, so the tree hears both true and false.
		LaunchedEffect(hoverBranch, item.expanded) { folderTree.hoverBranch(hoverBranch, item) }
		val contextExpanded: MutableState<Boolean> = remember { mutableStateOf(value = false) }
		Box {
			val modifier: Modifier =
				Modifier
					.onGloballyPositioned { rowBounds.value = it.boundsInWindow() }
					.then(
						if (mailbox != null && mailbox.selectable && mailDrag != null) {
							mailDropTarget(mailbox, mailDrag)
						} else {
							Modifier
						},
					).then(
						if (platformMailWindowsSupported()) {
							Modifier.secondaryClick { contextExpanded.value = true }
						} else {
							Modifier
						},
					)
			MailboxTreeEntry(
				entry = item,
				onExpand = { folderTree.toggle(item.node.id) },
				onSelect = onMailboxSelected,
				selected = mailbox?.id == currentFolderId,
				dropHighlighted = mailbox != null && mailDrag?.hovered?.id == mailbox.id,
				modifier = modifier,
				inboxCounts = inboxCounts,
			)
			FolderContextMenu(
				expanded = contextExpanded.value,
				onDismiss = { contextExpanded.value = false },
				node = item.node,
				onCommand = { command ->
					contextExpanded.value = false
					folderCommand.value = command
				},
			)
		}
	}
}
