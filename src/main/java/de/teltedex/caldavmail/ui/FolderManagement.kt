/*
 * Shows a per-folder context menu and a dialog that turns a chosen folder action into a
 * MailFolderRequest, which it runs through defaultFolderManager. The menu hands a FolderUiCommand
 * to onCommand. The caller passes that command back into FolderManagementDialog, which works out
 * the delimiter, source id and leaf name. It then shows a tree picker for moves, or an AlertDialog
 * for create, rename, delete and empty. Each submit runs in a coroutine tied to the composition
 * and is guarded by a busy flag; success reports the request and closes the dialog, while failure
 * shows the error text.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.MailFolderRequest
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxTreeNode
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultFolderManager
import de.teltedex.caldavmail.domain.mailFolderChildPath
import de.teltedex.caldavmail.domain.mailboxPathLabel
import de.teltedex.caldavmail.domain.mailboxTree
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

// Virtual tree nodes have no mailbox; they get a synthetic, non-selectable folder using a child's delimiter.
private fun MailboxTreeNode.asFolder(): Mailbox {
    // Without a mailbox, the recursion follows first children until it reaches a node that has
    // one, so a mailbox-less node must have at least one child or first() throws.
    val sample = mailbox ?: children.first().asFolder()
    return mailbox ?: Mailbox(id, label, 0, hierarchyDelimiter = sample.hierarchyDelimiter, selectable = false)
}

/**
 * Builds a dropdown menu for one tree node, enabling each action only where the node supports it,
 * and reports the choice through onCommand.
 */
@Composable
internal fun FolderContextMenu(expanded: Boolean, onDismiss: () -> Unit, node: MailboxTreeNode, onCommand: (FolderUiCommand) -> Unit) {
    val folder = node.asFolder()
    // Returns before DropdownMenu is composed, so a folder with this id never gets a menu,
    // whatever expanded is.
    if (folder.id == "morga-local-outbox") return
    // Rename, move and delete need a real mailbox that is not the inbox, compared without case, so
    // "Inbox" is locked as well.
    val mutable = node.mailbox != null && !folder.id.equals("INBOX", ignoreCase = true)
    DropdownMenu(expanded, onDismiss) {
        DropdownMenuItem(text = { Text(mailboxPathLabel(folder)) }, onClick = {}, enabled = false)
        HorizontalDivider()
        // A child path needs a delimiter to join names, so the item is disabled when the delimiter
        // is empty.
        DropdownMenuItem(text = { Text(tr("folder.new_child")) }, enabled = folder.hierarchyDelimiter.isNotEmpty(), onClick = { onCommand(FolderUiCommand(MailFolderAction.CREATE, folder)) })
        DropdownMenuItem(text = { Text(tr("folder.rename")) }, enabled = mutable, onClick = { onCommand(FolderUiCommand(MailFolderAction.RENAME, folder)) })
        DropdownMenuItem(text = { Text(tr("folder.move")) }, enabled = mutable && folder.hierarchyDelimiter.isNotEmpty(), onClick = { onCommand(FolderUiCommand(MailFolderAction.MOVE, folder)) })
        HorizontalDivider()
        // Only a real, selectable mailbox can be emptied; synthetic folders have a null mailbox
        // and stay disabled.
        DropdownMenuItem(text = { Text(tr("folder.empty")) }, enabled = node.mailbox?.selectable == true, onClick = { onCommand(FolderUiCommand(MailFolderAction.EMPTY, folder)) })
        DropdownMenuItem(text = { Text(tr("folder.delete")) }, enabled = mutable, onClick = { onCommand(FolderUiCommand(MailFolderAction.DELETE, folder)) })
    }
}

/**
 * Composes nothing while command or account is null; a null command.folder means creating at the
 * account root.
 */
@Composable
internal fun FolderManagementDialog(account: AccountDraft?, folders: List<Mailbox>, command: FolderUiCommand?, onDismiss: () -> Unit, onChanged: (MailFolderRequest) -> Unit, onMailboxMutationSync: (String) -> Unit) {
    if (command == null || account == null) return
    val folder = command.folder
    // Fallback order: the folder's own delimiter, then the INBOX-role folder's, then the first
    // folder's, then empty.
    val delimiter = folder?.hierarchyDelimiter ?: folders.firstOrNull { it.role == MailboxRole.INBOX }?.hierarchyDelimiter ?: folders.firstOrNull()?.hierarchyDelimiter.orEmpty()
    val source = folder?.id.orEmpty()
    // With "/" as delimiter, "Work/Projects" gives leaf "Projects"; with no delimiter the whole id
    // is the leaf.
    val leaf = if (delimiter.isEmpty()) source else source.substringAfterLast(delimiter)
    val key = account.accountKey()
    // Keyed on command and account, so a new command or account resets the field; only rename
    // starts filled with the leaf.
    val name = remember(command, key) { mutableStateOf(if (command.action == MailFolderAction.RENAME) leaf else "") }
    val busy = remember(command) { mutableStateOf(false) }
    val error = remember(command) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The coroutine in submit reads these holders, so it sees the current account key and
    // callbacks even after recomposition.
    val latestAccountKey = rememberUpdatedState(key)
    val latestOnChanged = rememberUpdatedState(onChanged)
    val latestOnMailboxMutationSync = rememberUpdatedState(onMailboxMutationSync)
    val title = tr(
        when (command.action) {
            MailFolderAction.CREATE -> if (folder == null) "folder.new_root" else "folder.new_child"
            MailFolderAction.RENAME -> "folder.rename"
            MailFolderAction.MOVE -> "folder.move"
            MailFolderAction.DELETE -> "folder.delete"
            MailFolderAction.EMPTY -> "folder.empty"
        },
    )
    // target is the new full path for create, rename and move, and empty for delete and empty; the
    // busy check stops a second tap from sending a second request.
    fun submit(target: String = "") {
        if (busy.value) return
        val request = MailFolderRequest(
            accountKey = account.accountKey(),
            action = command.action,
            sourceId = source,
            targetId = target,
            delimiter = delimiter,
        )
        busy.value = true
        error.value = null
        scope.launch {
            try {
                defaultFolderManager().execute(account, request)
                // Ignore results that arrive after the dialog switched to another account
                if (latestAccountKey.value == request.accountKey) {
                    latestOnChanged.value(request)
                    onDismiss()
                }
            } catch (cause: CancellationException) {
                // Cancellation from the composition scope is rethrown so that closing the dialog
                // is not reported as a failure.
                throw cause
            } catch (cause: Exception) {
                // A non-null error also keeps a move from reopening the picker, so the message
                // shows in the AlertDialog.
                error.value = cause.safeUiError()
                if (request.action == MailFolderAction.EMPTY) {
                    // Only a failed EMPTY triggers a mailbox sync for the account; other failures
                    // only show the error.
                    latestOnMailboxMutationSync.value(request.accountKey)
                }
            } finally {
                // Clears busy on success, failure and cancellation alike.
                busy.value = false
            }
        }
    }
    // Flattens the tree depth-first, parents before children, and forces selectable so synthetic
    // parent folders can be chosen as move targets.
    fun allNodes(nodes: List<MailboxTreeNode>): List<Mailbox> = nodes.flatMap { node -> listOf(node.asFolder().copy(selectable = true)) + allNodes(node.children) }
    // The picker shows only while idle and error-free; once a move is submitted or fails, the
    // AlertDialog below takes over to show progress or the error, with no confirm button.
    if (command.action == MailFolderAction.MOVE && !busy.value && error.value == null) {
        // Filters out the folder itself, its descendants and the outbox id; with "/" as delimiter,
        // source "A" excludes "A/B" but not "AB".
        MailboxTreePickerDialog(
            title = title,
            folders = allNodes(mailboxTree(folders)).filter { it.id != source && (delimiter.isEmpty() || !it.id.startsWith("$source$delimiter")) && it.id != "morga-local-outbox" },
            onDismiss = onDismiss,
            onSelect = { parent ->
                try {
                    // Places the leaf under the chosen parent; a rejected path from
                    // mailFolderChildPath becomes the shown error instead of crashing.
                    submit(mailFolderChildPath(parent.id, leaf, delimiter))
                } catch (cause: IllegalArgumentException) {
                    error.value = cause.message
                }
            },
            header = {
                Text(tr("folder.move_description", "folder" to (folder?.let(::mailboxPathLabel).orEmpty())))
                TextButton(onClick = { submit(leaf) }, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)) { Text(tr("folder.account_root")) }
            },
        )
        // Stops here so the AlertDialog is not composed on top of the picker.
        return
    }
    // Create and rename also need a non-blank name; delete and empty only need the dialog to be
    // idle.
    val canSubmit = !busy.value && (command.action !in listOf(MailFolderAction.CREATE, MailFolderAction.RENAME) || name.value.isNotBlank())
    // Outside taps and back presses are ignored while a request is running.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                Text(folder?.let(::mailboxPathLabel) ?: tr("folder.account_root"))
                when (command.action) {
                    MailFolderAction.CREATE, MailFolderAction.RENAME -> OutlinedTextField(name.value, { name.value = it }, enabled = !busy.value, modifier = Modifier.fillMaxWidth(), singleLine = true, label = {})
                    MailFolderAction.DELETE -> Text(tr("folder.delete_confirmation"))
                    MailFolderAction.EMPTY -> Text(tr("folder.empty_confirmation"))
                    // MOVE only reaches this dialog while busy or after an error, so no input is
                    // shown.
                    MailFolderAction.MOVE -> Unit
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            if (command.action != MailFolderAction.MOVE) TextButton(
                enabled = canSubmit,
                colors = ButtonDefaults.textButtonColors(contentColor = if (command.action == MailFolderAction.DELETE || command.action == MailFolderAction.EMPTY) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface),
                onClick = {
                try {
                    // For create the parent is the source itself, which is empty at the root.
                    // Otherwise it is the source's parent: "A/B" gives "A", and a top-level "B"
                    // gives "".
                    val parent = when (command.action) {
                        MailFolderAction.CREATE -> source
                        else -> if (delimiter.isNotEmpty() && source.contains(delimiter)) source.substringBeforeLast(delimiter) else ""
                    }
                    // Rename builds parent plus the new name, so the folder keeps its place;
                    // delete and empty send an empty target.
                    submit(
                        if (command.action == MailFolderAction.CREATE || command.action == MailFolderAction.RENAME) {
                            mailFolderChildPath(parent, name.value, delimiter)
                        } else {
                            ""
                        },
                    )
                } catch (cause: IllegalArgumentException) {
                    // Shows a name rejected by mailFolderChildPath in the dialog and leaves busy
                    // false, so the user can edit and retry.
                    error.value = cause.message
                }
            }) {
                Text(
                    when (command.action) {
                        MailFolderAction.DELETE -> tr("folder.delete")
                        MailFolderAction.EMPTY -> tr("folder.empty")
                        else -> tr("common.save")
                    },
                )
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !busy.value, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)) { Text(tr("common.cancel")) } },
    )
}
