package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.MorgaHostedDavStatus

/** Shows the actor conflict controls, keyed by the status's user id and identity. */
@Composable
fun MorgaHostedDavConflictControls(
    status: MorgaHostedDavStatus?,
    busy: Boolean,
    onRefresh: suspend () -> Unit,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)? = null,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)? = null,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)? = null,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)? = null,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult)? = null,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult)? = null,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)? = null
) {
    // Keying on the user id and identity makes Compose drop and recreate everything remembered
    // inside when either changes, so state from one account or identity never carries over to the
    // next. A null status keys as (null, null), so losing the status resets it too.
    key(status?.userId, status?.identity) {
        // Every handler is passed through unchanged; the optional ones stay null unless the caller
        // supplies them.
        HostedDavActorConflictControls(
            status = status,
            busy = busy,
            onRefresh = onRefresh,
            onContact = onContact,
            onCalendar = onCalendar,
            onDiscardContact = onDiscardContact,
            onDiscardCalendar = onDiscardCalendar,
            onDiscardLocalContact = onDiscardLocalContact,
            onDiscardLocalCalendar = onDiscardLocalCalendar,
            onCopyContact = onCopyContact,
            onCopyCalendar = onCopyCalendar,
            onTeam = onTeam
        )
    }
}
