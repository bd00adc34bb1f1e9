/*
 * A Compose settings section lists the address books from the local repository and, when a cloud
 * session is saved, from that user's repository, and lets the user create, rename and delete the
 * ones that canPublishToAndroid accepts. A LaunchedEffect reloads the list whenever
 * addressBookRevision or morgaCloudSessionChanges emits. Every change goes through the local
 * update helper, which lets one action run at a time, clears status and error first, and turns
 * failures into localized text. Creating a book runs createManagedMorgaBook, then
 * publishNewMorgaBook for the device permission, then syncManagedMorgaBook; deleting first gathers
 * the book's contact ids and then asks for confirmation in a dialog.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.canPublishToAndroid
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.deviceBookPublishing
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
fun MorgaAddressBookSettings() {
    // These objects are remembered so recomposition reuses the same instances; local is built
    // without a user id, while the load effect builds a second repository scoped to the signed-in
    // user.
    val local = remember { defaultAddressBookRepository() }
    val cloud = remember { defaultMorgaCloudController() }
    val publishing = remember { deviceBookPublishing() }
    val scope = rememberCoroutineScope()
    val i18n = LocalMorgaI18n.current
    val revision by addressBookRevision.collectAsState()
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    var books by remember { mutableStateOf<List<BookSelection>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var unlocked by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var creating by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<AddressBookDeletion?>(null) }
    // The MutableState object is kept, not only its delegate, so renameBook can receive it and
    // decide itself whether the rename dialog closes.
    val renamingState = remember { mutableStateOf<BookSelection?>(null) }
    var renaming by renamingState
    var status by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // Runs one change at a time; detach failures carry their own message key.
    fun update(action: suspend () -> Unit) {
        // The flag is checked and set before launching, so a second tap while an action is still
        // running returns at once instead of starting a parallel change.
        if (saving) return
        saving = true
        status = null
        error = null
        scope.launch {
            try {
                action()
            } catch (failure: CancellationException) {
                // Cancellation is rethrown so leaving the composition stops the action without
                // showing an error; finally still resets saving.
                throw failure
            } catch (failure: Exception) {
                // Only these three exact messages are used as translation keys; every other
                // message, including null, goes to contactSyncError, so requireNotNull cannot fail
                // in the first branch.
                error = when (failure.message) {
                    "contacts.detach_book_changed",
                    "contacts.detach_conflict",
                    "contacts.detach_pending_carddav",
                    -> i18n.text(requireNotNull(failure.message))
                    else -> contactSyncError(failure, i18n)
                }
            } finally {
                saving = false
            }
        }
    }

    // A change to either key cancels a load that is still running and starts a fresh one.
    LaunchedEffect(revision, sessionRevision) {
        try {
            val session = cloud.loadSavedSession()
            val signedInRepository = session?.let { defaultAddressBookRepository(it.userId) }
            // Without a saved session the vault counts as locked, which shows the login hint
            // below.
            unlocked = session != null && cloud.isVaultUnlocked(session)
            // For example, local books "Work" and "Alpha" plus a cloud book "Family" come out as
            // Alpha, Family, Work, whichever repository each came from.
            books = listOfNotNull(local, signedInRepository).flatMap { repository ->
                // The collected mail addresses are not shown as a managed book.
                repository.books().filter { it.id != "collected-mail-addresses" }.map { book -> BookSelection(repository, book) }
            }.sortedBy { it.book.name }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            error = safeUiError(failure)
        } finally {
            // Nothing sets loading back to true, so the progress bar shows only during the first
            // load and while an action is saving.
            loading = false
        }
    }
    // The contact sources and their migration wrap this section; the desktop reports no device
    // sources, so the CardDAV-backed books are listed there.
    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) { LocalContactSourceSettings(books, cloud, revision) {
        SettingsDisclosure("contacts.morga_address_books") {
            CenteredSettingsAction {
                OutlinedButton(onClick = { creating = true }, enabled = !saving) { Text(tr("contacts.new_book")) }
            }
            if (loading || saving) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The index counts only the filtered books, so a divider appears just between rows
            // that are actually shown.
            books.filter { it.book.canPublishToAndroid() }.forEachIndexed { index, selection ->
                if (index > 0) SettingsItemDivider()
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        selection.book.name,
                        modifier = Modifier.weight(1f).align(Alignment.CenterVertically).padding(end = 8.dp),
                    )
                    TextButton(onClick = { renaming = selection }, enabled = !saving) { Text(tr("contacts.rename")) }
                    val deleteLabel = tr("contacts.delete_book_named", "name" to selection.book.name)
                    IconButton(
                        onClick = {
                            update {
                                // Contact ids are read inside update, so the progress bar shows
                                // meanwhile and a read failure lands in error; the id set is the
                                // snapshot later passed to deleteMorgaBook.
                                deleting = AddressBookDeletion(
                                    selection,
                                    selection.repository.contacts(selection.book.id).mapTo(HashSet()) { it.id },
                                )
                            }
                        },
                        modifier = Modifier.semantics { contentDescription = deleteLabel },
                        enabled = !saving,
                    ) { Text("×") }
                }
            }
            if (!unlocked && books.any { it.book.canPublishToAndroid() }) {
                Text(tr("contacts.login_needed"), style = MaterialTheme.typography.bodySmall)
            }
            status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        }
    } }
    renaming?.let { selection ->
        NameSettingsDialog(tr("webdb.rename_book"), selection.book.name, { renaming = null }) { name ->
            // A cloud book is renamed only while its account is signed in; on failure the dialog stays open.
            update { renameBook(selection, cloud, name, i18n, renamingState) }
        }
    }
    if (creating) {
        // creating is cleared before the action runs, so a failure appears in the section's error
        // text rather than in the dialog.
        AddressBookAddDialog(false, { creating = false }) { name, _ ->
            creating = false
            update {
                val created = createManagedMorgaBook(name, cloud)
                // When permission is refused the book still exists and is synchronized; only the
                // status line reports it.
                val granted = publishNewMorgaBook(publishing, i18n)
                if (!granted) {
                    status = i18n.text("contacts.android_sync_unavailable")
                }
                syncManagedMorgaBook(cloud, created)
            }
        }
    }
    deleting?.let { deletion ->
        val (repository, book) = deletion.target
        // deleting is cleared only after a successful delete, so a failure keeps the dialog open
        // and shows the error inside it.
        AlertDialog(
            onDismissRequest = { if (!saving) deleting = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        update {
                            repository.deleteMorgaBook(book.id, deletion.contacts)
                            // Only books marked synchronized push the deletion to the cloud; other
                            // books are removed locally only.
                            if (book.synchronized) cloud.synchronizeAddressBooks(repository)
                            deleting = null
                        }
                    },
                    enabled = !saving,
                ) { Text(tr("contacts.delete")) }
            },
            dismissButton = {
                TextButton(onClick = { deleting = null }, enabled = !saving) { Text(tr("common.cancel")) }
            },
            title = { Text(tr("contacts.delete_book_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        tr(
                            "contacts.delete_book_confirm",
                            "name" to book.name,
                            "count" to deletion.contacts.size,
                        ),
                    )
                    if (book.synchronized) {
                        Text(tr("contacts.delete_book_synced"))
                    }
                    // The device note appears only when a publishing helper exists.
                    if (publishing != null) {
                        Text(tr("contacts.delete_book_android"))
                    }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}

/**
 * Fails with an IllegalStateException unless the saved session's accountPlan is "abo"; within
 * update that failure becomes the section's error text.
 */
suspend fun createManagedMorgaBook(
    name: String,
    cloud: MorgaCloudController,
): BookSelection {
    val session = cloud.loadSavedSession()?.takeIf { it.accountPlan == "abo" }
        ?: error("Diese MOrga-Cloud-Funktion benötigt den Abo-Zugriff.")
    val repository = defaultAddressBookRepository(session.userId)
    // A managed book is synchronized with the cloud from the start.
    val created = repository.createMorgaBook(name)
    // Enabling the book right after creating it is what makes it a managed book.
    repository.enable(created.id, true)
    // Books are read again so the returned book reflects the enabled state; single throws if the
    // id is missing or appears twice.
    return BookSelection(repository, repository.books().single { it.id == created.id })
}

suspend fun syncManagedMorgaBook(
    cloud: MorgaCloudController,
    target: BookSelection,
) {
    // Each guard returns quietly, so an unsynchronized book, no session, another user or a locked
    // vault all skip synchronizing without an error.
    if (!target.book.synchronized) return
    val session = cloud.loadSavedSession() ?: return
    // Comparing the repository scope with the session user keeps a book owned by another user, or
    // by the unscoped local repository, from being synchronized under the current session.
    if (session.userId != target.repository.scope || !cloud.isVaultUnlocked(session)) return
    cloud.synchronizeAddressBooks(target.repository)
}

suspend fun publishNewMorgaBook(
    publishing: DeviceBookPublishing?,
    i18n: MorgaI18n,
): Boolean {
    // With no publishing helper there is nothing to grant, so true is returned and no status
    // message is set.
    if (publishing == null) return true
    return try {
        publishing.requestPermission()
    } catch (failure: CancellationException) {
        throw failure
    } catch (failure: Exception) {
        // The failure is rewrapped with localized text, so the conflict key gets its own message
        // and any other failure the generic one, while the cause is kept.
        throw IllegalStateException(
            when (failure.message) {
                "contacts.android_sync_conflict" -> i18n.text("contacts.android_sync_conflict")
                else -> i18n.text("contacts.android_sync_failed")
            },
            failure,
        )
    }
}
