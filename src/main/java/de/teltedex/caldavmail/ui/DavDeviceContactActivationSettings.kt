/*
 * Lets the user link a DAV address book to the device's contacts in a chosen direction, in two
 * steps. The entry composable keeps per-book state (direction, busy flag, error text, pending
 * choice) keyed on book.id, so picking another book resets all of it. The activate button makes
 * sure the address-book permission is held, then asks the activation object to review the book and
 * direction. The resulting choice opens the dialog, whose confirm runs the activation. Both steps
 * go through act, which launches on the caller's scope.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.permitsDeviceContactDirection
import de.teltedex.caldavmail.domain.defaultAddressBookGateway

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun DavDeviceContactActivationEntry(
    book: AddressBook,
    repository: AddressBookRepository,
    journal: EncryptedDavDeviceBindings,
    containers: DavDeviceContainers,
    device: String,
    scope: CoroutineScope,
) {
    val i18n = LocalMorgaI18n.current
    // Rebuilt only when book.id changes, so a different journal, repository or containers passed
    // in for the same id is not picked up.
    val activation = remember(book.id) {
        DavDeviceContactActivation(
            journal = journal,
            device = device,
            contacts = repository,
            devices = defaultAddressBookGateway(),
            containers = containers,
        )
    }
    // A read-only book starts at DAV_TO_DEVICE; a writable one starts at BOTH.
    var direction by remember(book.id) {
        mutableStateOf(
            if (book.writable) DavDeviceDirection.BOTH else DavDeviceDirection.DAV_TO_DEVICE,
        )
    }
    var busy by remember(book.id) { mutableStateOf(false) }
    var error by remember(book.id) { mutableStateOf<String?>(null) }
    var choice by remember(book.id) {
        mutableStateOf<DavDeviceContactActivationChoice?>(null)
    }

    // Runs one action at a time; a failure is shown as the error text.
    fun act(block: suspend () -> Unit) {
        // A second tap while an action is running is dropped. busy is set before launch, so even a
        // tap in the same frame is blocked.
        if (busy) return
        busy = true
        error = null
        scope.launch {
            try {
                block()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of showing up
                // as error text.
                throw cancelled
            } catch (e: Exception) {
                error = contactSyncError(e, i18n)
            } finally {
                // Runs on success, failure and cancellation, so the buttons are always re-enabled.
                busy = false
            }
        }
    }

    DavDeviceContactOrigin(book)
    DavDeviceContactDirectionChoices(
        book = book,
        selected = direction,
        busy = busy,
        onChoose = { direction = it },
    )
    TextButton(
        onClick = {
            act {
                // The permission is requested only when it is missing. If the request is refused,
                // error throws IllegalStateException, which act's catch turns into error text.
                if (!containers.hasPermission(DavDeviceKind.ADDRESS_BOOK) &&
                    !containers.requestPermission(DavDeviceKind.ADDRESS_BOOK)
                ) {
                    kotlin.error("dav_device.permission")
                }
                // A non-null choice makes this composable show the confirmation dialog below.
                choice = activation.review(book.id, direction)
            }
        },
        enabled = !busy && book.permitsDeviceContactDirection(direction),
    ) { activateLabel() }
    if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    // Without a pending review, the error is shown inline under the button. Once a review exists,
    // the error goes to the dialog instead.
    if (choice == null) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        return
    }
    // The lambdas below capture this exact review rather than reading the state again later.
    val review = choice!!
    DavDeviceContactActivationDialog(
        choice = review,
        busy = busy,
        stale = review.book != book,
        error = error,
        onDismiss = {
            if (!busy) {
                choice = null
                error = null
            }
        },
        onConfirm = {
            act {
                activation.activate(review)
                // Cleared only after activate returns normally. On failure the dialog stays open
                // and shows the error.
                choice = null
            }
        },
    )
}

@Composable
fun DavDeviceContactDirectionChoices(
    book: AddressBook?,
    selected: DavDeviceDirection,
    busy: Boolean,
    onChoose: (DavDeviceDirection) -> Unit,
) {
    // One radio row for each enum entry, in declaration order. Directions the book does not permit
    // are disabled, and a null book disables every row.
    DavDeviceDirection.entries.forEach { direction ->
        Row(verticalAlignment = Alignment.Top) {
            RadioButton(
                selected = selected == direction,
                onClick = { onChoose(direction) },
                enabled = !busy && book != null && book.permitsDeviceContactDirection(direction),
            )
            Text(
                tr(davDeviceDirectionLabel(direction, DavDeviceKind.ADDRESS_BOOK)),
                modifier = Modifier.weight(1f).padding(top = 12.dp),
            )
        }
    }
}

@Composable
fun DavDeviceContactActivationDialog(
    choice: DavDeviceContactActivationChoice,
    busy: Boolean,
    stale: Boolean,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Tapping outside is ignored while busy. Confirm is also disabled for a stale review.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onConfirm, enabled = !busy && !stale) { confirmLabel() }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { cancelLabel() } },
        title = { titleLabel() },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                DavDeviceContactOrigin(choice.book)
                Text(tr(davDeviceDirectionLabel(choice.direction, DavDeviceKind.ADDRESS_BOOK)))
                // The review's count fills the "count" placeholder of the explanation text.
                Text(
                    tr(
                        "contacts.device_setup_explanation",
                        "count" to choice.count,
                    ),
                )
                if (stale) {
                    Text(
                        tr("contacts.source_conflict_changed"),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Uses the same text key as the dialog's confirm button.
 */
@Composable
private fun activateLabel() = Text(tr("dav_device.activation.confirm"))

@Composable
private fun confirmLabel() = Text(tr("dav_device.activation.confirm"))

@Composable
private fun cancelLabel() = Text(tr("dav_device.activation.cancel"))

@Composable
private fun titleLabel() = Text(tr("contacts.device_configured"))
