/*
 * A settings dialog for choosing which contact book is preferred for new contacts. The outlined
 * button sets open, and the effect keyed on open then loads the stored preference, the books of a
 * default repository and of one scoped to the signed-in user, and the device contact sources that
 * can create contacts. Each row of the dialog calls preferredContactBookSave, which persists the
 * row's key and closes the dialog on success. A separate button calls
 * preferredContactBookDeviceAccess to request device permission. Both helpers report back through
 * setter lambdas, and busy disables every action while one runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.matchesContactBookPreference
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

@Composable
internal fun PreferredContactBookSettings() {
    val preferences = remember { defaultPreferencesStore() }
    val device = remember { defaultDeviceAddressBook() }
    val coroutines = rememberCoroutineScope()
    // Holds a selection key, or "" when no book is preferred; the radio buttons compare against
    // it.
    var preferred by remember { mutableStateOf("") }
    var books by remember { mutableStateOf<List<BookSelection>>(emptyList()) }
    var deviceSources by remember { mutableStateOf<List<DeviceContactSource>>(emptyList()) }
    var deviceAccess by remember { mutableStateOf(false) }
    var open by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val phoneStorage = tr("contacts.phone_storage")
    val i18n = LocalMorgaI18n.current
    // Device sources with a blank label fall back to the phone-storage text before the combined
    // map is made unique; remember recomputes only when books, sources, i18n or that text change.
    val labels = remember(books, deviceSources, i18n, phoneStorage) {
        (contactBookLabels(books, i18n) + deviceSources.associate {
            deviceContactBookKey(it.key) to it.label.ifBlank { phoneStorage }
        }).withUniqueContactLabels()
    }
    // Only writable books qualify; the collected-addresses book is excluded.
    val choices = (books
        .filter { it.book.writable && it.book.id != "collected-mail-addresses" }
        .map { it.key } +
        deviceSources.map { deviceContactBookKey(it.key) })
        .map { it to labels.getValue(it) }
        .sortedBy { it.second.lowercase() }

    // Keyed on open, so the load runs again each time the dialog opens; when it closes the effect
    // returns without touching any state.
    LaunchedEffect(open) {
        if (!open) return@LaunchedEffect
        busy = true
        error = null
        try {
            // A missing stored value becomes "", the same as no preference.
            preferred = preferences.loadUiValue("preferred-contact-book").orEmpty()
            val userId = defaultMorgaCloudSessionStore().load()?.userId
            // The default repository is always asked; the user-scoped one is added only when a
            // saved session has a userId.
            val repositories = listOfNotNull(
                defaultAddressBookRepository(),
                userId?.let(::defaultAddressBookRepository),
            )
            books = repositories.flatMap { repository ->
                repository.books().map { BookSelection(repository, it) }
            }
            // A stored value that matches a loaded book is replaced by that selection's key, so
            // preferred == id can select its row; an unmatched value, such as a device key, is
            // kept unchanged.
            preferred = books.firstOrNull { selection ->
                matchesContactBookPreference(
                    preferred,
                    selection.repository.scope,
                    selection.book.id,
                )
            }?.let { it.key } ?: preferred
            // Device contacts can be denied by the platform; fall back to none.
            deviceSources = try {
                // With no device address book, access stays false and the source list is empty.
                deviceAccess = device?.hasLinkedReadPermission() == true
                device?.writableSources().orEmpty().filter { it.canCreate }
            } catch (denied: SecurityException) {
                emptyList()
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so that leaving the composition stops the load instead of
            // showing it as an error.
            throw cancelled
        } catch (failure: Exception) {
            error = safeUiError(failure)
        } finally {
            // Cleared on success, on failure and on cancellation alike.
            busy = false
        }
    }

    OutlinedButton({ open = true }) { Text(tr("contacts.preferred_book")) }
    if (open) SettingsPageDialog(
        onDismissRequest = { open = false },
        title = { Text(tr("contacts.preferred_book")) },
        text = {
            Column(
                (if (LocalMobileSettingsPages.current) Modifier.fillMaxSize()
                else Modifier.heightIn(max = 360.dp))
                    .verticalScroll(rememberScrollState()),
            ) {
                Text(tr("contacts.preferred_book_help"))
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // Offered only when a device address book exists and read permission was not
                // already found.
                device?.takeIf { !deviceAccess }?.let {
                    TextButton({
                        // Set before the launch so the buttons disable at once; the helper clears
                        // it in its finally block.
                        busy = true
                        error = null
                        coroutines.launch {
                            preferredContactBookDeviceAccess(
                                it, i18n, { deviceSources = it },
                                { deviceAccess = it }, { error = it }, { busy = it },
                            )
                        }
                    }, enabled = !busy) { Text(tr("contacts.device_permission")) }
                }
                (listOf("" to tr("contacts.no_preferred_book")) + choices).forEach { (id, label) ->
                    TextButton({
                        busy = true
                        error = null
                        coroutines.launch {
                            // Every row, including the leading "" row for no preference, saves its
                            // own key.
                            preferredContactBookSave(
                                preferences, id, { preferred = it },
                                { open = it }, { error = it }, { busy = it },
                            )
                        }
                    }, enabled = !busy) {
                        // No click handler of its own; the surrounding TextButton handles the tap.
                        RadioButton(preferred == id, null)
                        Spacer(Modifier.width(8.dp))
                        Text(label)
                    }
                }
            }
        },
        confirmButton = {
            TextButton({ open = false }) { Text(tr("common.close")) }
        },
        pageTitle = tr("contacts.preferred_book"),
    )
}

/**
 * Saves [id] as the preferred book ("" for none); on success the choice is shown and the dialog
 * closes, a failure stays in the dialog.
 */
private suspend fun preferredContactBookSave(
    preferences: PreferencesStore,
    id: String,
    setPreferred: (String) -> Unit,
    setOpen: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // State changes only after the value is stored, so a failed save leaves the previous
        // choice shown and the dialog open with an error.
        preferences.saveUiValue("preferred-contact-book", id)
        setPreferred(id)
        setOpen(false)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        setError(safeUiError(failure))
    } finally {
        setBusy(false)
    }
}

/** Asks for the device's contacts; once granted, its sources that take new contacts are offered. */
private suspend fun preferredContactBookDeviceAccess(
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    setSources: (List<DeviceContactSource>) -> Unit,
    setAccess: (Boolean) -> Unit,
    setError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        // A refusal sets a localized error and returns; the finally block still clears busy.
        if (!device.requestPermission()) {
            setError(i18n.text("contacts.android_permission"))
            return
        }
        // Uses the same canCreate filter as the initial load, so both paths offer the same
        // sources.
        setSources(device.writableSources().filter { it.canCreate })
        // Setting access to true hides the permission button once the sources are in place.
        setAccess(true)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (failure: Exception) {
        setError(safeUiError(failure))
    } finally {
        setBusy(false)
    }
}
