/*
 * Discards the pending contact or calendar conflict, choosing between two callback sets by the
 * flag that hostedDavActorConflictControlsLambda19 reads from confirmLocalDiscard. In either mode
 * the contact conflict is checked first and at most one callback runs.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict

internal suspend fun hostedDavActorConflictDiscard(
    confirmLocalDiscard: MutableState<Boolean>,
    contactDelegate: MutableState<MorgaDavContactConflict?>,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    calendarDelegate: MutableState<MorgaDavCalendarConflict?>,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
) {
    // When the local flag holds, only the onDiscardLocal callbacks can run, and the plain discard
    // callbacks below are never reached.
    if (hostedDavActorConflictControlsLambda19(confirmLocalDiscard)) {
        hostedDavActorConflictControlsLambda1(contactDelegate)?.let { item ->
            requireNotNull(onDiscardLocalContact).invoke(item)
            return
        }
        hostedDavActorConflictControlsLambda4(calendarDelegate)?.let { item ->
            requireNotNull(onDiscardLocalCalendar).invoke(item)
            return
        }
        // This return stops local mode from falling into the plain discard path when neither
        // conflict is pending.
        return
    }
    hostedDavActorConflictControlsLambda1(contactDelegate)?.let { item ->
        requireNotNull(onDiscardContact).invoke(item)
        return
    }
    // With no conflict of either kind, the function ends without calling anything.
    hostedDavActorConflictControlsLambda4(calendarDelegate)?.let { item ->
        requireNotNull(onDiscardCalendar).invoke(item)
        return
    }
}
