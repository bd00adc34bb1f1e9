/*
 * Copies or moves one fixed set of device contacts into each chosen address-book and device target
 * in turn, then publishes one combined status. For each target, run hands a transfer lambda to
 * transferTo, which turns the result or any failure into a labelled summary added to a shared
 * list. After every target has run, the device refresh counter is bumped when a move happened or
 * any device target was used. The summaries, separated by blank lines, are then written into the
 * status state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.MorgaCloudController

import java.util.concurrent.CancellationException

private class AddressBookTransfer(
    private val move: Boolean,
    private val bookTargets: List<BookSelection>,
    private val deviceTargets: List<DeviceContactSource>,
    private val bookLabels: Map<String, String>,
    private val device: DeviceAddressBook,
    private val entries: List<DeviceAddressContact>,
    private val hasSubscription: Boolean,
    private val cloud: MorgaCloudController,
    private val i18n: MorgaI18n,
    private val deviceRefresh: MutableIntState,
    private val status: MutableState<String>
) {
    suspend fun run() {
        // Moving is only allowed into exactly one target.
        check(!move || bookTargets.size + deviceTargets.size == 1)
        val outcomes = mutableListOf<String>()
        bookTargets.forEach { target ->
            transferTo(
                entries,
                outcomes,
                i18n,
                bookLabels.getValue(target.key)
            ) { BookTransfer(device, target, entries, move, hasSubscription, cloud)() }
        }
        deviceTargets.forEach { target ->
            transferTo(
                entries,
                outcomes,
                i18n,
                target.label.ifBlank { i18n.text("contacts.phone_storage") }
            ) {
                DeviceContactTransfer(device, entries, target, move)()
            }
        }
        if (move || deviceTargets.isNotEmpty()) deviceRefresh.intValue += 1
        status.value = outcomes.joinToString("\n\n")
    }
    private suspend fun transferTo(
        entries: List<DeviceAddressContact>,
        outcomes: MutableList<String>,
        i18n: MorgaI18n,
        label: String,
        transfer: suspend () -> ContactTransferResult
    ) {
        // Each target's summary is built here, so a failed target does not stop the later targets
        // from running.
        val summary = try {
            transferStatus(i18n, transfer())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            "${transferStatus(i18n, ContactTransferResult(0, entries.size, 0))}\n${safeUiError(error)}"
        }
        outcomes.add("$label\n$summary")
    }
}
