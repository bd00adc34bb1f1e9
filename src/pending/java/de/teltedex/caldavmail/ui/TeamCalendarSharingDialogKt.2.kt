package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one sharing change off the caller's thread and, only on success, applies the result and
 * resets the add-member form to its defaults.
 */
internal fun runOperation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    failureLabel: String,
    publication: Boolean,
    onSharedChanged: (Boolean) -> Unit,
    sharedDraft: MutableState<CalendarShareTimeBuffers?>,
    sharedDraftEdited: MutableState<Boolean>,
    state: MutableState<TeamCalendarSharing?>,
    selected: MutableState<TeamCalendarMember?>,
    contactEmail: MutableState<String?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
    operation: suspend () -> TeamCalendarSharing,
) {
    // Set before launching, so a second tap sees busy at once, and any earlier error is cleared.
    busy.value = true
    failure.value = null
    scope.launch {
        try {
            val result = operation()
            if (publication) {
                // Without explicitly shared buffers, fall back to the members' common defaults.
                val fallback = commonCalendarBufferDefaults(
                    result.members.map { it.timeBuffers }
                )
                // A missing bound becomes 0, e.g. fallback before 15, after null gives (15, 0).
                sharedDraft.value = result.sharedBuffers ?: CalendarShareTimeBuffers(
                    fallback.beforeMinutes ?: 0,
                    fallback.afterMinutes ?: 0,
                )
                // The draft now matches the saved state, so it no longer counts as edited.
                sharedDraftEdited.value = false
            }
            // The calendar counts as shared only while at least one member remains.
            onSharedChanged(result.members.isNotEmpty())
            state.value = result
            selected.value = null
            contactEmail.value = null
            role.value = TeamCalendarRole.BUSY
            buffers.value = CalendarShareTimeBuffers()
        } catch (error: CancellationException) {
            // Cancellation is rethrown, not shown as a failure; this catch must stay before the
            // Exception catch, which would otherwise swallow it.
            throw error
        } catch (throwable: Exception) {
            failure.value = throwable.message ?: failureLabel
        } finally {
            // Cleared on success, failure and cancellation alike, so the dialog never stays
            // locked.
            busy.value = false
        }
    }
}

/** Creates the publication unless sharing can be managed already, then marks it as published. */
internal suspend fun ensurePublication(
    canManageSharing: Boolean,
    createPublication: (suspend () -> Unit)?,
    published: MutableState<Boolean>,
) {
    if (!canManageSharing) {
        // Throws before marking published if no creator is given while sharing can't be managed
        // yet.
        checkNotNull(createPublication)()
        published.value = true
    }
}

private var MutableState<Boolean>.calendarPickerExpanded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<CalendarEventTimeBuffers>.publicationDraft: CalendarEventTimeBuffers
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.publicationSaving: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String?>.publicationError: String?
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.contactPickerExpanded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<String>.contactPickerQuery: String
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<List<ContactSuggestion>>.contactPickerSuggestions: List<ContactSuggestion>
    get() = value
    set(value) {
        this.value = value
    }

private var MutableState<Boolean>.contactPermissionResolved: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private val State<Long>.sessionRevision: Long
    get() = value

private var MutableState<Boolean>.recipientsExpanded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

private val MutableState<Result<TeamCalendarSharing>?>.recipientsResult: Result<TeamCalendarSharing>?
    get() = value
