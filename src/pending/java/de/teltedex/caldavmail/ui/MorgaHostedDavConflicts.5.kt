package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal fun hostedDavActorConflictControlsCancelConfirmation(
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>
) {
    confirmDiscard.value = false
    confirmLocalDiscard.value = false
}

// Runs a conflict action in the background; on success the current selection and
// pending confirmations are cleared, on failure the error is shown.
internal fun hostedDavActorConflictControlsRun(
    blocked: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    onRefresh: suspend () -> Unit,
    contact: MutableState<MorgaDavContactConflict?>,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    team: MutableState<MorgaDavTeamConflict?>,
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>,
    copySource: MutableState<MorgaDavCopySource?>,
    refreshAfter: Boolean = false,
    action: suspend () -> Unit
) {
    // When blocked, nothing changes: working, error and selection keep their values.
    if (blocked) return
    working.value = true
    error.value = null
    scope.launch {
        try {
            action()
            contact.value = null
            calendar.value = null
            team.value = null
            confirmDiscard.value = false
            confirmLocalDiscard.value = false
            copySource.value = null
            // The refresh runs only after the action succeeded and the state was cleared. If the
            // refresh throws, its failure is shown as the error.
            if (refreshAfter) onRefresh()
        } catch (ex: CancellationException) {
            // This is the JVM CancellationException, the one coroutine cancellation throws. It is
            // rethrown so cancellation propagates and is never shown as an error. It must stay
            // ahead of the general Exception catch.
            throw ex
        } catch (ex: Exception) {
            error.value = safeUiError(ex)
        } finally {
            // Resets working after success, failure and cancellation alike.
            working.value = false
        }
    }

}

@Composable
private fun RowScope.hostedDavContactReviewLabel(item: MorgaDavContactConflict) {
        // The name falls back from local to remote, and to an empty string when both are null.
        Text(tr("hosted_dav.review_contact", "name" to (item.local?.displayName ?: item.remote?.displayName ?: "")))
    }

@Composable
private fun RowScope.hostedDavCalendarReviewLabel(item: MorgaDavCalendarConflict) {
        Text(tr("hosted_dav.review_calendar", "name" to hostedDavCalendarTitle(item)))
    }

@Composable
private fun RowScope.hostedDavTeamReviewLabel(item: MorgaDavTeamConflict) {
        Text(
            tr(
                "hosted_dav.review_calendar",
                "name" to hostedDavCalendarTitle(
                    item.local ?: item.remote,
                    item.interpretationTimeZone,
                    item.uri,
                ),
            ),
        )
    }

/**
 * Clears the error and notice, so messages from an earlier item do not stay visible.
 */
private fun selectContact(
    item: MorgaDavContactConflict,
    contact: MutableState<MorgaDavContactConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    contact.value = item
    error.value = null
    notice.value = null
}

private fun selectCalendar(
    item: MorgaDavCalendarConflict,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    calendar.value = item
    error.value = null
    notice.value = null
}

private fun selectTeam(
    item: MorgaDavTeamConflict,
    team: MutableState<MorgaDavTeamConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    team.value = item
    error.value = null
    notice.value = null
}

private fun refreshConflicts(
    onRefresh: suspend () -> Unit,
    blocked: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    contact: MutableState<MorgaDavContactConflict?>,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    team: MutableState<MorgaDavTeamConflict?>,
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>,
    copySource: MutableState<MorgaDavCopySource?>
) {
    // The refresh is itself the action, so refreshAfter stays false to avoid refreshing twice. A
    // successful refresh also clears the selection and pending confirmations.
    hostedDavActorConflictControlsRun(blocked, scope, working, error, onRefresh, contact, calendar, team, confirmDiscard, confirmLocalDiscard, copySource, action = { onRefresh() })
}
