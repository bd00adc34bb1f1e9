/*
 * Shows a dialog that previews and applies a vCard 3.0 to 4.0 upgrade for contacts of one address
 * book, then reports the outcome of each written contact. When the dialog opens, it loads the
 * selected contacts, builds a plan off the main thread and checks that plan against the repository
 * and the server. Apply runs the same checks again and then hands the plan to
 * executeContactVCardUpgrade. The dialog state (plan, error, busy, status, result) is keyed on the
 * request, so a new request starts over. A failure message that starts with "contacts.upgrade_" is
 * a translation key.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavContact
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.ContactUpgradeItem
import de.teltedex.caldavmail.domain.ContactUpgradePlan
import de.teltedex.caldavmail.domain.ContactUpgradeResult
import de.teltedex.caldavmail.domain.ContactUpgradeVerification
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.executeContactVCardUpgrade
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

// Re-checks the book, its contacts and the server's vCard 4.0 support before an upgrade is written.
suspend fun verifyUpgradeSnapshot(
    request: ContactUpgradeRequest,
    items: List<ContactUpgradeItem>,
    gateway: AddressBookGateway
) {
    // The selection is split by position into its repository and its book.
    val (repository, book) = request.selection
    // singleOrNull gives null when the id is missing or appears more than once, so the check fails
    // if the book was removed, duplicated, edited or made read-only since it was selected.
    check(repository.books().singleOrNull { it.id == book.id } == book && book.writable) {
        "contacts.upgrade_changed"
    }
    // If two contacts share an id, associateBy keeps the last one.
    val current = repository.contacts(book.id).associateBy { it.id }
    // A contact that was deleted looks up as null and fails the check, as does one that was edited
    // or is now flagged as a conflict.
    check(items.all { current[it.contact.id] == it.contact && !it.contact.conflict }) {
        "contacts.upgrade_changed"
    }
    // A book without a server source ends its checks here, so no server check applies to it.
    val source = book.source ?: return
    // Collections are matched through cardDavCollectionIdentity rather than by raw URL strings; no
    // match or more than one match leaves capability null and fails the check below.
    val capability = gateway.discover(source).singleOrNull {
        cardDavCollectionIdentity(it.url) == cardDavCollectionIdentity(source.url)
    }
    // A null list of supported versions counts as having no 4.0 support.
    check(capability?.writable == true && capability.supportedVCardVersions?.contains("4.0") == true) {
        "contacts.upgrade_no_v4"
    }
    // The listing is read once and shared by every item check, so each item does not need its own
    // request.
    val reported = gateway.read(source)
    // At most four item checks run at the same time.
    val semaphore = Semaphore(4)
    // coroutineScope waits for every check; the first one that throws cancels the rest and passes
    // its exception to the caller.
    coroutineScope {
        items.map { item ->
            async {
                semaphore.withPermit { verifyUpgradeItemOnServer(gateway, source, reported, item) }
            }
        }.awaitAll()
    }
}

/**
 * Lists the plan in a scrolling column no taller than 420 dp: a title, a note when there is
 * nothing to do, then one row for each planned item.
 */
@Composable
internal fun ContactUpgradePreview(plan: ContactUpgradePlan) {
    LazyColumn(
        modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text(tr("contacts.upgrade_preview_title"), style = MaterialTheme.typography.titleSmall) }
        // With an empty plan the items call below adds zero rows, so this note is the only content
        // under the title.
        if (plan.items.isEmpty()) item { Text(tr("contacts.upgrade_no_candidates")) }
        // Rows are keyed by contact id, so a row keeps its identity when the list recomposes.
        items(
            plan.items.size,
            ContactUpgradePreviewKeyAt({ (it as ContactUpgradeItem).contact.id }, plan.items),
            ContactUpgradePreviewContentTypeAt(ContactUpgradePreviewNullKey, plan.items),
        ) { ContactUpgradeItemRow(plan.items[it]) }
    }
}

/**
 * The dialog moves through four states in the order of the when below: loading, preview, error,
 * and result. onChanged(true) is only called after an apply whose backup was not cancelled.
 */
@Composable
fun ContactVCardUpgradeDialog(
    request: ContactUpgradeRequest,
    onDismiss: () -> Unit,
    onChanged: (Boolean) -> Unit
) {
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val exchangeFiles = rememberExchangeFiles()
    val gateway = remember { defaultAddressBookGateway() }
    var plan by remember(request) { mutableStateOf<ContactUpgradePlan?>(null) }
    var error by remember(request) { mutableStateOf<String?>(null) }
    var busy by remember(request) { mutableStateOf(false) }
    // The State object itself is kept so the upgrade actions can write progress text into it while
    // the apply runs.
    val statusState = remember(request) { mutableStateOf("") }
    var status by statusState
    var result by remember(request) { mutableStateOf<ContactUpgradeResult?>(null) }

    // The effect restarts for each new request and is cancelled when the dialog leaves
    // composition.
    LaunchedEffect(request) {
        try {
            val repository = request.selection.repository
            val bookId = request.selection.book.id
            val contacts = repository.contacts(bookId)
            // A null contactIds selects the whole book.
            val selected = contacts.filter { request.contactIds == null || it.id in request.contactIds }
            // For example, if {a, b} is requested but only a still exists, the selected ids are
            // {a}, which differs from the request, so the dialog reports that the contacts
            // changed.
            if (request.contactIds != null &&
                selected.map(AddressBookContact::id).toSet() != request.contactIds
            ) throw IllegalStateException("contacts.upgrade_changed")
            // The also block runs before the assignment, so if the snapshot check throws, plan
            // stays null and only the error is shown.
            plan = withContext(Dispatchers.Default) { prepareContactUpgrade(selected) }
                .also { prepared ->
                    if (prepared.canApply) verifyUpgradeSnapshot(request, prepared.items, gateway)
                }
        } catch (failure: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine instead of being shown as an
            // error.
            throw failure
        } catch (failure: Exception) {
            error = upgradeFailureMessage(i18n, failure)
        }
    }

    // Outside taps and back presses are ignored while an apply is running.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr("contacts.upgrade_title")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(request.selection.book.name)
                when {
                    result != null -> {
                        // requireNotNull is needed because a delegated state property cannot be
                        // smart-cast.
                        val outcome = requireNotNull(result)
                        if (outcome.backupCancelled) Text(tr("contacts.upgrade_cancelled"))
                        else {
                            Text(tr("contacts.upgrade_saved", "count" to outcome.saved.size))
                            if (request.selection.book.source != null) {
                                Text(tr(
                                    "contacts.upgrade_verified",
                                    "count" to outcome.verified.values.count {
                                        // Only SERVER verifications count toward the number
                                        // confirmed by the server.
                                        it == ContactUpgradeVerification.SERVER
                                    }
                                ))
                            }
                            // For example, 2 failures, 1 PENDING and 1 NORMALIZED_TO_V3 give 4
                            // open contacts, shown in red.
                            val unverified = outcome.failures.size +
                                outcome.verified.values.count {
                                    it == ContactUpgradeVerification.PENDING ||
                                        it == ContactUpgradeVerification.NORMALIZED_TO_V3
                                }
                            if (unverified > 0) Text(
                                tr("contacts.upgrade_open", "count" to unverified),
                                color = MaterialTheme.colorScheme.error
                            )
                            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                                // plan is non-null here because a result is only set by an apply,
                                // and Apply needs a plan.
                                val rows = requireNotNull(plan).items.filter(ContactUpgradeItem::needsWrite)
                                items(rows, key = { it.contact.id }) { row ->
                                    ContactUpgradeWriteRow(row, outcome)
                                }
                            }
                        }
                    }
                    error != null -> Text(requireNotNull(error), color = MaterialTheme.colorScheme.error)
                    plan == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    else -> ContactUpgradePreview(requireNotNull(plan))
                }
                // While busy, the progress bar and status text appear below whichever state is
                // showing.
                if (busy) {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    Text(status, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            if (result == null && error == null) TextButton(
                enabled = !busy && plan?.canApply == true,
                onClick = {
                    val current = plan ?: return@TextButton
                    busy = true
                    status = i18n.text("contacts.upgrade_checking")
                    scope.launch {
                        // The checks run again because the book or the server may have changed
                        // since the preview was built.
                        try {
                            verifyUpgradeSnapshot(request, current.items, gateway)
                            // The backup, the writes, the read-back and the checks run through the
                            // upgrade actions; a cancelled backup chooser writes nothing.
                            val applied = executeContactVCardUpgrade(
                                current,
                                ContactVCardUpgradeActions(
                                    request, gateway, i18n, exchangeFiles, statusState, Ref.IntRef(),
                                    request.selection.repository, request.selection.book, mutableMapOf(), current,
                                ),
                            )
                            result = applied
                            // A cancelled backup wrote nothing, so the caller is not told about a
                            // change.
                            if (!applied.backupCancelled) onChanged(true)
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            error = upgradeFailureMessage(i18n, failure)
                        } finally {
                            // busy is cleared on success, failure and cancellation alike, which
                            // enables the buttons again.
                            busy = false
                        }
                    }
                }
            ) { Text(tr("contacts.upgrade_apply")) }
            else TextButton(
                enabled = !busy,
                onClick = onDismiss
            ) { Text(tr("common.close")) }
        },
        dismissButton = {
            if (result == null && error == null) TextButton(
                enabled = !busy,
                onClick = onDismiss
            ) { Text(tr("common.cancel")) }
        }
    )
}

/**
 * For example, a failed check with "contacts.upgrade_changed" is translated, while any other
 * message goes through safeUiError.
 */
private fun upgradeFailureMessage(i18n: MorgaI18n, failure: Exception): String =
    failure.message?.takeIf { it.startsWith("contacts.upgrade_") }
        ?.let(i18n::text) ?: safeUiError(failure)

/**
 * Checks one planned contact against the server's listing before anything is written: the server
 * must hold exactly one card with the contact's UID, with the same fields as the local copy the
 * plan was built from. Otherwise one side changed since the last sync and the plan is stale.
 * Contacts that need no write are not checked.
 */
private suspend fun verifyUpgradeItemOnServer(
    gateway: AddressBookGateway,
    source: AddressBookSource,
    reported: List<CardDavContact>,
    item: ContactUpgradeItem,
) {
    if (!item.needsWrite) return
    // Cards that fail to parse are dropped without an error, and the whole listing is parsed again
    // for each item.
    val remote = reported.mapNotNull { runCatching { VCardDocument(it.vcard) }.getOrNull() }
        .filter { it.uid == item.contact.card.uid }
    // If two server cards share the UID, there are two matches and the check fails; the comparison
    // uses contactFields rather than the raw vCard text.
    check(remote.size == 1 && remote.single().contactFields() == item.contact.card.contactFields()) {
        "contacts.upgrade_changed"
    }
}

/** One written contact after the upgrade: converted, refused by the server, or still open. */
@Composable
private fun ContactUpgradeWriteRow(item: ContactUpgradeItem, result: ContactUpgradeResult) {
    // A recorded failure takes precedence over any verification state for the same contact.
    val failure = result.failures[item.contact.id]
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(item.contact.card.displayName, style = MaterialTheme.typography.titleSmall)
        val verification = result.verified[item.contact.id]
        when {
            failure != null -> Text(tr(failure), color = MaterialTheme.colorScheme.error)
            // SERVER and LOCAL are both shown as converted; PENDING, or a contact with no entry,
            // falls to the unconfirmed message.
            verification == ContactUpgradeVerification.SERVER || verification == ContactUpgradeVerification.LOCAL ->
                Text("vCard 3.0 \u2192 4.0")
            verification == ContactUpgradeVerification.NORMALIZED_TO_V3 ->
                Text(tr("contacts.upgrade_no_v4"), color = MaterialTheme.colorScheme.error)
            else -> Text(tr("contacts.upgrade_unconfirmed"), color = MaterialTheme.colorScheme.error)
        }
    }
}
