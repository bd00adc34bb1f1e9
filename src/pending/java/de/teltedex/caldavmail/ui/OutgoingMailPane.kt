/*
 * Shows one outgoing mail from an account's outbox and offers only the queue actions its current
 * state allows: edit, send, retry the sent copy, retry after review, restore a missing draft and
 * remove. The item is looked up again by draft id whenever the outbox emits a change, so each
 * action only writes to the outbox and the refreshed view comes from that reload. Every action
 * runs through the local perform helper, which disables the buttons while it runs and maps
 * failures to one error key. Sending first marks the item as sending, passes its draft and
 * idempotency key to the sender, then records the result kind back in the outbox.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.OutgoingMail
import de.teltedex.caldavmail.domain.OutgoingMailState
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

// ──────────────────────────────────────────────────────────────────────────
// Detail view of one outgoing mail together with its queue actions.
// ──────────────────────────────────────────────────────────────────────────
@Composable
fun OutgoingMailPane(
    account: AccountDraft,
    sender: AccountMessageSender,
    id: String,
    onEdit: (MailDraft) -> Unit,
    modifier: Modifier = Modifier,
    outbox: MailOutbox = defaultMailOutbox(),
) {
    // Reload the item whenever the outbox reports a change.
    val revision by outbox.changes.collectAsState()
    // Null both before the first lookup finishes and when no item with this id exists. All pane
    // state is keyed on id, so switching to another mail starts clean.
    var item by remember(id) { mutableStateOf<OutgoingMail?>(null) }
    var error by remember(id) { mutableStateOf<String?>(null) }
    // True while an action runs; the buttons read it, and perform resets it in finally even when
    // the action throws.
    var busy by remember(id) { mutableStateOf(false) }
    // These three flags only open confirmation dialogs; the outbox call happens from each dialog's
    // confirm button.
    var confirmReviewRetry by remember(id) { mutableStateOf(false) }
    var confirmRemove by remember(id) { mutableStateOf(false) }
    var confirmDraftRecovery by remember(id) { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    // Sets busy before launching, so the next recomposition already shows the buttons disabled.
    // The error is cleared only after a successful action, and it holds a translation key that is
    // passed through tr when shown.
    fun perform(action: suspend () -> Unit) {
        busy = true
        scope.launch {
            try { action(); error = null }
            // Cancellation is passed on; any other failure shows a generic storage error.
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { error = "outbox.storage_error" }
            finally { busy = false }
        }
    }
    // Because the outbox's change value is a key, this reloads after every outbox change,
    // including those made by this pane's own actions. The first item in the account's list whose
    // draft id matches is taken.
    LaunchedEffect(outbox, id, revision, accountKey(account)) {
        item = outbox.list(accountKey(account)).firstOrNull { it.draft.id == id }
    }
    Column(modifier
        .fillMaxSize().padding(20.dp).verticalScroll(androidx.compose.foundation.rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val current = item
        // Also shown once the mail has been removed, because the reload then finds no match.
        if (current == null) { Text(tr("outbox.empty")) }
        else {
            Text(current.draft.subject.ifBlank { tr("outbox.no_subject") }, style = MaterialTheme.typography.titleLarge)
            Text(current.draft.to)
            // The status key comes from the lowercased state name; for example, REVIEW gives
            // "outbox.status.review". An invalid draft that was never prepared gets its own key
            // instead.
            Text(tr(if (current.state == OutgoingMailState.INVALID && !current.prepared) "outbox.invalid_draft"
                 else "outbox.status.${current.state.name.lowercase()}"))
            // Shown only for a sent mail whose copy cannot be stored.
            if (current.state == OutgoingMailState.SENT && !current.canStoreSentCopy)
                Text(tr("outbox.sent_copy_unavailable"), style = MaterialTheme.typography.bodySmall)
            error?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only queued items, or invalid items that were never prepared, can be edited or
                // sent.
                val editable = current.state == OutgoingMailState.QUEUED ||
                    (current.state == OutgoingMailState.INVALID && !current.prepared)
                // Mails from the calendar mailbox get no edit button.
                if (editable && current.draft.remoteMailboxId != "@calendar")
                    // If takeOwnerEditableForEdit returns null, onEdit is not called and only the
                    // busy cycle runs.
                    OutlinedButton(onClick = { perform { outbox.takeOwnerEditableForEdit(accountKey(account), id)?.let(onEdit) } }, enabled = !busy) { Text(tr("outbox.edit")) }
                if (editable && current.state == OutgoingMailState.QUEUED)
                    Button(onClick = { perform {
                        // If markSending returns null, nothing is sent. Otherwise the returned
                        // operation supplies the draft and idempotency key and is passed back as
                        // the queue reference. Terminal failures and conflicts both mark the item
                        // failed, while transient and authentication results put it back for a
                        // later retry.
                        outbox.markSending(accountKey(account), id)?.let { op ->
                            val result = sender.sendMessage(outboundRequest(op.draft, op.idempotencyKey))
                            when (result) {
                                is RemoteSendResult.Accepted -> outbox.markSent(accountKey(account), id, result.externalMessageId, result.mayStoreSentCopy)
                                is RemoteSendResult.TerminalFailure -> outbox.markFailed(accountKey(account), id, result.safeDetail, queueReference = op)
                                is RemoteSendResult.Conflict -> outbox.markFailed(accountKey(account), id, result.safeDetail, queueReference = op)
                                is RemoteSendResult.ReviewRequired -> outbox.markReview(accountKey(account), id, result.safeDetail, queueReference = op)
                                is RemoteSendResult.Transient, is RemoteSendResult.AuthenticationRequired ->
                                    outbox.resetSendingForRetry(accountKey(account), id, op)
                            }
                        }
                    } }, enabled = !busy) { Text(tr("outbox.send")) }
                // Depends only on canStoreSentCopy, not on the state.
                if (current.canStoreSentCopy)
                    Button(onClick = { perform {
                        outbox.retrySentCopy(accountKey(account), id)
                    } }, enabled = !busy) { Text(tr("outbox.retry_copy")) }
                if (current.state == OutgoingMailState.REVIEW) {
                    OutlinedButton(onClick = { confirmReviewRetry = true }, enabled = !busy) { Text(tr("outbox.retry")) }
                }
                if (current.state == OutgoingMailState.DRAFT_MISSING) {
                    OutlinedButton(onClick = { confirmDraftRecovery = true }, enabled = !busy) {
                        Text(tr("outbox.restore_draft"))
                    }
                }
                // Removal is blocked while busy and also while the item is in SENDING.
                OutlinedButton(onClick = { confirmRemove = true }, enabled = !busy && current.state != OutgoingMailState.SENDING) { Text(tr("outbox.remove")) }
            }
            androidx.compose.material3.HorizontalDivider()
            Text(current.draft.body)
        }
    }
    // Offers two retries: a plain requeue from the confirm button, or a variant that adopts
    // recipient edits.
    if (confirmReviewRetry) AlertDialog(onDismissRequest = { confirmReviewRetry = false }, confirmButton = {
        TextButton(onClick = { confirmReviewRetry = false; perform { outbox.markQueuedForRetry(accountKey(account), id) } }) { Text(tr("outbox.retry")) }
    }, dismissButton = { TextButton(onClick = { confirmReviewRetry = false }) { Text(tr("common.cancel")) } }, title = { Text(tr("outbox.retry_confirm_title")) }, text = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("outbox.review_warning"))
            // Reads item when the dialog is drawn; the second option appears only if the draft has
            // non-blank encoded MIME.
            item?.draft?.encodedMime?.takeIf(String::isNotBlank)?.let {
                TextButton(onClick = { confirmReviewRetry = false; perform { outbox.adoptRecipientEditsForRetry(accountKey(account), id) } }) { Text(tr("outbox.retry_as_sent")) }
            }
        }
    })
    if (confirmRemove) AlertDialog(onDismissRequest = { confirmRemove = false }, confirmButton = {
        TextButton(onClick = { confirmRemove = false; perform { outbox.remove(accountKey(account), id) } }) { Text(tr("outbox.remove")) }
    }, dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(tr("common.cancel")) } }, title = { Text(tr("outbox.remove_confirm_title")) }, text = { Text(tr("outbox.remove_local_warning")) })
    // A recovered draft is passed to onEdit; a null result opens nothing.
    if (confirmDraftRecovery) AlertDialog(onDismissRequest = { confirmDraftRecovery = false }, confirmButton = {
        TextButton(onClick = { confirmDraftRecovery = false; perform {
            outbox.recoverMissingDraft(accountKey(account), id)?.let(onEdit)
        } }) { Text(tr("outbox.restore_draft")) }
    }, dismissButton = { TextButton(onClick = { confirmDraftRecovery = false }) { Text(tr("common.cancel")) } },
        title = { Text(tr("outbox.restore_draft_title")) }, text = { Text(tr("outbox.restore_draft_warning")) })
}
