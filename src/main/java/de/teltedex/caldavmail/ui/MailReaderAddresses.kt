/*
 * Builds the sender identity, the To and Cc rows shown above a message in the reader, and a dialog
 * that saves one of those addresses as a contact. Header strings pass through readerMailboxes into
 * ReaderMailbox lists; desktopReaderSenders and readerAddressRows choose and filter them, and
 * withReadableAddresses copies them with localized labels into a PlatformHtmlMessageHeader.
 * ReaderAddressLink draws each mailbox with a menu that passes it to onCompose or onAddContact.
 * AddReaderContactDialog loads server books and device sources, lets the user pick a writable
 * target, and then runs addReaderContact in a coroutine while a shared busy flag locks the
 * controls.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.MailHeaderDetails
import de.teltedex.caldavmail.domain.acceptsMailContact
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.matchesContactBookPreference

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

internal fun desktopReaderSenders(
    from: String,
    loadedSender: String,
    summaryName: String,
    summaryAddress: String,
): List<ReaderMailbox> {
    val source = from.ifBlank { loadedSender }.ifBlank { summaryAddress }.ifBlank { summaryName }
    val parsed = readerMailboxes(source)
    val parsedSingle = parsed.singleOrNull()
    // A summary name is used as a display name only if it is non-blank and has no '@'. An address
    // copied into the name field is therefore never shown as a name.
    val summaryDisplayName = summaryName.trim().takeUnless { it.isBlank() || '@' in it }
    return if (
        parsedSingle != null &&
        parsedSingle.email.isNotBlank() &&
        parsedSingle.name.isBlank() &&
        summaryDisplayName != null
    ) {
        listOf(parsedSingle.copy(name = summaryDisplayName))
    } else {
        parsed
    }
}

/**
 * Shows the subject above a row made of an avatar circle, the sender links and the date. The date
 * sits inside the same FlowRow after the senders, so it wraps together with them.
 */
@Composable
internal fun DesktopReaderIdentity(
    subject: String,
    avatar: String,
    senders: List<ReaderMailbox>,
    date: String,
    onCompose: (ReaderMailbox) -> Unit,
    onAddContact: (ReaderMailbox) -> Unit,
) {
Text(subject, color = MorgaAppearance.ink, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
Spacer(Modifier.height(6.dp))
Row(verticalAlignment = Alignment.CenterVertically) {
Box(modifier = Modifier.size(28.dp).background(MorgaAppearance.blue, CircleShape), contentAlignment = Alignment.Center) {
    Text(avatar, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
}
Spacer(Modifier.width(8.dp))
ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
// weight(1f) lets the flow row take the width left over after the avatar and the spacer.
FlowRow(
    modifier = Modifier.weight(1f),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
) {
    senders.forEach { sender ->
        ReaderAddressLink(
            address = sender,
            onCompose = onCompose,
            onAddContact = onAddContact,
        )
    }
    Text(
        date,
        color = MorgaAppearance.muted,
        modifier = Modifier.padding(vertical = 2.dp),
    )
}
}
}
}

/**
 * Null headers give an empty list. A row whose header parses to no addresses is dropped, so a
 * message without Cc shows only the To row, and To always comes before Cc.
 */
internal fun readerAddressRows(
    headers: MailHeaderDetails?,
    toLabel: String,
    ccLabel: String,
): List<ReaderAddressRow> = headers?.let { details ->
listOf(
ReaderAddressRow(toLabel, readerMailboxes(details.to)),
ReaderAddressRow(ccLabel, readerMailboxes(details.cc)),
).filter { it.addresses.isNotEmpty() }
}.orEmpty()

/**
 * The row labels are the localized words with a colon added. The sender comes from the From header
 * when it is non-blank, otherwise from this header's own sender, and is the first parsed mailbox
 * or null.
 */
internal fun PlatformHtmlMessageHeader.withReadableAddresses(
headers: MailHeaderDetails?,
i18n: MorgaI18n,
): PlatformHtmlMessageHeader = copy(
addressRows = readerAddressRows(
    headers = headers,
    toLabel = "${i18n.text("compose.to")}:",
    ccLabel = "${i18n.text("compose.cc")}:",
),
senderMailbox = readerMailboxes(headers?.from?.takeIf(String::isNotBlank) ?: sender).firstOrNull(),
composeAddressLabel = i18n.text("mail.address_compose"),
addContactLabel = i18n.text("mail.address_add_contact"),
)

/**
 * The label and the address links wrap together in one flow row. A null onAddContact hides the
 * add-contact entry in each link's menu.
 */
@Composable
internal fun ReaderAddressRow(
row: ReaderAddressRow,
onCompose: (ReaderMailbox) -> Unit,
onAddContact: ((ReaderMailbox) -> Unit)?,
) {
FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
Text(row.label, fontWeight = FontWeight.SemiBold)
row.addresses.forEach { address ->
ReaderAddressLink(address, onCompose, onAddContact)
}
}
}

/**
 * Every piece of state keyed on address resets when a different address is shown. books stays null
 * until the load finishes and acts as the loading marker. device can be null, and in that case
 * only server books are offered.
 */
@Composable
internal fun AddReaderContactDialog(
address: ReaderMailbox,
onDismiss: () -> Unit,
onSaved: (Boolean) -> Unit,
) {
val device = remember { defaultDeviceAddressBook() }
var books by remember(address) { mutableStateOf<List<BookSelection>?>(null) }
var deviceSources by remember(address) { mutableStateOf<List<DeviceContactSource>>(emptyList()) }
var preferredKey by remember(address) { mutableStateOf<String?>(null) }
var selectedKey by remember(address) { mutableStateOf<String?>(null) }
// Access starts true only when a device book exists and already reports linked read permission.
var deviceAccess by remember(device) { mutableStateOf(device?.hasLinkedReadPermission() == true) }
var expanded by remember { mutableStateOf(false) }
var busy by remember { mutableStateOf(false) }
var error by remember { mutableStateOf<String?>(null) }
val scope = rememberCoroutineScope()
val i18n = LocalMorgaI18n.current
val phoneBookLabel = tr("contacts.phone_storage")
val deviceAccessDenied = tr("contacts.android_permission")
val sourceUnavailable = tr("contacts.source_unavailable")
val accountChanged = tr("contacts.exchange_account_changed")
// Maps each target key to a display name. Server books come from contactBookLabels, device sources
// are keyed through deviceContactBookKey, and a blank source label becomes the phone storage
// label. withUniqueContactLabels runs over the combined map.
val bookLabels = remember(books, deviceSources, i18n, phoneBookLabel) {
(contactBookLabels(books.orEmpty(), i18n, includeScope = true) +
deviceSources.associate { source -> deviceContactBookKey(source.key) to source.label.ifBlank { phoneBookLabel } }).withUniqueContactLabels()
}
// A server book counts as a target unless its source says writable is false, so a book with a null
// source is accepted. Server keys come before device keys in the menu.
val targetBooks = books.orEmpty().filter { it.book.source?.writable != false }
val targetKeys = targetBooks.map(BookSelection::key) + deviceSources.map { deviceContactBookKey(it.key) }
// selectedKey is resolved against both lists, and Save is enabled when either of them matches.
val selectedTarget = targetBooks.firstOrNull { it.key == selectedKey }
val selectedDeviceSource = deviceSources.firstOrNull { deviceContactBookKey(it.key) == selectedKey }

// Loads the writable device sources and falls back to the preferred book when nothing is selected yet.
suspend fun loadDeviceSources(addressBook: DeviceAddressBook) {
// Only writable sources that accept a mail contact are kept. The preference is applied only when
// nothing is selected yet and the preferred key names one of these device sources.
deviceSources = addressBook.writableSources().filter(DeviceContactSource::acceptsMailContact)
if (selectedKey == null) {
    selectedKey = preferredKey?.takeIf { key ->
        deviceSources.any { deviceContactBookKey(it.key) == key }
    }
}
}

// Loads the default repository plus a per-user one when a stored session has a userId, and
// flattens their books into selections. preferredKey is set before selectedKey is picked, and the
// first writable book matching the preference wins. If none matches, selectedKey stays null so
// loadDeviceSources can try the device sources.
LaunchedEffect(address) {
try {
    val session = defaultMorgaCloudSessionStore().load()
    val repositories = listOfNotNull(defaultAddressBookRepository(), session?.userId?.let(::defaultAddressBookRepository))
    val loaded = repositories.flatMap { repository -> repository.books().map { book -> BookSelection(repository, book) } }
    preferredKey = defaultPreferencesStore().loadUiValue("preferred-contact-book")
    books = loaded
    selectedKey = loaded.firstOrNull { selection ->
        selection.book.source?.writable != false && 
        matchesContactBookPreference(preferredKey, selection.repository.scope, selection.book.id)
    }?.key
    
    // Device sources load here only when permission is already held; otherwise the permission
    // button below loads them.
    if (device != null && deviceAccess) {
        loadDeviceSources(device)
    }
} catch (e: CancellationException) {
    // A cancellation is rethrown so that leaving the composition cancels the effect instead of
    // showing an error.
    throw e
} catch (e: Exception) {
    // On any other failure books stays null, and because error is now set, the progress bar is
    // replaced.
    error = safeUiError(e)
}
}

// While busy, neither a tap outside the dialog nor the cancel button can close it.
AlertDialog(
onDismissRequest = { if (!busy) onDismiss() },
confirmButton = {
TextButton(
    enabled = !busy && (selectedTarget != null || selectedDeviceSource != null),
    onClick = {
        busy = true
        error = null
        scope.launch {
            // The busy flag set here is handed over through onBusy, and errors return through
            // onError into the dialog's text.
            addReaderContact(
                selectedDevice = selectedDeviceSource,
                device = device,
                onSaved = onSaved,
                address = address,
                selectedBook = selectedTarget,
                permissionDenied = deviceAccessDenied,
                sourceUnavailable = sourceUnavailable,
                accountChanged = accountChanged,
                onError = { error = it },
                onBusy = { busy = it },
            )
        }
    },
) { Text(tr("compose.save")) }
},
dismissButton = {
TextButton(enabled = !busy, onClick = onDismiss) { Text(tr("auth.cancel")) }
},
title = { Text(tr("mail.address_add_contact")) },
text = {
Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
    Text(address.label)
    when {
        // The branches are tried in order. A failed load leaves no targets, so the no-book message
        // shows above the error.
        books == null && error == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
        targetKeys.isEmpty() -> Text(tr("mail.address_no_book"))
        else -> Box(contentAlignment = Alignment.TopStart) {
            OutlinedButton(enabled = !busy, onClick = { expanded = true }) {
                // Shows the label of the current selection, or a prompt when nothing is selected.
                Text(selectedKey?.let(bookLabels::get) ?: tr("contacts.exchange_select_book"))
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                targetKeys.forEach { key ->
                    DropdownMenuItem(
                        text = { Text(bookLabels.getValue(key)) },
                        onClick = {
                            selectedKey = key
                            expanded = false
                            error = null
                        },
                    )
                }
            }
        }
    }
    // Offered only when a device book exists without access. It is enabled only after books have
    // loaded, so preferredKey is known when requestDeviceAccess picks a source.
    if (device != null && !deviceAccess) {
        TextButton(
            enabled = !busy && books != null,
            onClick = {
                busy = true
                error = null
                scope.launch {
                    requestDeviceAccess(
                        device = device,
                        deniedMessage = deviceAccessDenied,
                        setSources = { deviceSources = it },
                        selectedKey = selectedKey,
                        setSelectedKey = { selectedKey = it },
                        preferredKey = preferredKey,
                        setGranted = { deviceAccess = it },
                        onError = { error = it },
                        onBusyChange = { busy = it },
                    )
                }
            },
        ) {
            Text(tr("contacts.device_permission"))
        }
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}
},
)
}

/**
 * A mailbox with a blank email is drawn as plain text with no menu. Otherwise the underlined text
 * opens a menu, and its open state resets when the address changes.
 */
@Composable
internal fun ReaderAddressLink(
address: ReaderMailbox,
onCompose: (ReaderMailbox) -> Unit,
onAddContact: ((ReaderMailbox) -> Unit)?,
displayText: String = address.label,
) {
if (address.email.isBlank()) {
Text(displayText)
return
}
var expanded by remember(address) { mutableStateOf(false) }
Box(contentAlignment = Alignment.TopStart) {
Text(
displayText,
color = MorgaAppearance.blue,
textDecoration = TextDecoration.Underline,
modifier = Modifier.clickable { expanded = true }.padding(vertical = 2.dp),
)
DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
DropdownMenuItem(
text = { Text(tr("mail.address_compose")) },
onClick = {
    expanded = false
    onCompose(address)
},
)
// The add-contact entry appears only when a callback was given.
if (onAddContact != null) {
DropdownMenuItem(
    text = { Text(tr("mail.address_add_contact")) },
    onClick = {
        expanded = false
        onAddContact(address)
    },
)
}
}
}
}
