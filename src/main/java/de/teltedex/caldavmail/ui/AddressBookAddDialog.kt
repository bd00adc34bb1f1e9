/*
 * Collects a new address book in one dialog, either a plain named book or one taken from a CardDAV
 * server. For CardDAV, the confirm button runs discoverAddressBooks with the typed address and
 * credentials, and the books it finds become buttons. Choosing a book runs createAddressBook.
 * While pendingSource then holds a source, the dialog lists the unclassified device links for
 * assignment through addressBookAddDialogSubmit, and a continue button hands pendingName and the
 * source to onCreate. The suspend helpers receive the state holders themselves rather than their
 * values, so whatever they write from their coroutines shows up in the dialog.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController
import kotlinx.coroutines.launch

/**
 * A new address book: the name alone, or with [cardDav] a CardDAV server (or book) address with
 * user name and password, whose address books are looked up and one of them chosen. [onCreate]
 * gets the name and, for CardDAV, the chosen book's connection, once the account of [cloud] (when
 * signed in) knows no other book of that collection.
 */
@Composable
internal fun AddressBookAddDialog(
    cardDav: Boolean,
    onDismiss: () -> Unit,
    cloud: MorgaCloudController? = null,
    onCreate: (String, AddressBookSource?) -> Unit,
) {
    // The scope belongs to the dialog's composition, so a discovery or creation still running is
    // cancelled when the dialog leaves the screen.
    val scope = rememberCoroutineScope()
    // Read here in composition and handed to the suspend helpers, which run in coroutines and
    // cannot read a composition local themselves.
    val i18n = LocalMorgaI18n.current
    // Device source links of the account without a CardDAV origin: before a CardDAV book is
    // connected, the user says whether one of them comes from it (createAddressBook).
    val unclassified = remember { mutableStateOf<List<ContactSourceLink>>(emptyList()) }
    // Non-null while a chosen book waits for the device-link question; as long as it is set, the
    // list of discovered books is hidden.
    val pendingSource = remember { mutableStateOf<AddressBookSource?>(null) }
    // The name that finally reaches onCreate after the link question, because the name field may
    // be blank and then be replaced by the server's book name.
    val pendingName = remember { mutableStateOf("") }
    // Error text of assigning a device link; null shows nothing, and it is cleared each time
    // another assignment starts.
    val assignError = remember { mutableStateOf<String?>(null) }
    var name by remember { mutableStateOf("") }
    // The field starts with the scheme already filled in, and that prefix alone already satisfies
    // the non-blank check of the discover button.
    var url by remember { mutableStateOf("https://") }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    val discovered = remember { mutableStateOf<List<CardDavBook>>(emptyList()) }
    // True once a search was started; editing the address, user name or password sets it back to
    // false, so a list found with older input stays hidden until the next search.
    var searched by remember { mutableStateOf(false) }
    // Kept as a state object and also read through busy, because the helpers get busyState itself
    // to write into.
    val busyState = remember { mutableStateOf(false) }
    val busy by busyState
    // An empty string means no error; the discovered list is only shown while this is empty.
    val errorState = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr(if (cardDav) "contacts.connect_carddav" else "contacts.new_book")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(tr("contacts.name")) })
                if (cardDav) {
                    OutlinedTextField(url, { url = it; searched = false }, singleLine = true, label = { Text(tr("contacts.carddav_origin_url")) })
                    OutlinedTextField(username, { username = it; searched = false }, singleLine = true, label = { Text(tr("contacts.username")) })
                    OutlinedTextField(
                        password,
                        { password = it; searched = false },
                        singleLine = true,
                        label = { Text(tr("contacts.password")) },
                        visualTransformation = PasswordVisualTransformation(),
                    )
                    // The found books appear only after a search that is not running, has left no
                    // error and has no link question open. An empty result then shows the no-books
                    // text instead of buttons.
                    discovered.value.takeIf { searched && !busy && errorState.value.isEmpty() && pendingSource.value == null }?.let { books ->
                        if (books.isEmpty()) Text(tr("contacts.carddav_origin_no_books"))
                        books.forEach { book ->
                            TextButton(
                                {
                                    // A blank name takes the name the server gives the book.
                                    pendingName.value = name.trim().ifEmpty { book.name }
                                    // Busy is set before the launch, so the book buttons and the
                                    // discover button are disabled while the creation runs.
                                    busyState.value = true
                                    errorState.value = ""
                                    scope.launch {
                                        // The user name is trimmed but the password is passed as
                                        // typed. The book's own address, writability and preferred
                                        // vCard version come from discovery.
                                        createAddressBook(
                                            cloud,
                                            AddressBookSource(book.url, username.trim(), password, book.writable, book.preferredVCardVersion),
                                            onCreate, i18n, unclassified, pendingName, pendingSource, errorState, busyState,
                                        )
                                    }
                                },
                                enabled = !busy,
                            ) { Text("${book.name} – ${book.url}") }
                        }
                    }
                }
                // While a source waits, each unclassified link is offered as an assignment,
                // followed by a button that goes on without assigning any.
                pendingSource.value?.let { source ->
                    Text(tr("contacts.linked_source_assign_carddav"))
                    unclassified.value.forEach { link ->
                        TextButton(
                            {
                                busyState.value = true
                                assignError.value = null
                                scope.launch {
                                    addressBookAddDialogSubmit(requireNotNull(cloud), link, source, i18n, assignError, pendingSource, busyState)
                                }
                            },
                            enabled = !busy,
                        ) { Text(tr("contacts.linked_source_assign_message", "source" to link.label)) }
                    }
                    // Continuing hands the held name and source to onCreate whether or not a link
                    // was assigned.
                    TextButton({ onCreate(pendingName.value, source) }, enabled = !busy) { Text(tr("contacts.migration_origin_continue")) }
                }
                assignError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                errorState.value.takeIf { it.isNotEmpty() }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            if (cardDav) {
                TextButton(
                    {
                        busyState.value = true
                        errorState.value = ""
                        searched = true
                        scope.launch {
                            // Discovery gets a source built from only the address, user name and
                            // password, with the remaining fields left to their defaults; the book
                            // chosen later supplies its own address.
                            discoverAddressBooks(AddressBookSource(url.trim(), username.trim(), password), discovered, errorState, busyState)
                        }
                    },
                    enabled = !busy && url.isNotBlank() && username.isNotBlank(),
                ) { Text(tr("contacts.carddav_discover")) }
            } else {
                // A plain book needs only a non-blank name, which is passed trimmed together with
                // a null source.
                TextButton({ onCreate(name.trim(), null) }, enabled = name.isNotBlank()) { Text(tr("common.save")) }
            }
        },
        dismissButton = { TextButton(onDismiss) { Text(tr("common.cancel")) } },
    )
}
