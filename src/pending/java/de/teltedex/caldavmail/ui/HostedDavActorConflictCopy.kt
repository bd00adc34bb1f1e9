/*
 * Copies the pending contact or calendar conflict from the selected source through the caller's
 * suspend callbacks, then passes noticeDelegate and done to
 * hostedDavActorConflictControlsLambda26. The contact conflict is tried first, and only a non-null
 * copy result ends the function there.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource

internal suspend fun hostedDavActorConflictCopy(
    done: String,
    contactDelegate: MutableState<MorgaDavContactConflict?>,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult?)?,
    selected: MorgaDavCopySource,
    calendarDelegate: MutableState<MorgaDavCalendarConflict?>,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult?)?,
    noticeDelegate: MutableState<String?>,
) {
    hostedDavActorConflictControlsLambda1(contactDelegate)?.let { item ->
        val result = requireNotNull(onCopyContact).invoke(item, selected)
        if (result != null) {
            hostedDavActorConflictControlsLambda26(noticeDelegate, done)
            return
        }
    }
    // A null contact copy result falls through to here, so a calendar copy can follow a contact
    // copy attempt.
    val calendar = hostedDavActorConflictControlsLambda4(calendarDelegate)
    if (calendar != null) {
        requireNotNull(onCopyCalendar).invoke(calendar, selected)
        hostedDavActorConflictControlsLambda26(noticeDelegate, done)
    } else {
        hostedDavActorConflictControlsLambda26(noticeDelegate, done)
    }
}
