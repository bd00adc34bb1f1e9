/*
 * Shows a dialog that runs a server-side mail search over one account and lists the matching
 * messages, which can be opened. All dialog state lives in remembered values. The local run
 * function fills that state from a coroutine, calling reader.searchAccount with an optional
 * cursor. A null cursor starts over, and a saved cursor appends the next page. Editing the query
 * clears results and the cursor, so a page from an old query is never appended to a new one. The
 * results list draws each hit and reports taps through onOpen.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailSearchCursor
import de.teltedex.caldavmail.domain.AccountMailSearchHit
import de.teltedex.caldavmail.domain.mailboxPathLabel
import de.teltedex.caldavmail.domain.AccountMailboxReader

import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

@Composable
fun AccountMailSearchDialog(
    account: AccountDraft,
    initialQuery: String,
    reader: AccountMailboxReader,
    onDismiss: () -> Unit,
    onOpen: (AccountMailSearchHit) -> Unit,
) {
    val query = remember { mutableStateOf(initialQuery) }
    val searched = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val hits = remember { mutableStateOf<List<AccountMailSearchHit>>(emptyList()) }
    val failures = remember { mutableStateOf<List<String>>(emptyList()) }
    val next = remember { mutableStateOf<AccountMailSearchCursor?>(null) }
    // Bound to the composition, so a search still running when the dialog leaves is cancelled.
    val scope = rememberCoroutineScope()
    // Starts a new server search, or continues from the last cursor when more is true.
    fun run(more: Boolean) {
        // Blocks overlapping requests, including the Next button path. A blank query never reaches
        // the reader, even though the search button is also disabled for it.
        if (busy.value || query.value.isBlank()) return
        busy.value = true
        failed.value = false
        // The cursor is read before the reset on the next line, which would otherwise null it for
        // a fresh search.
        val cursor = if (more) next.value else null
        if (!more) { hits.value = emptyList(); failures.value = emptyList(); next.value = null }
        scope.launch {
            try {
                val result = reader.searchAccount(account, query.value.trim(), cursor)
                // Appends the page and drops repeated keys, keeping the first occurrence. For
                // example, [a, b] plus [b, c] gives [a, b, c]. This matters because the LazyColumn
                // below uses key as its item key, and Compose rejects duplicate keys.
                hits.value = (hits.value + result.hits).distinctBy { it.key }
                failures.value = (failures.value + result.failedFolders).distinct()
                // A null next hides the Next button, which ends paging.
                next.value = result.next
                // Set only on success, so the no-matches text cannot appear after a failed first
                // search.
                searched.value = true
            } catch (cause: CancellationException) {
                // Rethrown so cancellation stops the coroutine instead of being shown as a search
                // failure.
                throw cause
            } catch (_: Exception) {
                // Hits and cursor from earlier pages are kept, so Next can be retried with the
                // same cursor.
                failed.value = true
            } finally {
                // Runs on every outcome, so the field and buttons are re-enabled even after an
                // error.
                busy.value = false
            }
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("common.close_button")) } },
        title = { Text(tr("mail.search_title")) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(account.emailAddress, style = MaterialTheme.typography.labelMedium)
                OutlinedTextField(
                    value = query.value,
                    onValueChange = {
                        query.value = it.take(1024)
                        searched.value = false
                        next.value = null
                        hits.value = emptyList()
                        failures.value = emptyList()
                        failed.value = false
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                    label = { Text(tr("mail.search_query_label")) },
                    singleLine = true,
                )
                Text(tr("mail.search_server_hint"), style = MaterialTheme.typography.bodySmall)
                Button(onClick = { run(false) }, enabled = !busy.value && query.value.isNotBlank()) {
                    Text(tr("mail.search_button"))
                }
                if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                if (failed.value) Text(tr("mail.search_failed"), color = MaterialTheme.colorScheme.error)
                // Lists folders the server reported as failed, collected across all pages without
                // repeats.
                if (failures.value.isNotEmpty()) Text(tr("mail.search_partial", "folders" to failures.value.joinToString()), color = MaterialTheme.colorScheme.error)
                // Shown only after a completed search that found nothing, not while one is
                // running.
                if (searched.value && !busy.value && hits.value.isEmpty()) {
                    Text(tr("mail.table_no_matches"))
                }
                if (hits.value.isNotEmpty()) {
                    // A non-filling weight lets the list take only the space left in the column,
                    // which is capped at 520 dp.
                    AccountMailSearchResults(hits.value, onOpen, modifier = Modifier.weight(1f, fill = false))
                }
                if (next.value != null) {
                    TextButton(onClick = { run(true) }, enabled = !busy.value) { Text(tr("common.next")) }
                }
            }
        },
    )
}
@Composable
fun AccountMailSearchResults(
    hits: List<AccountMailSearchHit>,
    onOpen: (AccountMailSearchHit) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.fillMaxWidth().heightIn(max = 360.dp)) {
        items(hits, key = { it.key }) { hit ->
            ListItem(
                headlineContent = { Text(hit.message.subject, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                supportingContent = { Text(tr("mail.unified_message_subtitle", "from" to hit.message.senderName.ifBlank { hit.message.senderAddress }, "folder" to mailboxPathLabel(hit.mailbox)), maxLines = 1, overflow = TextOverflow.Ellipsis) },
                modifier = Modifier.fillMaxWidth().clickable { onOpen(hit) },
            )
            HorizontalDivider()
        }
    }
}
