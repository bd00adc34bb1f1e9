/*
 * Shows one button per configurable mailbox role with its overridden IMAP folder path or the
 * automatic label, and opens a folder dialog for the tapped role. The dialog loads the account's
 * folders through the reader and shows a loading or error dialog with retry until the list
 * arrives. Folders held by other roles, and INBOX for any role but INBOX, are kept in the tree but
 * made unselectable. Picking a folder or the automatic option goes through choose, which reports
 * the new override map through onChange and closes the dialog.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.configurableMailboxRoles
import de.teltedex.caldavmail.domain.sameImapFolderPath
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ensureActive

@Composable
fun AccountMailboxMapping(account: () -> AccountDraft, reader: AccountMailboxReader, overrides: Map<MailboxRole, String>, onChange: (Map<MailboxRole, String>) -> Unit) {
    // Null means no dialog is open; otherwise it names the role whose dialog is shown.
    var role by remember { mutableStateOf<MailboxRole?>(null) }
    val automatic = tr("account.imap_folder_automatic")
    Column(Modifier.fillMaxWidth().widthIn(max = 760.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("account.imap_folder_mapping"), fontWeight = FontWeight.Bold)
        configurableMailboxRoles.forEach { item ->
            OutlinedButton({ role = item }, Modifier.fillMaxWidth()) { Text("${mailboxRoleLabel(item)} · ${overrides[item] ?: automatic}") }
        }
    }
    // Returning after the buttons keeps the list visible, and the state and effect below exist
    // only while a dialog is open.
    val activeRole = role ?: return
    val title = mailboxRoleLabel(activeRole)
    // Because error and folders are keyed on this snapshot, a changed draft drops the loaded list
    // and starts a new load.
    val targetAccount = account()
    var error by remember(activeRole, targetAccount) { mutableStateOf<String?>(null) }
    var folders by remember(activeRole, targetAccount) { mutableStateOf<List<Mailbox>?>(null) }
    // Only Retry increments this; it is keyed on the role alone, so opening another role starts
    // again at zero.
    var attempt by remember(activeRole) { mutableIntStateOf(0) }
    LaunchedEffect(reader, targetAccount, activeRole, attempt) {
        // Cancellation is rethrown so a relaunched or closed effect is not shown as an error, and
        // ensureActive stops a cancelled load from writing its result or error.
        error = null
        // The app-local outbox is not a server folder and cannot be mapped.
        try { val listed = reader.listFolders(targetAccount); ensureActive(); folders = listed.filterNot { it.id == "morga-local-outbox" } } catch (cause: CancellationException) { throw cause } catch (cause: Exception) { ensureActive(); error = safeUiError(cause) }
    }
    val loadedFolders = folders
    if (loadedFolders != null) {
        // The active role's own entry is excluded: if DRAFTS maps to "Entwürfe", that folder is
        // disabled for SENT but stays selectable when DRAFTS is reopened.
        val reservedElsewhere = overrides.filterKeys { it != activeRole }.values
        val mappableFolders = loadedFolders.map { folder ->
            folder.copy(selectable = folder.selectable && reservedElsewhere.none { sameImapFolderPath(it, folder.id) } && (activeRole == MailboxRole.INBOX || !folder.id.equals("INBOX", ignoreCase = true)))
        }
        // Matched with sameImapFolderPath rather than plain equality; configured is null when
        // there is no override or no listed folder matches it.
        val currentPath = overrides[activeRole]; val configured = currentPath?.let { path -> mappableFolders.firstOrNull { sameImapFolderPath(it.id, path) } }
        // The stored path and an unavailable message appear when it matches no folder or the match
        // is unselectable, for example because another role now holds it.
        MailboxTreePickerDialog(title, mappableFolders, { role = null }, { folder -> choose(targetAccount, account, onChange, overrides, activeRole, { role = it }, folder.id) }, configured?.id, header = { currentPath?.takeIf { configured?.selectable != true }?.let { Text(it, style = MaterialTheme.typography.labelLarge); Text(tr("settings.calendar_mail_folder_unavailable"), color = MaterialTheme.colorScheme.error) }; TextButton({ choose(targetAccount, account, onChange, overrides, activeRole, { role = it }, null) }) { Text(automatic) } })
    } else AlertDialog({ role = null }, { TextButton({ role = null }) { Text(tr("common.close")) } }, dismissButton = { TextButton({ choose(targetAccount, account, onChange, overrides, activeRole, { role = it }, null) }) { Text(automatic) } }, title = { Text(title) }, text = { Column { overrides[activeRole]?.let { Text(it, style = MaterialTheme.typography.labelLarge) }; error?.let { Text(it, color = MaterialTheme.colorScheme.error); TextButton({ error = null; attempt++ }) { Text(tr("action.retry")) } } ?: Text(tr("common.loading")) } })
}

/**
 * Only these four roles have labels and any other role throws, so configurableMailboxRoles must
 * stay within them.
 */
@Composable private fun mailboxRoleLabel(role: MailboxRole): String = when (role) { MailboxRole.INBOX -> tr("folder.inbox"); MailboxRole.DRAFTS -> tr("folder.drafts"); MailboxRole.SENT -> tr("folder.sent"); MailboxRole.TRASH -> tr("folder.trash"); else -> error("Role cannot be configured") }
/**
 * If the draft changed since the dialog was built, the choice is ignored and the dialog stays
 * open; a null path removes the override, any other path replaces it.
 */
private fun choose(targetAccount: AccountDraft, account: () -> AccountDraft, onChange: (Map<MailboxRole, String>) -> Unit, overrides: Map<MailboxRole, String>, activeRole: MailboxRole, setRole: (MailboxRole?) -> Unit, path: String?) { if (targetAccount != account()) return; onChange(if (path == null) overrides - activeRole else overrides + (activeRole to path)); setRole(null) }
