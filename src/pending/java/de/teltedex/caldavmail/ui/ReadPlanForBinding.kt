package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

/**
 * Reads the reconnect plan for the given binding into the account key, direction and plan states,
 * and does no abort first.
 */
internal suspend fun readPlanForBinding(
    binding: DavDeviceBinding,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    accountKeyState: MutableState<String>,
    directionState: MutableState<DavDeviceDirection?>,
    planState: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    // Arguments are positional, so their order must match readPlan's parameter list.
    readPlan(bindings, device, originals, accountKeyState, directionState, planState, binding)
}
