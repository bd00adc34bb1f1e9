package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.additionalCalendarMailFolderIds
import de.teltedex.caldavmail.domain.defaultMailboxReader
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.inboxFolderId
import de.teltedex.caldavmail.domain.supportsMail
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The folders of each mail account in which the calendar mail monitor looks for invitation
 * answers besides the inbox (`MailPreferences.calendarMailFolders`), chosen in
 * [MailboxSelectionDialog].
 */
@Composable
internal fun CalendarMailFolderSettings(preferences: PreferencesStore, accounts: List<AccountDraft>) {
    val scope = rememberCoroutineScope()
    val reader = remember { defaultMailboxReader() }
    val cache = remember { defaultOfflineCache() }
    var saved by remember { mutableStateOf<Map<String, List<String>>?>(null) }
    var choosing by remember { mutableStateOf<AccountDraft?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(preferences) {
        saved = try {
            preferences.load().calendarMailFolders
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = cause.safeUiError()
            null
        }
    }
    val mailAccounts = accounts.filter { it.supportsMail() }
    if (mailAccounts.isEmpty()) return
    val inbox = tr("folder.inbox")
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(tr("settings.calendar_mail_folders"), style = MaterialTheme.typography.titleMedium)
        mailAccounts.forEach { account ->
            val folders = additionalCalendarMailFolderIds(saved?.get(accountKey(account)).orEmpty(), account.inboxFolderId())
            TextButton(enabled = saved != null, onClick = { choosing = account }) {
                Text(accountKey(account) + " · " + (listOf(inbox) + folders).joinToString())
            }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    choosing?.let { account ->
        MailboxSelectionDialog(
            account = account,
            selectedIds = saved?.get(accountKey(account)).orEmpty(),
            reader = reader,
            offlineCache = cache,
            onDismiss = { choosing = null },
            onSave = { ids ->
                choosing = null
                scope.launch {
                    try {
                        val current = preferences.load()
                        val next = current.calendarMailFolders + (accountKey(account) to ids)
                        preferences.save(current.copy(calendarMailFolders = next))
                        saved = next
                        error = null
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Exception) {
                        error = cause.safeUiError()
                    }
                }
            },
        )
    }
}
