/*
 * Builds the contacts screen in three panes: address books, a searchable alphabetical contact
 * list, and either a contact's details or the editor. Books come from the device repository and,
 * when a stored session has a user id, from that account's repository. All screen state lives in
 * remembered Compose states. Several of these are handed as state objects to helpers such as
 * saveEditedContact and deleteAddressBook, which can then write them. User actions go through run,
 * which lets one action run at a time behind the busy flag and turns failures into the status
 * line. Two effects keyed on the shared revision reload books and contacts after every store
 * change, and a third stores the viewed book. Dialogs are picked by one enum state, while book
 * deletion has its own state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.contactDisplayName
import de.teltedex.caldavmail.domain.contactPhoto
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.deviceBookPublishing
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.encodeVCardCards
import de.teltedex.caldavmail.domain.newContactVCardVersion
import de.teltedex.caldavmail.domain.parseVCardFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Largest .vcf file the import reads (32 MiB). */
private const val ContactImportMaxBytes = 33554432

/** The fields the contact editor shows; the card's other properties are kept as they are. */
private val EditableContactKinds = listOf(
    VCardContactFieldKind.N, VCardContactFieldKind.EMAIL, VCardContactFieldKind.TEL, VCardContactFieldKind.URL,
    VCardContactFieldKind.TITLE, VCardContactFieldKind.ROLE, VCardContactFieldKind.NOTE, VCardContactFieldKind.TZ,
)

/** A book chosen for deletion with the contacts it held when the user was asked. */
data class AddressBookDeletion(
    val target: BookSelection,
    val contacts: Set<String>,
)

/** The open editor: a new contact (no [id]) or an edit of [previous]. */
private data class ContactEditorState(
    val id: String?,
    val previous: VCardDocument?,
    val name: String,
    val fields: List<VCardContactField>,
)

/**
 * At most one of these dialogs is open at a time, held in the workspace's dialog state; the book
 * deletion dialog uses the separate deleting state instead.
 */
private enum class ContactsDialog { NEW_BOOK, CARDDAV, DELETE_CONTACT, FORMAT, UPGRADE }

/**
 * The CONTACTS section: the address books on the left, the selected book's contacts in an
 * alphabetical list, and the chosen contact's details or the contact editor on the right.
 */
@Composable
internal fun ContactsWorkspace(
    onCompose: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val local = remember { defaultAddressBookRepository() }
    val cloud = remember { defaultMorgaCloudController() }
    // Only the exact plan value "abo" counts; the result is passed to the import check as a
    // lambda.
    val hasSubscription = LocalMorgaAccountPlan.current == "abo"
    // Collecting the shared revision recomposes the screen on every store change and restarts the
    // two loading effects keyed on it.
    val revision by addressBookRevision.collectAsState()
    val display = rememberContactNameDisplay()
    val files = rememberExchangeFiles()
    val dial = rememberContactDialer()
    var books by remember { mutableStateOf(emptyList<BookSelection>()) }
    // The selection is kept as a raw state object as well as a delegate, because
    // SaveViewedBookAction and saveEditedContact receive the state itself.
    val selectedState = remember { mutableStateOf<BookSelection?>(null) }
    var selected by selectedState
    // The viewed book is stored and opens again; this section lists books only, not the device's contacts.
    val preferences = remember { defaultPreferencesStore() }
    // Holds the stored key of the viewed book. It stays empty until the first successful load
    // reads it from preferences, and it is then used to pick the starting book.
    val viewPreference = remember { mutableStateOf("") }
    // Makes the preference read happen once, so later reloads keep the user's current choice. It
    // also stops the save effect from storing the initial null selection.
    var viewLoaded by remember { mutableStateOf(false) }
    val showingDeviceContacts = remember { mutableStateOf(false) }
    val contactsState = remember { mutableStateOf(emptyList<AddressBookContact>()) }
    var contacts by contactsState
    val detailState = remember { mutableStateOf<AddressBookContact?>(null) }
    var detail by detailState
    var editor by remember { mutableStateOf<ContactEditorState?>(null) }
    // Saving (saveEditedContact) closes the editor through this flag and resets the states below.
    val editorOpen = remember { mutableStateOf(false) }
    val contactVariants = remember { mutableStateOf(emptyList<ContactVariant>()) }
    val activeVariantKey = remember { mutableStateOf<String?>(null) }
    val sourceConflicts = remember { mutableStateOf(emptyList<ContactSourceConflictTarget>()) }
    // This counter and the next are passed as state objects to saveEditedContact, together with
    // the other detail states.
    val deviceRefresh = remember { mutableIntStateOf(0) }
    val detailDeviceRevision = remember { mutableIntStateOf(0) }
    // Non-null while the book deletion dialog is shown. prepareBookDeletion fills it,
    // deleteAddressBook receives it, and the confirm button treats a null value afterwards as a
    // finished deletion.
    val deletingState = remember { mutableStateOf<AddressBookDeletion?>(null) }
    var deleting by deletingState
    // Error text for the deletion dialog, where empty means no error. It is cleared before each
    // preparation and before each confirm.
    val bookError = remember { mutableStateOf("") }
    val publishing = remember { deviceBookPublishing() }
    var dialog by remember { mutableStateOf<ContactsDialog?>(null) }
    var query by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // True while an action started by run is in progress. Most buttons are disabled on it, and run
    // drops calls made in the meantime.
    var busy by remember { mutableStateOf(false) }

    // Starts one user action at a time: a call made while busy is dropped, not queued. The status
    // and error flag are cleared first, so a successful action leaves no message unless it sets
    // one. busy is reset in finally whether the action returns or throws.
    fun run(action: suspend () -> Unit) {
        if (busy) return
        busy = true
        status = null
        failed = false
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation, such as when the scope ends with the composable, is rethrown so
                // the coroutine stops instead of being shown as an error.
                throw cancelled
            } catch (error: Exception) {
                failed = true
                // The error is mapped by safeUiError and translated before it becomes the red
                // status line.
                status = i18n.text(safeUiError(error))
            } finally {
                busy = false
            }
        }
    }

    // Every store change bumps the revision, so books and contacts reload after each edit and sync.
    // A failed read is shown like a failed action instead of ending the program.
    suspend fun reading(read: suspend () -> Unit) = try {
        // Unlike run, reading neither checks nor sets busy, and it leaves an earlier status alone
        // unless the read fails. Loads can therefore run while an action is in progress.
        read()
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        failed = true
        status = i18n.text(safeUiError(error))
    }
    // Reloads the book list whenever the repository or the shared revision changes. If the
    // revision changes mid-load, Compose cancels the running load and starts a new one.
    LaunchedEffect(local, revision) {
        reading {
            // The signed-in MOrga account's books follow the ones of this device.
            val account = defaultMorgaCloudSessionStore().load()?.userId?.let(::defaultAddressBookRepository)
            // Every repository's books become BookSelections, device books first. Without a stored
            // session or user id the account repository is null, and listOfNotNull drops it.
            books = listOfNotNull(local, account).flatMap { repository -> repository.books().map { BookSelection(repository, it) } }
            // The stored view is read only once, on the first load that gets this far.
            if (!viewLoaded) {
                viewPreference.value = preferences.loadUiValue(ViewedBookPreference).orEmpty()
                viewLoaded = true
            }
            // BookSelections are rebuilt on every load, so the current book is matched by key. If
            // no book has that key, the stored key is tried, then the first book, then null when
            // there are no books. For example, a book deleted elsewhere is replaced by the stored
            // or the first book.
            selected = selected?.let { current -> books.firstOrNull { it.key == current.key } }
                ?: books.firstOrNull { it.key == viewPreference.value } ?: books.firstOrNull()
        }
    }
    // Stores the viewed book on every selection change, but only after the preference was read, so
    // the initial null cannot overwrite it.
    LaunchedEffect(selected) {
        if (viewLoaded) reading { SaveViewedBookAction(preferences, viewPreference, showingDeviceContacts, selectedState)() }
    }
    // Loads the selected book's contacts. Keying on both the selection and the revision makes a
    // book switch and any store change reload them.
    LaunchedEffect(selected, revision) {
        reading {
            contacts = selected?.let { it.repository.contacts(it.book.id) }.orEmpty()
            // The open detail is swapped for the reloaded contact with the same id, so it shows
            // fresh data. It becomes null when that contact is gone.
            detail = detail?.let { current -> contacts.firstOrNull { it.id == current.id } }
            // Source conflicts are looked up only for the selected book; with no selection the
            // list is empty.
            sourceConflicts.value = selected?.let { loadContactSourceConflicts(listOf(it)) }.orEmpty()
        }
    }

    // Three panes: a 240 dp book column, a 320 dp contact list, and a detail area that takes the
    // remaining width.
    Row(modifier.fillMaxSize()) {
        Column(Modifier.width(240.dp).fillMaxHeight().padding(8.dp)) {
            LazyColumn(Modifier.weight(1f)) {
                // The item key is built from each book's key, so rows keep their identity when the
                // list is rebuilt after a reload.
                items(books.size, key = BookItemsKey({ it.key }, books), contentType = BookItemsContentType(BookItemsNullContentType, books)) { index ->
                    val selection = books[index]
                    val book = selection.book
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .selectable(selection == selected, role = Role.Tab) {
                                // Choosing a book closes the detail and the editor, since both
                                // belong to the previous book.
                                selected = selection
                                detail = null
                                editor = null
                            }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                    ) {
                        Text(
                            book.name,
                            color = if (selection == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                        )
                        // Books with a CardDAV source get a small CardDAV label.
                        book.source?.let { Text("CardDAV", style = MaterialTheme.typography.labelSmall) }
                    }
                }
            }
            ContactNameDisplaySettings()
            TextButton({ dialog = ContactsDialog.NEW_BOOK }, enabled = !busy) { Text(tr("contacts.new_book")) }
            TextButton({ dialog = ContactsDialog.CARDDAV }, enabled = !busy) { Text(tr("contacts.connect_carddav")) }
            // The book actions below are shown only while a book is selected.
            selected?.let { selection ->
                if (selection.book.source != null) {
                    // Refresh is offered only for books with a CardDAV source. The success status
                    // is set after refresh returns, so a failure shows the error instead.
                    TextButton({ run { selection.repository.refresh(selection.book); status = i18n.text("contacts.synchronized") } }, enabled = !busy) {
                        Text(tr("contacts.refresh"))
                    }
                }
                TextButton(
                    {
                        run {
                            // The read is capped at ContactImportMaxBytes; a null result ends the
                            // action with no status.
                            val bytes = files.read(ExchangeFileType.VCARD, ContactImportMaxBytes) ?: return@run
                            // A file that cannot be parsed is reported with the translated
                            // invalid-file text handed to parseExchangeFile.
                            val cards = parseExchangeFile(bytes, i18n.text("contacts.exchange_invalid_file"), ::parseVCardFile)
                            // The import reports counts of imported cards, duplicates and UID
                            // conflicts; the subscription flag is passed as a lambda.
                            val imported = importAccessibleContactCards(selection.repository, selection.book.id, cards) { hasSubscription }
                            status = i18n.text("contacts.exchange_imported", mapOf("count" to imported.imported, "duplicates" to imported.duplicates))
                            // The conflict line is appended only when the count is nonzero. For
                            // example, 5 imported, 2 duplicates and 1 conflict gives two lines.
                            if (imported.uidConflicts > 0) {
                                status += "\n" + i18n.text("contacts.exchange_uid_conflicts", mapOf("count" to imported.uidConflicts))
                            }
                            // Only when something was imported: a CardDAV book is refreshed and a
                            // synchronized book is sent to the cloud. A book can get both.
                            if (imported.imported > 0 && selection.book.source != null) selection.repository.refresh(selection.book)
                            if (imported.imported > 0 && selection.book.synchronized) cloud.synchronizeAddressBooks(selection.repository)
                        }
                    },
                    enabled = !busy && selection.book.writable,
                ) { Text(tr("contacts.exchange_import")) }
                TextButton(
                    {
                        run {
                            // Export reads the book fresh from its repository, not the filtered
                            // list, so search terms never narrow the exported file.
                            val cards = selection.repository.contacts(selection.book.id).map { it.card }
                            // An empty book throws IllegalStateException with the key as its
                            // message, and run shows it as a failed status through safeUiError.
                            check(cards.isNotEmpty()) { "contacts.exchange_empty" }
                            // The file name is the book name plus the vCard extension.
                            val name = "${selection.book.name}.${ExchangeFileType.VCARD.extension}"
                            // The status is set only when the write reports success; a false
                            // result leaves the status empty, since run cleared it.
                            if (files.write(ExchangeFileType.VCARD, name, encodeVCardCards(cards).encodeToByteArray())) {
                                status = i18n.text("contacts.exchange_exported", mapOf("count" to cards.size))
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text(tr("contacts.exchange_export_button")) }
                TextButton({ dialog = ContactsDialog.FORMAT }, enabled = !busy) { Text(tr("contacts.format_information")) }
                // The vCard upgrade rewrites cards, so it is offered only for writable books.
                TextButton({ dialog = ContactsDialog.UPGRADE }, enabled = !busy && selection.book.writable) { Text(tr("contacts.upgrade_title")) }
                TextButton(
                    { run { bookError.value = ""; prepareBookDeletion(selection, deletingState) } },
                    enabled = !busy,
                ) { Text(tr(if (selection.book.source != null) "contacts.remove_carddav" else "contacts.delete_book_title")) }
            }
        }
        VerticalDivider()
        Column(Modifier.width(320.dp).fillMaxHeight().padding(8.dp)) {
            OutlinedTextField(
                query,
                { query = it },
                Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(tr("contacts.search")) },
            )
            TextButton(
                {
                    // Nothing happens without a selected book.
                    val book = selected?.book ?: return@TextButton
                    detail = null
                    // A new contact starts with an empty name and empty name, email and phone
                    // rows. takeIf leaves the editor null for a book that is not writable.
                    editor = ContactEditorState(
                        null, null, "",
                        listOf(VCardContactField(VCardContactFieldKind.N), VCardContactField(VCardContactFieldKind.EMAIL), VCardContactField(VCardContactFieldKind.TEL)),
                    )
                        .takeIf { book.writable }
                    // The editor pane needs both an editor state and this flag; saveEditedContact
                    // receives the flag as a state object.
                    editorOpen.value = true
                },
                enabled = !busy && selected?.book?.writable == true,
            ) { Text(tr("contacts.new_contact")) }
            // The status line turns red after a failure and stays muted for plain messages.
            status?.let {
                Text(
                    it,
                    color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
            // Contacts changed here and on their CardDAV server: the review shows both versions and which one stays.
            ContactSourceConflictReview(sourceConflicts.value, busy) { target, useRemote ->
                target.selection.repository.resolveSourceConflict(target.selection.book, target.conflict, useRemote)
                // The local version is written over the server's at once.
                if (!useRemote) target.selection.repository.refresh(target.selection.book)
            }
            // The query is split on whitespace into search terms, with blank pieces dropped.
            val terms = query.split(Regex("\\s+")).filter(String::isNotBlank)
            // The filter is remembered per contact list and query. The terms come from the query,
            // so they need no key of their own.
            val shown = remember(contacts, query) { contacts.filter { it.card.contactSearchData().matches(terms) } }
            AlphabeticalContactList(
                shown,
                { it.card.contactDisplayName(display) },
                { it.id },
                Modifier.weight(1f),
            ) { contact ->
                val name = contact.card.contactDisplayName(display)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            detail = contact
                            editor = null
                        }
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The leading content gets an empty click handler; tapping anywhere on the row
                    // opens the contact.
                    ContactListLeadingContent(name, contact.card.contactPhoto()) {}
                    Spacer(Modifier.width(12.dp))
                    // Contacts flagged with a conflict are drawn in the error color.
                    Text(name, color = if (contact.conflict) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        VerticalDivider()
        Box(Modifier.weight(1f).fillMaxHeight().padding(16.dp)) {
            // The states are read into locals so the smart casts in the when branches hold.
            val open = editor
            val contact = detail
            val selection = selected
            when {
                // The editor takes precedence over the detail view. It is shown only with an
                // editor state, the open flag and a selected book.
                open != null && editorOpen.value && selection != null -> ContactEditor(
                    open,
                    (open.previous?.values("VERSION")?.firstOrNull() ?: selection.book.source.newContactVCardVersion()) == "3.0",
                    busy,
                    onChange = { editor = it },
                    onCancel = { editor = null },
                    onSave = { edited ->
                        run {
                            // New cards are built from the trimmed name and the fields in the
                            // book's new-card version. Edited cards go through withContactFields
                            // on the previous card, so their other properties are kept.
                            val card = if (edited.previous == null) {
                                VCardDocument.create(edited.name.trim(), edited.fields, selection.book.source.newContactVCardVersion())
                            } else {
                                edited.previous.withContactFields(edited.name.trim(), edited.fields)
                            }
                            // If the save throws, run shows the error and nothing here closes the
                            // editor.
                            saveEditedContact(
                                selection, edited.id, card, edited.previous, cloud, editorOpen, showingDeviceContacts, deviceRefresh,
                                selectedState, contactsState, detailState, contactVariants, activeVariantKey, sourceConflicts,
                                preferences, viewPreference, detailDeviceRevision,
                            )
                        }
                    },
                )
                contact != null && selection != null -> Column(Modifier.verticalScroll(rememberScrollState())) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ContactAvatar(contact.card.contactDisplayName(display), contact.card.contactPhoto())
                        Spacer(Modifier.width(12.dp))
                        Text(contact.card.contactDisplayName(display), style = MaterialTheme.typography.titleLarge)
                    }
                    Spacer(Modifier.height(8.dp))
                    // Dialing goes through run, so it is blocked while busy and its failure shows
                    // in the status line.
                    ContactActions(contact.card.contactChannels(), !busy, onCompose) { number -> run { dial(number) } }
                    Spacer(Modifier.height(8.dp))
                    ContactProperties(contact.card)
                    ContactLinkedLocations(BookContact(selection, contact), cloud, busy) {}
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(
                            {
                                // The editor starts from the card's display name and only the
                                // editable kinds. sortedBy moves the name row to the top, because
                                // false sorts before true and the sort is stable for the other
                                // rows.
                                editor = ContactEditorState(
                                    contact.id,
                                    contact.card,
                                    contact.card.displayName,
                                    // A card without a structured name (a 4.0 card saved without given and family name) gets its empty row.
                                    contact.card.contactFields().filter { it.kind in EditableContactKinds }
                                        .let { fields -> if (fields.any { it.kind == VCardContactFieldKind.N }) fields else fields + VCardContactField(VCardContactFieldKind.N) }
                                        .sortedBy { it.kind != VCardContactFieldKind.N },
                                )
                                // Both the editor state and this flag must be set for the editor
                                // pane to show.
                                editorOpen.value = true
                            },
                            enabled = !busy && selection.book.writable,
                        ) { Text(tr("contacts.edit")) }
                        // Deleting only opens the confirmation; the dialog works on the contact
                        // that is open when it is shown.
                        TextButton({ dialog = ContactsDialog.DELETE_CONTACT }, enabled = !busy && selection.book.writable) {
                            Text(tr("contacts.delete"))
                        }
                    }
                }
                else -> Text(tr("contacts.select_contact"), Modifier.align(Alignment.Center))
            }
        }
    }

    // The enum state picks the open dialog. Each confirm runs through run, so it is blocked while
    // busy and shows its errors in the status line.
    when (dialog) {
        ContactsDialog.NEW_BOOK -> NewAddressBookDialog(busy, { dialog = null }) { name ->
            run {
                // New books are always created in the device repository. Selecting the book right
                // away makes the selection effect store it as the viewed book.
                val book = local.createMorgaBook(name)
                dialog = null
                selected = BookSelection(local, book)
            }
        }
        // The dialog receives run itself, so its discovery runs under the same busy guard as other
        // actions.
        ContactsDialog.CARDDAV -> CardDavBookDialog(busy, { dialog = null }, ::run) { name, source ->
            run {
                val book = local.connectCardDav(name, source)
                dialog = null
                selected = BookSelection(local, book)
                // The book is selected before its first refresh, so it stays selected even if the
                // refresh fails.
                local.refresh(book)
            }
        }
        ContactsDialog.DELETE_CONTACT -> {
            val contact = detail
            val selection = selected
            // If the contact or the book is gone by the time the dialog would show, the dialog
            // closes instead.
            if (contact == null || selection == null) {
                dialog = null
            } else {
                AlertDialog(
                    onDismissRequest = { dialog = null },
                    title = { Text(contact.card.contactDisplayName(display)) },
                    text = { Text(tr("contacts.delete_contact_confirm")) },
                    confirmButton = {
                        TextButton({
                            run {
                                // The dialog closes only after deleteContact returns; on failure
                                // it stays open and the status shows the error.
                                deleteContact(selection, contact, cloud, detailState)
                                dialog = null
                            }
                        }, enabled = !busy) { Text(tr("contacts.delete")) }
                    },
                    dismissButton = { TextButton({ dialog = null }) { Text(tr("common.cancel")) } },
                )
            }
        }
        ContactsDialog.FORMAT, ContactsDialog.UPGRADE -> {
            val selection = selected
            // The format and upgrade dialogs both need a selected book, and they close when there
            // is none.
            if (selection == null) {
                dialog = null
            } else if (dialog == ContactsDialog.FORMAT) {
                AddressBookFormatDialog(selection.book) { dialog = null }
            } else {
                // Upgrading can change cards, and only a reported change of a synchronized book
                // triggers a cloud sync.
                ContactVCardUpgradeDialog(ContactUpgradeRequest(selection), { dialog = null }) { changed ->
                    // Converted cards of a synchronized book also go to the MOrga cloud.
                    if (changed && selection.book.synchronized) run { cloud.synchronizeAddressBooks(selection.repository) }
                }
            }
        }
        null -> Unit
    }
    deleting?.let { deletion ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(tr("contacts.delete_book_title")) },
            text = {
                Column {
                    // The count is the size of the contacts set captured when the deletion was
                    // prepared, not the book's current size.
                    Text(
                        tr(
                            if (deletion.target.book.source != null) "contacts.remove_carddav_local" else "contacts.delete_book_confirm",
                            "name" to deletion.target.book.name,
                            "count" to deletion.contacts.size,
                        ),
                    )
                    // A book changed since the question was asked: the dialog stays with its current contacts.
                    if (bookError.value.isNotEmpty()) Text(bookError.value, color = MaterialTheme.colorScheme.error)
                }
            },
            confirmButton = {
                TextButton({
                    run {
                        bookError.value = ""
                        // deleteAddressBook receives the deletion state and bookError. When it
                        // returns, a null deleting state means the dialog is finished, while a set
                        // state keeps the dialog open with any message shown inside it.
                        deleteAddressBook(deletion.target.repository, cloud, deletion.target.book, deletion, publishing, i18n, deletingState, bookError)
                        if (deleting == null) {
                            // After the dialog closes, the selection and detail are cleared. Any
                            // message left in bookError then moves to the status line as a
                            // failure.
                            selected = null
                            detail = null
                            if (bookError.value.isNotEmpty()) {
                                failed = true
                                status = bookError.value
                            }
                        }
                    }
                }, enabled = !busy) { Text(tr("contacts.delete")) }
            },
            dismissButton = { TextButton({ deleting = null }) { Text(tr("common.cancel")) } },
        )
    }
}

/**
 * Stateless editor: every keystroke sends a copied ContactEditorState through onChange, and the
 * caller stores it. Fields are addressed by list position, so an edit replaces only its own row.
 * Rows are added with the buttons at the bottom, and onSave receives the current state.
 */
@Composable
private fun ContactEditor(
    state: ContactEditorState,
    legacy: Boolean,
    busy: Boolean,
    onChange: (ContactEditorState) -> Unit,
    onCancel: () -> Unit,
    onSave: (ContactEditorState) -> Unit,
) {
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            state.name,
            { onChange(state.copy(name = it)) },
            Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(tr("contacts.name")) },
        )
        state.fields.forEachIndexed { position, field ->
            if (field.kind == VCardContactFieldKind.TZ) {
                Text(tr(contactFieldLabel(field.kind)), style = MaterialTheme.typography.labelSmall)
                ContactTimeZoneEditor(field, legacy, !busy) { changed ->
                    onChange(state.copy(fields = state.fields.toMutableList().also { it[position] = changed }))
                }
                // Returning from the lambda skips to the next field, like a continue.
                return@forEachIndexed
            }
            if (field.kind == VCardContactFieldKind.N) {
                // Family and given names; the lists show contacts by these in the chosen order.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // In the vCard N order, component 0 is the family name and 1 the given name.
                    // The given name is shown first on screen.
                    listOf(1 to "contacts.name_given", 0 to "contacts.name_family").forEach { (component, label) ->
                        OutlinedTextField(
                            field.values[component].joinToString(" "),
                            { value ->
                                onChange(state.copy(fields = state.fields.toMutableList().also { it[position] = field.withValues(component, listOf(value)) }))
                            },
                            Modifier.weight(1f),
                            singleLine = true,
                            label = { Text(tr(label)) },
                        )
                    }
                }
                return@forEachIndexed
            }
            // Other kinds show and edit only the first value of the first component; a field with
            // no values shows empty text.
            OutlinedTextField(
                field.values.firstOrNull()?.firstOrNull().orEmpty(),
                { value ->
                    onChange(state.copy(fields = state.fields.toMutableList().also { it[position] = field.withValues(0, listOf(value)) }))
                },
                Modifier.fillMaxWidth(),
                singleLine = field.kind != VCardContactFieldKind.NOTE,
                label = { Text(tr(contactFieldLabel(field.kind))) },
                keyboardOptions = KeyboardOptions(
                    keyboardType = when (field.kind) {
                        VCardContactFieldKind.EMAIL -> KeyboardType.Email
                        VCardContactFieldKind.TEL -> KeyboardType.Phone
                        else -> KeyboardType.Text
                    },
                ),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton({ onChange(state.copy(fields = state.fields + VCardContactField(VCardContactFieldKind.EMAIL))) }) {
                Text("+ " + tr(contactFieldLabel(VCardContactFieldKind.EMAIL)))
            }
            TextButton({ onChange(state.copy(fields = state.fields + VCardContactField(VCardContactFieldKind.TEL))) }) {
                Text("+ " + tr(contactFieldLabel(VCardContactFieldKind.TEL)))
            }
            // A time zone row can be added only once, and a new one starts with the text value
            // type.
            if (state.fields.none { it.kind == VCardContactFieldKind.TZ }) {
                TextButton({ onChange(state.copy(fields = state.fields + VCardContactField(VCardContactFieldKind.TZ, editedTimeZoneValueType = "text"))) }) {
                    Text("+ " + tr(contactFieldLabel(VCardContactFieldKind.TZ)))
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Saving needs a non-blank name; the caller trims it before building the card.
            TextButton({ onSave(state) }, enabled = !busy && state.name.isNotBlank()) { Text(tr("common.save")) }
            TextButton(onCancel, enabled = !busy) { Text(tr("common.cancel")) }
        }
    }
}

@Composable
private fun NewAddressBookDialog(busy: Boolean, onDismiss: () -> Unit, onCreate: (String) -> Unit) {
    // The typed name lives only in this dialog and reaches onCreate untrimmed.
    var name by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("contacts.new_book")) },
        text = {
            OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(tr("contacts.name")) })
        },
        confirmButton = { TextButton({ onCreate(name) }, enabled = !busy && name.isNotBlank()) { Text(tr("common.save")) } },
        dismissButton = { TextButton(onDismiss) { Text(tr("common.cancel")) } },
    )
}

/**
 * Asks for a CardDAV server (or address book) URL with the user name and password, looks up the
 * address books found there and connects the one chosen.
 */
@Composable
private fun CardDavBookDialog(
    busy: Boolean,
    onDismiss: () -> Unit,
    run: (suspend () -> Unit) -> Unit,
    onConnect: (String, AddressBookSource) -> Unit,
) {
    var url by remember { mutableStateOf("https://") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Null means no lookup has been done yet. Editing the URL, user name or password resets it, so
    // listed books belong to the current entries.
    var found by remember { mutableStateOf<List<CardDavBook>?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("contacts.connect_carddav")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(url, { url = it; found = null }, singleLine = true, label = { Text(tr("contacts.carddav_origin_url")) })
                OutlinedTextField(username, { username = it; found = null }, singleLine = true, label = { Text(tr("contacts.username")) })
                OutlinedTextField(
                    password,
                    { password = it; found = null },
                    singleLine = true,
                    label = { Text(tr("contacts.password")) },
                    visualTransformation = PasswordVisualTransformation(),
                )
                found?.let { books ->
                    if (books.isEmpty()) Text(tr("contacts.carddav_origin_no_books"))
                    books.forEach { book ->
                        TextButton(
                            {
                                // The found book's URL replaces the typed one. The user name is
                                // trimmed, the password is kept untrimmed, and the writable flag
                                // and preferred vCard version come from the lookup.
                                onConnect(
                                    book.name,
                                    AddressBookSource(book.url, username.trim(), password, book.writable, book.preferredVCardVersion),
                                )
                            },
                            enabled = !busy,
                        ) { Text("${book.name} – ${book.url}") }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                { run { found = defaultAddressBookGateway().discover(AddressBookSource(url.trim(), username.trim(), password)) } },
                enabled = !busy && url.isNotBlank() && username.isNotBlank(),
            ) { Text(tr("contacts.carddav_discover")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(tr("common.cancel")) } },
    )
}

/** The translation key of a contact field's label. */
internal fun contactFieldLabel(kind: VCardContactFieldKind): String = "contacts.field.${kind.name.lowercase()}"

/** A card's fields, one line each: the field's label and its values. */
@Composable
fun ContactProperties(card: VCardDocument) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        card.contactFields().forEach { field ->
            val value = field.values.flatten().filter(String::isNotBlank).joinToString(", ")
            if (value.isNotEmpty()) {
                Column {
                    Text(tr(contactFieldLabel(field.kind)), style = MaterialTheme.typography.labelSmall)
                    Text(value)
                }
            }
        }
    }
}

/** Shown in place of the contact list when the book has no contacts. */
@Composable
fun EmptyContactList() {
    Text(tr("contacts.empty"), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
}
