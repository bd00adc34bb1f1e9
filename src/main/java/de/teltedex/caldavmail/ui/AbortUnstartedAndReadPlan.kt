/*
 * Aborts a binding's unstarted direction change, then reviews the detached binding that results as
 * a reconnect plan. The account key, direction and plan are written into the shared Compose states
 * that readPlan reads and fills.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionSource

internal suspend fun abortUnstartedAndReadPlan(
    directionController: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    accountKeyState: MutableState<String>,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    directionState: MutableState<DavDeviceDirection?>,
    planState: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    // The abort is keyed by id and generation. The review below works on the binding returned
    // here, not on the caller's copy.
    val detached = directionController.abortUnstarted(binding.id, binding.generation)
    // The account key is taken from the binding as it was before the abort.
    setAccountKey(accountKeyState, binding.calendarConnectionSource().accountKey)
    // The account key was just set, so readPlan keeps it unless it is blank. The direction comes
    // from the detached binding only when none is chosen yet.
    readPlan(
        bindings = bindings,
        device = device,
        originals = originals,
        accountKeyState = accountKeyState,
        directionState = directionState,
        planState = planState,
        binding = detached,
    )
}
