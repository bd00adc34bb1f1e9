/*
 * Handles a submit from the add-address-book dialog: it links the chosen CardDAV source URL to the
 * contact origin, syncs, then checks the connection. Any failure becomes a message in the dialog's
 * error state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController

import java.util.concurrent.CancellationException

internal suspend fun addressBookAddDialogSubmit(
    cloud: MorgaCloudController,
    link: ContactSourceLink,
    source: AddressBookSource,
    i18n: MorgaI18n,
    error: MutableState<String?>,
    pendingSource: MutableState<AddressBookSource?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A missing repository makes checkNotNull throw IllegalStateException, which the generic
        // catch shows as an error.
        val account: AddressBookRepository = checkNotNull(cloud.contactOriginsRepository())
        account.assignContactCardDavOrigin(
            link.deviceKey,
            link.sourceKey,
            link.label,
            source.url,
        )
        cloud.syncContactOriginsIfUnlocked(account)
        account.checkCardDavConnection(source)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so that it is not shown as a sync error.
        throw cancelled
    } catch (failure: Exception) {
        error.value = contactSyncError(failure, i18n)
    } finally {
        // This runs on success, failure and cancellation, so the dialog is never left busy.
        pendingSource.value = null
        busy.value = false
    }
}
