/*
 * Saves a reader's mailbox as a contact, either in a device address book or in a local or cloud
 * book, and loads the writable device sources once permission is granted. Both functions report
 * only through the passed callbacks. They rethrow cancellation so coroutine cancellation still
 * propagates, turn other failures into a message for the user, and clear the busy flag in finally,
 * even on an early return.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.acceptsMailContact
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.deviceContactBookKey
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore

import java.util.concurrent.CancellationException

/**
 * A device source wins when both it and the device are present. When neither that pair nor a book
 * is selected, the function returns without calling onSaved or onError.
 */
internal suspend fun addReaderContact(
    selectedDevice: DeviceContactSource?,
    device: DeviceAddressBook?,
    address: ReaderMailbox,
    selectedBook: BookSelection?,
    permissionDenied: String,
    sourceUnavailable: String,
    accountChanged: String,
    onSaved: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
) {
    try {
        val added = when {
            selectedDevice != null && device != null ->
                device.addMailContact(selectedDevice, address.name, address.email)
            selectedBook != null -> {
                val repository = selectedBook.repository
                val book = selectedBook.book
                // Cloud books may only be changed while the same account is still signed in.
                val sameAccount =
                    repository.scope == "local" ||
                        defaultMorgaCloudSessionStore().load()?.userId == repository.scope
                // check throws an IllegalStateException carrying the accountChanged text, which
                // falls into the generic branch of the catch below.
                check(sameAccount) { accountChanged }
                val cloud = defaultMorgaCloudController()
                if (book.synchronized) cloud.synchronizeAddressBooks(repository)
                if (book.source != null) {
                    repository.refresh(book)
                }
                // Sync and refresh run before the insert. They run again afterwards only when
                // addMailContact reports a change, so an unchanged book costs no extra round trip.
                repository.addMailContact(book.id, address.name, address.email).also { changed ->
                    if (changed) {
                        if (book.source != null) repository.refresh(book)
                        if (book.synchronized) cloud.synchronizeAddressBooks(repository)
                    }
                }
            }
            else -> return
        }
        onSaved(added)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Errors are told apart by message text: the two contacts keys map to the caller's
        // strings.
        onError(
            when (error.message) {
                "contacts.android_permission" -> permissionDenied
                "contacts.source_unavailable" -> sourceUnavailable
                else -> safeUiError(error)
            },
        )
    } finally {
        onBusy(false)
    }
}

/**
 * Asks for access to the device's address books; once granted, the writable sources that take
 * mail contacts are loaded and, when nothing is selected yet, the preferred one is selected.
 */
internal suspend fun requestDeviceAccess(
    device: DeviceAddressBook,
    deniedMessage: String,
    setSources: (List<DeviceContactSource>) -> Unit,
    selectedKey: String?,
    setSelectedKey: (String?) -> Unit,
    preferredKey: String?,
    setGranted: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onBusyChange: (Boolean) -> Unit,
) {
    try {
        if (!device.requestPermission()) {
            onError(deniedMessage)
            return
        }
        val sources = device.writableSources().filter(DeviceContactSource::acceptsMailContact)
        setSources(sources)
        if (selectedKey == null) {
            // The preferred key is kept only if some source's key, after deviceContactBookKey,
            // equals it; otherwise null is set. An existing selection is left as it is.
            setSelectedKey(preferredKey?.takeIf { key -> sources.any { deviceContactBookKey(it.key) == key } })
        }
        // This is reached only after the sources are set, so a failure while loading leaves the
        // granted state unchanged.
        setGranted(true)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        onError(safeUiError(error))
    } finally {
        onBusyChange(false)
    }
}
