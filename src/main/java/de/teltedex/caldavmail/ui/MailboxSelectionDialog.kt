/*
 * Shows a settings dialog for choosing which extra mail folders of an account, besides its primary
 * inbox, are used as calendar mail folders. Folders come first from the offline cache and are
 * replaced by the live server listing once a listing succeeds. A failed listing shows an error and
 * a retry button that restarts the listing. The choice is held as a set of ids, and retained ids
 * the server no longer lists stay visible as unavailable rows so they can still be unmarked. Save
 * hands the chosen ids to onSave.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.OfflineCache
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.additionalCalendarMailFolderIds
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.sameImapFolderPath

import java.util.concurrent.CancellationException

import kotlinx.coroutines.ensureActive

// Appends retained folders the server no longer lists, labelled as unavailable.
fun calendarMailFolderChoices(
    available: List<Mailbox>,
    retainedIds: Set<String>,
    unavailableLabel: String,
): List<Mailbox> {
    // Keys fold INBOX case, so a server folder "Inbox" and a retained id "INBOX" count as the same
    // folder, and no unavailable row is added for it.
    val listed = available.mapTo(HashSet()) { calendarMailFolderKey(it.id) }
    // distinctBy keeps the first of several retained ids with the same key, so "inbox" and "INBOX"
    // yield one extra row.
    val extra = retainedIds
        .distinctBy(::calendarMailFolderKey)
        .filter { calendarMailFolderKey(it) !in listed }
        .map { id ->
            Mailbox(
                id = id,
                displayName = "$id · $unavailableLabel",
                unreadCount = 0,
            )
        }
    // Server-listed folders come first, followed by the unavailable extras.
    return available + extra
}

// INBOX is matched case-insensitively; all other folder ids are compared as-is.
private fun calendarMailFolderKey(id: String): String =
    if (id.equals("INBOX", ignoreCase = true)) "INBOX" else id

@Composable
fun MailboxSelectionDialog(
    account: AccountDraft,
    selectedIds: List<String>,
    reader: AccountMailboxReader,
    offlineCache: OfflineCache,
    onDismiss: () -> Unit,
    onSave: (List<String>) -> Unit,
) {
    val accountKey = accountKey(account)
    val primaryInboxId = account.inboxFolderId()
    // Keyed on the incoming ids and inbox, so a change in either recomputes the starting
    // selection.
    val additionalIds = remember(primaryInboxId, selectedIds) {
        additionalCalendarMailFolderIds(selectedIds, primaryInboxId)
            .toSet()
    }
    // The remember keys mean any change to the account key or to the incoming ids resets the
    // selection and discards toggles that were not saved.
    var selected by remember(accountKey, additionalIds) { mutableStateOf(additionalIds) }
    var search by remember(accountKey) { mutableStateOf("") }
    var cachedFolders by remember(account) { mutableStateOf(emptyList<Mailbox>()) }
    var refreshedFolders by remember(account) { mutableStateOf<List<Mailbox>?>(null) }
    // Incrementing this counter is the only trigger for a retry; it is a key of the listing effect
    // below.
    var refreshAttempt by remember(account) { mutableIntStateOf(0) }
    var loading by remember(account) { mutableStateOf(true) }
    var refreshError by remember(account) { mutableStateOf<String?>(null) }

    LaunchedEffect(account, offlineCache) {
        // A cache read that fails leaves an empty list. Cancellation is rethrown so that leaving
        // the composition still stops the coroutine.
        cachedFolders = try {
            offlineCache.loadMailbox(account)?.mailboxes.orEmpty()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            emptyList()
        }
    }

    LaunchedEffect(account, reader, refreshAttempt) {
        loading = true
        refreshError = null
        try {
            val current = reader.listFolders(account)
            // Checks for cancellation before publishing, so a listing that finishes after the
            // account has changed does not overwrite the new state.
            ensureActive()
            refreshedFolders = current
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // refreshedFolders is not cleared here, so a list from an earlier successful attempt
            // stays on screen under the error.
            refreshError = safeUiError(error)
        } finally {
            loading = false
        }
    }

    // Stays null until a listing succeeds, so the cached folders are shown until then.
    val folders = refreshedFolders ?: cachedFolders
    val visibleFolders = remember(folders, primaryInboxId) {
        folders.filterNot {
            // The primary inbox is hidden because it is always included, as the text above the
            // list states.
            it.id == "morga-local-outbox" || sameImapFolderPath(it.id, primaryInboxId)
        }
    }
    val unavailableLabel = tr("settings.calendar_mail_folder_unavailable")
    // Depends on selected, so unmarking an unavailable folder also removes its row.
    val choices = remember(visibleFolders, selected, unavailableLabel) {
        calendarMailFolderChoices(visibleFolders, selected, unavailableLabel)
    }
    val marked = remember(choices, selected) {
        // Marks each row whose key matches a selected id. For example, a selected "INBOX" marks a
        // row with the id "Inbox".
        val selectedKeys = selected.mapTo(HashSet(), ::calendarMailFolderKey)
        choices.mapNotNullTo(HashSet()) { folder ->
            folder.id.takeIf { calendarMailFolderKey(it) in selectedKeys }
        }
    }

    SettingsPageDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("settings.calendar_mail_folders")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(account.emailAddress)
                MailboxTreeSearch(query = search, onQuery = { search = it })
                Text(tr("settings.calendar_mail_inbox_always"))
                if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                refreshError?.let { error ->
                    Text(error, color = MaterialTheme.colorScheme.error)
                    TextButton(onClick = { refreshAttempt += 1 }) {
                        Text(tr("action.retry"))
                    }
                }
                MailboxTreeList(
                    folders = choices,
                    query = search,
                    revealIds = marked,
                    markedIds = marked,
                    onMarked = { id ->
                        selected = if (id in marked) {
                            // Removes every selected id that sameImapFolderPath treats as this
                            // row's path, not only the exact string.
                            selected.filterNot { sameImapFolderPath(it, id) }.toSet()
                        } else {
                            // Stores the row's own id, which may differ in case from ids already
                            // in the set.
                            selected + id
                        }
                    },
                    onSelect = {},
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 320.dp),
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(selected.toList()) },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) {
                Text(tr("action.save"))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
            ) {
                Text(tr("action.cancel"))
            }
        },
    )
}
