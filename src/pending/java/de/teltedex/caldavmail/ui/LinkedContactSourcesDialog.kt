/*
 * Lets the user link contact sources to an address book and keeps those links current. It provides
 * a row for choosing the link direction, helpers that load, compare and label links, and suspend
 * actions that create a link, import from it and sync the book. Each UI action goes through
 * perform, which holds a busy flag, turns a failure into error text and finishes by calling
 * readLinks, so the links, blocked links and CardDAV choices are reloaded. linkSource syncs,
 * resolves the device source, then creates the link and passes it to runSourceImport.
 * resetLinkedAddressBooks handles one contact account at a time and recomputes the source order
 * after each account is configured.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.DuplicateContactSync
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.SourceContactImport
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.deviceContactBookFailureKeys
import de.teltedex.caldavmail.domain.importContactSource
import de.teltedex.caldavmail.domain.linkKey
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ContactSourceDirection(
    bidirectional: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is toggleable, so a tap on the label also flips the value. Role.Checkbox
    // reports it to accessibility services, and the 48dp minimum height keeps it an adequate touch
    // target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(
                value = bidirectional,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onChange,
            )
            .heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onCheckedChange is null so the checkbox itself handles no clicks; the row's toggleable
        // is the only place that changes the value.
        Checkbox(checked = bidirectional, onCheckedChange = null, enabled = enabled)
        Column {
            Text(tr("contacts.linked_source_bidirectional"))
            // The import-only hint appears only while the link is one-way.
            if (!bidirectional) {
                Text(
                    tr("contacts.linked_source_import_only"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Loads the configured source links of the book, the links blocked by a duplicate source and the
// CardDAV origins to choose from; a failure is appended to the current error text.
private suspend fun readLinks(
    target: BookSelection,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    error: MutableState<String?>,
    i18n: MorgaI18n,
) {
    try {
        links.value = target.repository.configuredContactSourceLinks(target.book.id)
        // Only links for which duplicateContactSource returns a value are kept, mapped from link
        // id to that value; links without a duplicate are left out of the map.
        blockedLinks.value = links.value.mapNotNull { link ->
            target.repository.duplicateContactSource(link)?.let { link.id to it }
        }.toMap()
        // Local books without a source are skipped, so only books that came from a CardDAV
        // collection become choices.
        val localBooks = defaultAddressBookRepository().books().mapNotNull { book ->
            val source = book.source ?: return@mapNotNull null
            ContactCardDavOrigin(source.url.cardDavCollectionIdentity(), book.name)
        }
        // distinctBy keeps the first entry per collection, so a direct origin wins over a local
        // book with the same collection.
        cardDavChoices.value = (target.repository.directCardDavOrigins() + localBooks).distinctBy { it.collection }
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // The new message is appended rather than overwriting. An earlier "A" plus a new "B" gives
        // "A\nB", and with no earlier error only "B" remains.
        error.value = listOfNotNull(error.value, message(i18n, failure)).joinToString("\n")
    }
}

// Imports a linked contact source into the target book, reports the resulting counts
// and then syncs the target book.
internal suspend fun runSourceImport(
    device: DeviceAddressBook?,
    target: BookSelection,
    i18n: MorgaI18n,
    cloud: MorgaCloudController,
    status: MutableState<String>,
    link: ContactSourceLink,
    source: DeviceContactSource
) {
    // checkNotNull throws IllegalStateException when no device address book is given, before
    // anything is imported.
    val counts = checkNotNull(device).importContactSource(
        source = source,
        repository = target.repository,
        link = link,
        // Server changes are only allowed while the saved session belongs to the book's scope.
        canAttemptServerMutation = { cloud.loadSavedSession()?.userId == target.repository.scope },
        onCreationConfirmed = { sync(cloud, target, i18n) }
    )
    // A category missing from the counts map is shown as 0. For example, a map holding only
    // IMPORTED=3 reports 3 imported and 0 for all the others.
    setStatus(status, i18n.text("contacts.linked_source_result", mapOf(
        "imported" to (counts[SourceContactImport.IMPORTED] ?: 0),
        "matched" to (counts[SourceContactImport.MATCHED] ?: 0),
        "updated" to (counts[SourceContactImport.UPDATED] ?: 0),
        "conflicts" to (counts[SourceContactImport.CONFLICT] ?: 0),
        "exported" to (counts[SourceContactImport.EXPORTED] ?: 0),
        "created" to (counts[SourceContactImport.CREATED] ?: 0),
        "pending" to (counts[SourceContactImport.CREATION_UNCONFIRMED] ?: 0),
        "skipped" to (counts[SourceContactImport.SKIPPED] ?: 0)
    )))
    // The status is set before this final sync. If the sync throws, the import result has already
    // been reported and the failure goes to the caller.
    sync(cloud, target, i18n)
}

/**
 * A null selection yields an empty list instead of null.
 */
private fun entries(target: BookSelection?): List<ContactAddressBook> = target?.entries ?: emptyList()

/** A link whose source this installation cannot provide compares by location identity. */
private fun sameSourceLink(entry: ContactAddressBook, link: ContactSourceLink): Boolean {
    val source = entry.source
    // Links from another account never match, whatever their ids or URLs.
    if (source.accountId != link.accountId) return false
    val id = link.sourceId
    // When the link carries a source id, only the ids are compared and the URLs are ignored.
    if (id != null) return source.id == id

    // Without an id, both the principal URL and the address book URL must be equal. A matching
    // address book URL under a different principal does not match.
    return source.principalUrl == link.principalUrl && source.addressbookUrl == link.addressbookUrl
}

/** Sources that any pack in the book links to. */
private fun linkedSourceIds(book: Map<BookSelection, List<ContactAddressBook>>): Set<String> =
    book.values.flatten().filter { it.link != null }.mapTo(mutableSetOf()) { it.source.id }

/** The single link when every entry carries the same one, otherwise null. */
private fun commonLink(
    target: BookSelection,
    books: Map<BookSelection, List<ContactAddressBook>>
): ContactSourceLink? {
    // Only entries that also appear in books[target] count. A selection missing from the map gives
    // an empty list, and so null.
    val links = entries(target)
        .filter { it in books[target].orEmpty() }
        .map { it.link }
    // A single entry without a link is enough to return null, even if all the others share one
    // link.
    if (links.isEmpty() || links.any { it == null }) return null
    // Two entries with the same link reduce to one and return it. Two different links leave more
    // than one element, so singleOrNull gives null.
    return links.distinct().singleOrNull()
}

private fun originDisplay(source: ContactSourceRef): String =
    "${source.accountId} · ${source.addressbookUrl}"

private fun originDisplay(origin: ContactCardDavOrigin): String =
    "${origin.accountId} · ${origin.label?.takeIf { it.isNotBlank() } ?: origin.addressbookUrl}"

private fun sourceDisplay(source: ContactSourceRef): String = source.displayName()

private fun linkDisplay(link: ContactSourceLink, sources: List<ContactSourceRef>): String {
    // When no loaded source has the link's id, the address book URL is shown instead of a display
    // name.
    val source = sources.firstOrNull { it.id == link.sourceId }
    return "${link.accountId} · ${source?.displayName() ?: link.addressbookUrl}"
}

/**
 * Creating a link maps to exporting the local pack, and removing one maps to removing it remotely.
 */
private fun action(action: LinkPlanAction): ContactPackSyncAction = when (action) {
    LinkPlanAction.Create -> ContactPackSyncAction.ExportLocal
    LinkPlanAction.Remove -> ContactPackSyncAction.RemoveRemote
}

private suspend fun selectAddressBooks(
    sources: List<ContactSourceRef>,
    i18n: MorgaI18n
): List<ContactSourceRef>? {
    val labels = sources.map(::sourceDisplay)
    // The picker starts with one empty selection set. Picked indices from all sets are flattened
    // and sorted into list order, then mapped back to sources. An empty pick gives null.
    return moreBookPicker(i18n, Icon.User, labels, listOf(mutableSetOf<Int>()))
        .flatMap { it }
        .sorted()
        .map { sources[it] }
        .takeIf { it.isNotEmpty() }
}

private suspend fun resetLinkedAddressBooks(
    imapAccounts: List<AccountConfig>,
    contactAccounts: List<ContactAccountConfig>,
    performer: CalDavMailSyncPerformer,
    order: ContactSourceOrder,
    i18n: MorgaI18n
): ContactSourceOrder {
    // current carries the source order from one account to the next and is passed to the loader
    // through the lambda.
    var current = order
    for (account in contactAccounts) {
        val sources = performer.contactSourcesLoading(account.id) { current }
        when (sources) {
            is ContactSourcesResponse.Sources -> {
                // When nothing is picked, continue moves to the next account and also skips the
                // order recomputation below.
                val selected = selectAddressBooks(sources.sources.all, i18n) ?: continue
                configurePack(
                    imapAccounts = imapAccounts,
                    contactAccounts = contactAccounts,
                    performer = performer,
                    order = current,
                    i18n = i18n
                ) {
                    val context = newAccountContext(
                        label = account.label,
                        account = account,
                        imapAccounts = imapAccounts,
                        i18n = i18n
                    )
                    // The account is rebuilt with the chosen source ids as its selection, the
                    // generation raised by one and the selection marked as initialized.
                    CalDavMailPackContext(
                        existingAccount = true,
                        account = context.account.copy(
                            addressBookSelection = AddressBookSelection(selected.map { it.id }),
                            addressBookGeneration = context.account.addressBookGeneration + 1,
                            addressBookSelectionInitialized = true
                        ),
                        password = context.password,
                        advanced = context.advanced
                    )
                }
            }
            is ContactSourcesResponse.Error -> throw IOException(sourceLoadErrorMessage(sources, i18n))
            // An error or a required login throws IOException, which stops the loop for all
            // remaining accounts.
            ContactSourcesResponse.AuthRequired -> throw IOException(
                i18n.text(
                    MessageId.CONTACT_SOURCE_ACCOUNT_AUTH_REQUIRED,
                    i18n.accountName(account.label)
                )
            )
        }
        // The order is recomputed only after an account was configured, so the next account loads
        // with it.
        current = performer.contactSyncOrder(
            accounts = imapAccounts,
            contactAccounts = contactAccounts
        )
    }
    return current
}

/** Runs [action] unless already busy, shows its failure, then always reloads the links. */
private fun perform(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    i18n: MorgaI18n,
    target: BookSelection,
    links: MutableState<List<ContactSourceLink>>,
    blockedLinks: MutableState<Map<String, String>>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    action: suspend () -> Unit
) {
    // A second call while an action is still running returns without launching anything.
    if (busy.value) return
    busy.value = true
    // Earlier error and status text are cleared so that only this action's outcome is shown.
    error.value = null
    status.value = null
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            // The action's failure replaces the error text. readLinks may then append its own
            // failure on a new line.
            error.value = message(i18n, failure)
        } finally {
            // The nested finally resets busy even when readLinks throws, so the dialog is not left
            // locked.
            try {
                readLinks(target, links, blockedLinks, cardDavChoices, error, i18n)
            } finally {
                busy.value = false
            }
        }
    }
}

suspend fun linkSource(
    target: BookSelection,
    cloud: MorgaCloudController,
    i18n: MorgaI18n,
    deviceSources: MutableState<DeviceContactSources?>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>>,
    bidirectional: MutableState<Boolean>,
    choosing: MutableState<Boolean>,
    device: DeviceAddressBook,
    status: MutableState<String>,
    source: DeviceContactSource,
) {
    // The book is synced before the link is created, and again by runSourceImport afterwards.
    sync(cloud, target, i18n)
    // A missing source list, a missing device key or a source that is no longer listed each throw
    // ContactSourceUnavailable.
    val devices = deviceSources.value ?: throw ContactSourceUnavailable()
    val deviceKey = devices.deviceKey ?: throw ContactSourceUnavailable()
    val current = devices.sources.firstOrNull { it.key == source.key }
        ?: throw ContactSourceUnavailable()
    val sourceKey = current.linkKey(deviceKey)
    val cardDavOrigin = target.repository.contactCardDavOrigin(deviceKey, sourceKey)
    // Refuse to link a source whose CardDAV collection is already one of the offered choices.
    val conflict = cardDavChoices.value.firstOrNull { it.collection == cardDavOrigin?.collection }
    if (conflict != null) {
        throw DuplicateContactSync(conflict.label)
    }
    // A source with a blank label is named with the translated phone storage text.
    val link = target.repository.createContactSourceLink(
        target.book.id,
        deviceKey,
        sourceKey,
        current.label.ifBlank { i18n.text("contacts.phone_storage") },
        bidirectional.value,
    )
    // Choice mode is closed before the import, so it stays closed even if the import then fails.
    choosing.value = false
    runSourceImport(device, target, i18n, cloud, status, link, current)
}

// Body of the CardDAV origin dialog: a scrollable column with the question,
// one button per candidate book and a field for entering the URL by hand.
@Composable
private fun CardDavOriginDialogContent(
    sourceLabel: String,
    origins: List<ContactCardDavOrigin>,
    onAssign: (String) -> Unit,
    urlState: MutableState<String>,
) {
    // The column is capped at 400dp and scrolls, so a long list of books keeps the field
    // reachable.
    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
        Text(tr("contacts.carddav_origin_question", "book" to sourceLabel))
        // The prompt depends on whether there are any candidate books.
        Text(
            tr(
                if (origins.isEmpty()) "contacts.carddav_origin_no_books"
                else "contacts.carddav_origin_choose_book"
            )
        )
        // Each button passes its candidate's collection to onAssign.
        origins.forEach { candidate ->
            TextButton(onClick = { onAssign(candidate.collection) }) {
                CandidateButtonContent(candidate)
            }
        }
        // The field reads and writes its value through the URL helpers, not through urlState
        // directly.
        OutlinedTextField(
            value = readCardDavOriginUrl(urlState),
            onValueChange = { setCardDavOriginUrl(urlState, it) },
            label = { Text(tr("contacts.carddav_origin_url")) }
        )
    }
}
