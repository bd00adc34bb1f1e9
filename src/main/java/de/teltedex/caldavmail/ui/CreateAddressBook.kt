/*
 * Checks a CardDAV address book source against the cloud's contact origins, then either creates
 * the book at once or holds the source for a later decision. Results and failures go back through
 * the passed MutableState holders, and busy is cleared in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import java.util.concurrent.CancellationException

internal suspend fun createAddressBook(
    cloud: MorgaCloudController?,
    source: AddressBookSource,
    onCreate: (String, AddressBookSource) -> Unit,
    i18n: MorgaI18n,
    unclassified: MutableState<List<ContactSourceLink>>,
    name: MutableState<String>,
    pendingSource: MutableState<AddressBookSource?>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        val origins = cloud?.contactOriginsRepository()
        val localBook = defaultAddressBookRepository().findCardDavConnection(source)
        // With no cloud, the check is skipped and the unclassified list becomes empty, so the book
        // is created directly.
        origins?.checkCardDavConnection(source, localBook?.id)
        unclassified.value = origins?.unclassifiedContactSourceLinks().orEmpty()
        // Without unclassified contact sources the book is created directly; otherwise the source waits for a decision.
        if (unclassified.value.isEmpty()) {
            onCreate(name.value.trim(), source)
        } else {
            pendingSource.value = source
        }
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation ends the call instead of showing as an error.
        throw exception
    } catch (exception: Exception) {
        error.value = contactSyncError(exception, i18n)
    } finally {
        busy.value = false
    }
}
