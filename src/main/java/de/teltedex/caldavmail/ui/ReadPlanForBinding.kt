/*
 * Builds a reconnect plan for a binding and publishes it through Compose state. readPlan fills the
 * account key and direction states when they are empty, then runs a reconnect review keyed by the
 * binding's id and generation. readPlanForBinding only forwards to it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectReview
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionSource

internal suspend fun readPlanForBinding(
    binding: DavDeviceBinding,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    accountKeyState: MutableState<String>,
    directionState: MutableState<DavDeviceDirection?>,
    planState: MutableState<DavDeviceCalendarReconnectPlan?>,
) {
    readPlan(bindings, device, originals, accountKeyState, directionState, planState, binding)
}

/**
 * Reviews the detached binding against the chosen account and direction. A blank account starts
 * from the account the binding is connected to, and no direction chosen yet from its own.
 */
internal suspend fun readPlan(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    accountKeyState: MutableState<String>,
    directionState: MutableState<DavDeviceDirection?>,
    planState: MutableState<DavDeviceCalendarReconnectPlan?>,
    binding: DavDeviceBinding,
) {
    // A non-blank key is kept as it stands. For example, the key the abort path sets just before
    // this call survives this check.
    if (accountKeyState.value.isBlank()) setAccountKey(accountKeyState, binding.calendarConnectionSource().accountKey)
    // The binding's direction is also written back to directionState, so later reviews reuse it
    // instead of the binding's.
    val direction = directionState.value ?: binding.direction.also { directionState.value = it }
    // The new plan replaces any earlier one in planState. If the review throws, the states seeded
    // above keep their new values.
    planState.value = DavDeviceCalendarReconnectReview(bindings, device, originals = originals)
        .review(binding.id, binding.generation, accountKeyState.value, direction)
}

internal fun setAccountKey(accountKeyState: MutableState<String>, accountKey: String) {
    accountKeyState.value = accountKey
}
