/*
 * Removes a CardDAV address book's connection. For a cloud book, it first checks that the book's
 * account is still the one signed in. If a device binding is to be deleted, it obtains
 * address-book permission. It then removes the connection through device contact management when a
 * device id is given, or directly through the repository otherwise. Any failed check or a false
 * removal result throws with a localized message, so removing is cleared only on success.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactManagement
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.DavDeviceStopAction
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookGateway

// Plattform-DAV-Anbindung aufheben und optional geräteeigene Adressbuchgruppe
// entfernen.
internal class CardDavRemoveAction(
    private val selection: BookSelection,
    private val cloud: MorgaCloudController,
    private val containers: DavDeviceContainers,
    private val device: String?,
    private val journal: EncryptedDavDeviceBindings,
    private val i18n: MorgaI18n,
    private val deviceState: State<Pair<Boolean, DavDeviceBinding?>>,
    private val deviceAction: MutableState<DavDeviceStopAction>,
    private val removing: MutableState<BookSelection?>,
) {
    suspend fun run() {
        // Cloud-Adressbuch: nur fortfahren, wenn dieses Konto gerade
        // angemeldet ist.
        if (selection.repository.scope != "local") {
            // A missing session gives a null userId, which cannot equal a non-"local" scope, so a
            // sign-out also blocks removal.
            val session = cloud.loadSavedSession()
            if (session?.userId != selection.repository.scope) {
                error(i18n.text("contacts.exchange_account_changed"))
            }
        }
        // Permission matters only when a binding exists and DELETE is chosen; because of the
        // short-circuit ||, requestPermission runs only if hasPermission returned false.
        if (deviceState.value.second != null && deviceAction.value == DavDeviceStopAction.DELETE) {
            val permitted = containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) ||
                containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)
            if (!permitted) error(i18n.text("dav_device.permission"))
        }
        val api = selection.repository
        val book = selection.book
        val removed = // Ohne Gerät entfernt das Repository die CardDAV-Verbindung selbst.
            if (device != null) {
                val management = DavDeviceContactManagement(
                    journal,
                    device,
                    api,
                    DavDeviceContactController(
                        journal,
                        device,
                        api,
                        defaultAddressBookGateway(),
                    ),
                    containers,
                )
                val action = deviceAction.value
                // For a book named "Work", this passes the book name "Work" under the key "name"
                // into the localized backup-name text; selectedName below is true only for DELETE.
                val displayName = i18n.text("contacts.device_backup_name", mapOf("name" to selection.book.name))
                val selectedName = deviceAction.value == DavDeviceStopAction.DELETE
                val containerAllowed = deviceState.value.second
                management.removeConnection(
                    book,
                    action,
                    displayName,
                    selectedName,
                    containerAllowed,
                )
            } else {
                api.removeCardDavConnection(book)
            }
        // A false result from either branch lands here, and removing keeps its selection.
        if (!removed) error(i18n.text("contacts.detach_book_changed"))
        removing.value = null
    }
}
