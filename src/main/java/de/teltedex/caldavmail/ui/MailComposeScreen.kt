/*
 * The compose window keeps each field of a mail draft in its own remembered Compose state and
 * passes those states to suspend helpers that run outside composition. currentDraft rebuilds a
 * MailDraft from the states, so closing, sending and attaching all read the same field values.
 * captureBody first pulls the live editor body through a snapshot reader, so a rebuilt draft
 * carries the latest text. Sending and attaching run in the screen's coroutine scope and both
 * receive the one Mutex, draftActions. Address completion follows the recipient field being typed
 * into and shows contact matches after a short pause.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.defaultContactSuggestionGateway
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.defaultMessageSender
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * The compose window: sender, recipients, subject and body of [initialDraft]. Sending queues the
 * draft in the outbox and sends it in the background ([sendComposedMail]); closing keeps the
 * edited state as a draft in the outbox and in the account's Drafts folder.
 */
@Composable
internal fun MailComposeScreen(
    account: AccountDraft,
    initialDraft: MailDraft,
    onClose: () -> Unit,
    onSent: (String) -> Unit,
    onConfirmCancellation: (suspend (MailDraft, AccountDraft) -> Unit)? = null,
) {
    // Coroutines started here belong to the composition and are cancelled when the window leaves
    // it.
    val scope = rememberCoroutineScope()
    val outbox = remember { defaultMailOutbox() }
    val sender = remember { defaultMessageSender() }
    // The strings object is read here because the launched helpers run outside composition, where
    // composition locals cannot be read.
    val i18n = LocalMorgaI18n.current
    // Remembered so that sendComposedMail and attachCalendarFile get the same lock instance on
    // every recomposition.
    val draftActions = remember { Mutex() }
    // remember has no keys, so these states are seeded from initialDraft on first composition
    // only; a later initialDraft does not reset typed text.
    val to = remember { mutableStateOf(TextFieldValue(initialDraft.to)) }
    val cc = remember { mutableStateOf(TextFieldValue(initialDraft.cc)) }
    val bcc = remember { mutableStateOf(TextFieldValue(initialDraft.bcc)) }
    val subject = remember { mutableStateOf(TextFieldValue(initialDraft.subject)) }
    val body = remember { mutableStateOf(MailEditorBody(initialDraft.body, initialDraft.bodyHtml)) }
    // bodyEdited changes only through the body, from the editor or captureBody, while edited
    // changes with any field; close decides on edited alone.
    val bodyEdited = remember { mutableStateOf(false) }
    val edited = remember { mutableStateOf(false) }
    // Stays null until a helper fills it; once set, currentDraft builds on it instead of
    // initialDraft.
    val confirmedDraft = remember { mutableStateOf<MailDraft?>(null) }
    val attachmentMime = remember { mutableStateOf(initialDraft.encodedMime) }
    val senderAccount = remember { mutableStateOf(account) }
    val fromAlias = remember { mutableStateOf(initialDraft.fromAlias) }
    val error = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // The same snapshot goes to the editor and to both helpers, which read the live body through
    // it via captureBody.
    val bodySnapshot = remember { MailEditorSnapshot() }
    val addedAttachments = remember { mutableStateOf(emptyList<String>()) }
    val pickingAttachment = remember { mutableStateOf(false) }
    // close does not call captureBody, so it stores the body as last reported by the editor's
    // onChange; an unedited draft is not stored at all.
    val close = {
        if (edited.value) {
            outbox.storeDraftInBackground(
                senderAccount.value, currentDraft(initialDraft, confirmedDraft, attachmentMime, senderAccount, to, cc, bcc, subject, body, fromAlias),
            )
        }
        onClose()
    }
    // Address completion: the recipient under the caret (two characters or more) is looked up in
    // the address books after a short pause; a chosen contact replaces it.
    val contacts = remember { defaultContactSuggestionGateway() }
    val permissionResolved = remember { mutableStateOf(false) }
    // Keyed on the gateway, so the permission request runs once; until it marks
    // permissionResolved, no search starts.
    LaunchedEffect(contacts) { requestContactSuggestionPermission(contacts, permissionResolved) }
    // Holds the state object of the recipient field typed into last; it is matched by identity
    // further down and is null for the subject or after a pick.
    val recipientField = remember { mutableStateOf<MutableState<TextFieldValue>?>(null) }
    // Recomputed on each recomposition from whatever the active field holds now.
    val token = recipientField.value?.value?.let(::recipientToken)
    val offers = remember { mutableStateOf(emptyList<ContactSuggestion>()) }
    // A change of query restarts this effect and cancels the old one, even during the delay. If
    // "an" becomes "ann" within 100 ms, only "ann" is searched.
    LaunchedEffect(token?.query, permissionResolved.value) {
        // Cleared first, so old suggestions vanish as soon as the query changes or becomes null.
        offers.value = emptyList()
        val query = token?.query?.takeIf { permissionResolved.value } ?: return@LaunchedEffect
        delay(160)
        offers.value = try {
            contacts.search(query)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            emptyList()
        }
    }
    // The window title is the subject, or the localized compose label while the subject is blank.
    PlatformMailWindow(subject.value.text.ifBlank { tr("mail.address_compose") }, onClose = close) {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(accountKey(account), style = MaterialTheme.typography.labelMedium)
                // All four fields share one handler; for the subject, takeIf sets recipientField
                // to null, which hides suggestions.
                listOf(
                    "compose.to" to to,
                    "compose.cc" to cc,
                    "compose.bcc" to bcc,
                    "mail.subject" to subject,
                ).forEach { (label, field) ->
                    OutlinedTextField(
                        value = field.value,
                        onValueChange = { field.value = it; edited.value = true; recipientField.value = field.takeIf { label != "mail.subject" } },
                        label = { Text(tr(label)) },
                        singleLine = true,
                        enabled = !sending.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Suggestions appear only under the field whose state object is
                    // recipientField.
                    if (recipientField.value === field && token != null) offers.value.forEach { contact ->
                        val address = if (contact.displayName.isBlank()) contact.emailAddress else "\"${contact.displayName.replace("\"", "")}\" <${contact.emailAddress}>"
                        // The token replaces its own span in the field's text; clearing
                        // recipientField hides the list.
                        TextButton(onClick = { field.value = token.replace(field.value, address); recipientField.value = null }) { Text(address) }
                    }
                }
                // When the initial body is blank, the editor is told to start before any prefill.
                MailTextEditor(
                    body = body.value,
                    placeholder = "",
                    enabled = !sending.value,
                    onChange = {
                        body.value = it
                        bodyEdited.value = true
                        edited.value = true
                    },
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    startBeforePrefill = initialDraft.body.isBlank(),
                    fitToContainer = true,
                    snapshot = bodySnapshot,
                )
                // Lists the names collected in addedAttachments, which only attachCalendarFile can
                // extend.
                if (addedAttachments.value.isNotEmpty()) {
                    Text(addedAttachments.value.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                }
                if (sending.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Send needs a non-blank To line. sending is set before the launch, so the
                    // next recomposition disables this button and the fields; sendComposedMail
                    // receives error and sending to update them.
                    Button(
                        enabled = !sending.value && to.value.text.isNotBlank(),
                        onClick = {
                            sending.value = true
                            error.value = ""
                            scope.launch {
                                sendComposedMail(
                                    draftActions, outbox, account, sender, onSent, i18n, onConfirmCancellation, bodySnapshot, body,
                                    bodyEdited, edited, initialDraft, confirmedDraft, attachmentMime,
                                    senderAccount, to, cc, bcc, subject, fromAlias, error, sending,
                                )
                            }
                        },
                    ) { Text(tr("mail.send")) }
                    // pickingAttachment is set before the launch so a second pick cannot start
                    // while one is open; attachCalendarFile receives the state.
                    MailComposeAttachmentButton(enabled = !sending.value && !pickingAttachment.value) {
                        pickingAttachment.value = true
                        scope.launch {
                            attachCalendarFile(
                                draftActions, outbox, bodySnapshot, i18n, body, bodyEdited, edited, initialDraft,
                                confirmedDraft, attachmentMime, senderAccount, to, cc, bcc, subject, fromAlias,
                                addedAttachments, error, pickingAttachment,
                            )
                        }
                    }
                    // Uses the same close as the window's own close action, so both store an
                    // edited draft.
                    TextButton(onClick = close) { Text(tr("common.close")) }
                }
            }
        }
    }
}

/**
 * Takes the editor's current body into [body] when an editor has installed a reader; a changed
 * body marks the draft as edited.
 */
internal suspend fun captureBody(
    bodySnapshot: MailEditorSnapshot?,
    i18n: MorgaI18n,
    body: MutableState<MailEditorBody>,
    bodyEdited: MutableState<Boolean>,
    edited: MutableState<Boolean>,
) {
    // Without an installed reader the body state stays as it is.
    val read = bodySnapshot?.read ?: return
    // A reader that throws and one that returns null both end here as an IllegalStateException
    // with the localized message.
    val current = checkNotNull(runCatching { read() }.getOrNull()) { i18n.text("mail.editor_unavailable") }
    // Only a body that differs by != sets the flags, so reading an unchanged body does not make
    // the draft count as edited.
    if (current != body.value) {
        body.value = current
        bodyEdited.value = true
        edited.value = true
    }
}

/**
 * The draft as the compose fields show it now: the confirmed draft (or the initial one) with the
 * sender account, recipients, subject, body, attachment MIME and alias of the fields.
 */
internal fun currentDraft(
    initialDraft: MailDraft,
    confirmedDraft: MutableState<MailDraft?>,
    attachmentMime: MutableState<String>,
    senderAccount: MutableState<AccountDraft>,
    to: MutableState<TextFieldValue>,
    cc: MutableState<TextFieldValue>,
    bcc: MutableState<TextFieldValue>,
    subject: MutableState<TextFieldValue>,
    body: MutableState<MailEditorBody>,
    fromAlias: MutableState<String>,
): MailDraft = (confirmedDraft.value ?: initialDraft).copy(
    accountKey = accountKey(senderAccount.value),
    to = to.value.text,
    cc = cc.value.text,
    bcc = bcc.value.text,
    subject = subject.value.text,
    body = body.value.text,
    bodyHtml = body.value.html,
    encodedMime = attachmentMime.value,
    fromAlias = fromAlias.value,
)
