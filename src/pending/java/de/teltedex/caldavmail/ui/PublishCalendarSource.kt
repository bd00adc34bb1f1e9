/*
 * Runs publish for a calendar source, then takes one of two paths. When prepareOnly is set, it
 * turns on the publication preference for the resolved account and closes. Otherwise it loads the
 * publication target and opens the manage view. publish must fill accountIdState before the
 * prepare-only branch reads it. Any failure other than cancellation is written to errorState, and
 * busyState is cleared on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarPublicationTarget
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.calendarPublicationPreferences
import java.util.concurrent.CancellationException

internal suspend fun publishCalendarSource(
    prepareOnly: Boolean,
    id: String,
    onClose: () -> Unit,
    controller: MorgaCloudController,
    deviceScoped: Boolean,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    store: CalendarEventStore,
    gateway: DeviceCalendarGateway,
    includeDevice: Boolean,
    name: String,
    publication: CalendarPublicationTarget,
    onSharingChanged: () -> Unit,
    accountIdState: MutableState<String?>,
    hasPublicationState: MutableState<Boolean>,
    targetState: MutableState<CalendarPublicationTarget?>,
    manageState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>
) {
    try {
        publish(
            accounts,
            reader,
            store,
            gateway,
            includeDevice,
            id,
            controller,
            name,
            deviceScoped,
            publication,
            onSharingChanged,
            accountIdState,
            hasPublicationState
        )
        if (prepareOnly) {
            // If publish leaves the account id null, the IllegalArgumentException thrown here is
            // caught below and becomes an error message, so onClose is not called.
            val accountId = accountIdState.value ?: throw IllegalArgumentException("Required value was null.")
            calendarPublicationPreferences.set(accountId, id, true)
            onClose()
        } else {
            // If this call throws, targetState and manageState both stay unchanged, so the manage
            // view does not open.
            val target = controller.calendarPublicationTarget(id, deviceScoped)
            targetState.value = target
            manageState.value = true
        }
    } catch (error: CancellationException) {
        // Rethrown so a cancelled coroutine keeps propagating instead of showing an error.
        throw error
    } catch (error: Exception) {
        errorState.value = safeUiError(error)
    } finally {
        busyState.value = false
    }
}
