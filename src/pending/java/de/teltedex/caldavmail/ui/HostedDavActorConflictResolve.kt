/*
 * Applies one chosen resolution to the first pending conflict found, checking contact, then
 * calendar, then team, and calling only that conflict's callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict

internal suspend fun hostedDavActorConflictResolve(
    contactDelegate: MutableState<MorgaDavContactConflict?>,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    choice: MorgaDavConflictResolution,
    calendarDelegate: MutableState<MorgaDavCalendarConflict?>,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    teamDelegate: MutableState<MorgaDavTeamConflict?>,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)?,
) {
    hostedDavActorConflictControlsLambda1(contactDelegate)?.let { item ->
        onContact(item, choice)
        return
    }
    hostedDavActorConflictControlsLambda4(calendarDelegate)?.let { item ->
        onCalendar(item, choice)
        return
    }
    // Unlike onContact and onCalendar, onTeam is nullable, and requireNotNull throws
    // IllegalArgumentException if a team conflict is pending without it. With no conflict at all,
    // nothing is called.
    hostedDavActorConflictControlsLambda7(teamDelegate)?.let { item ->
        requireNotNull(onTeam).invoke(item, choice)
        return
    }
}
