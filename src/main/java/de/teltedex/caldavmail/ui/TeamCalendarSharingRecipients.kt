/*
 * Provides the team-calendar sharing UI pieces: a shape check for contact addresses, localized
 * role labels, a collapsible recipients list, and helpers for sharing changes and publication.
 * CalendarSharingRecipients loads sharing data through the supplied suspend lambda inside a
 * LaunchedEffect keyed on the calendar, the session revision and a retry counter. It then shows a
 * loading line, a failure message with a retry button, or the sorted members. runOperation marks
 * the form busy, launches the change, stores the returned sharing and resets the selection,
 * contact, role and buffer fields. The private extension properties at the end read and write
 * MutableState values under descriptive names.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Conservative address-shape guard for contact addresses.
 * Exactly one separator keeps the value to a single mailbox and rejects `Display <a@b>, c@d`
 * style multi-recipient data written into the contact fields.
 */
fun isTeamCalendarContactAddress(address: String): Boolean {
    // The length is capped at 254 and any ISO control character rejects the value before the regex
    // runs, so "a\n@b" fails.
    if (address.length > 254 || address.any { it.isISOControl() }) return false
    return TeamCalendarContactAddress.matches(address)
}

/**
 * Used with matches, so the whole string must be a single local part, one "@" and one domain, none
 * of them containing whitespace, "@", ",", ";", "<" or ">"; "a@b@c" and "x <a@b>" both fail.
 */
private val TeamCalendarContactAddress =
    Regex("""[^\s@,;<>]+@[^\s@,;<>]+""")

@Composable
fun teamCalendarRoleLabel(role: TeamCalendarRole): String = tr(
    when (role) {
        TeamCalendarRole.BUSY -> "team_calendar.role_busy"
        TeamCalendarRole.DETAILS -> "team_calendar.role_details"
        TeamCalendarRole.EDITOR -> "team_calendar.role_editor"
    },
)

/**
 * Disclosure with the current sharing state and recipients. It is hidden until expanded
 * and reloads when the calendar or session changes, or on retry.
 */
@Composable
fun CalendarSharingRecipients(
    calendarId: String,
    timeBuffers: CalendarEventTimeBuffers? = null,
    loadSharing: suspend () -> TeamCalendarSharing,
) {
    // Reset open state and loaded data when the calendar or session changes.
    val sessionRevision by morgaCloudSessionChanges.collectAsState()
    // Keying on calendarId and sessionRevision means a different calendar or a new session starts
    // collapsed again.
    var expanded by androidx.compose.runtime.remember(calendarId, sessionRevision) { mutableStateOf(false) }
    TextButton(onClick = { expanded = !expanded }) { Text(tr("team_calendar.toggle_recipients")) }
    // Returning while collapsed skips the remember calls below, so they leave composition;
    // re-expanding creates fresh result and attempt states and loads again.
    if (!expanded) return

    var result by remember(calendarId, sessionRevision) {
        mutableStateOf<Result<TeamCalendarSharing>?>(null)
    }
    var attempt by remember(calendarId, sessionRevision) { mutableStateOf(0) }
    // Incrementing attempt from the retry button restarts this effect with the same calendar and
    // session.
    LaunchedEffect(calendarId, sessionRevision, attempt) {
        // Clearing first makes a retry show the loading text instead of the previous failure.
        result = null
        result = try {
            Result.success(loadSharing())
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        val loaded = result
        when {
            loaded == null -> Text(tr("team_calendar.sharing_loading"))
            loaded.isFailure -> {
                Text(tr("team_calendar.sharing_failed"), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = { attempt += 1 }) { Text(tr("common.action.retry")) }
            }
            else -> {
                val sharing = loaded.getOrThrow()
                // Sorts by display name, or by email when the name is blank, case-insensitively;
                // "bob" sorts before "Carol".
                val members = sharing.members.sortedWith(
                    compareBy { (it.name.ifBlank { it.email }).lowercase() },
                )
                if (members.isEmpty()) Text(tr("team_calendar.no_recipients"))
                members.forEach { member ->
                    Text(member.name.ifBlank { member.email })
                    // The email is listed only when a name exists, because otherwise it is already
                    // the heading; a member "Ann" with EDITOR role yields "email · editor label".
                    val details = listOfNotNull(
                        member.email.takeIf { member.name.isNotBlank() },
                        teamCalendarRoleLabel(member.role),
                    )
                    Text(details.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    // The summary appears when calendar-level buffers were passed or the member's
                    // buffers differ from a default CalendarShareTimeBuffers().
                    if (timeBuffers != null ||
                        member.timeBuffers != CalendarShareTimeBuffers()
                    ) {
                        CalendarTimeBufferSummary(timeBuffers, member.timeBuffers)
                    }
                }
            }
        }
    }
}

/**
 * Runs one sharing change in the given scope and, on success, replaces the shown sharing state and
 * resets the add-member form fields to their empty defaults.
 */
internal fun runOperation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    failureLabel: String,
    publication: Boolean,
    onSharedChanged: (Boolean) -> Unit,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    sharedDraftEdited: MutableState<Boolean>,
    state: MutableState<TeamCalendarSharing?>,
    selected: MutableState<TeamCalendarMember?>,
    contactEmail: MutableState<String?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
    operation: suspend () -> TeamCalendarSharing,
) {
    // Busy and failure are set before launching, so the UI changes at once, even before the
    // coroutine starts.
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
                // Explicit shared buffers win; otherwise each null field of the fallback becomes
                // 0, so a fallback of before=10, after=null gives (10, 0).
                sharedDraft.value = result.sharedBuffers ?: CalendarShareTimeBuffers(
                    fallback.beforeMinutes ?: 0,
                    fallback.afterMinutes ?: 0,
                )
                // The draft was just replaced from server data, so it no longer counts as edited.
                sharedDraftEdited.value = false
            }
            // Reports true when at least one member remains.
            onSharedChanged(result.members.isNotEmpty())
            state.value = result
            selected.value = null
            contactEmail.value = null
            role.value = TeamCalendarRole.BUSY
            buffers.value = CalendarShareTimeBuffers()
        } catch (error: CancellationException) {
            // Cancellation is rethrown rather than stored as a failure message.
            throw error
        } catch (throwable: Exception) {
            // The exception message is shown when present, else the caller's label.
            failure.value = throwable.message ?: failureLabel
        } finally {
            // Runs on success, failure and cancellation alike, so busy never stays true after the
            // coroutine ends.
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
    // When sharing cannot be managed yet, createPublication must be non-null or checkNotNull
    // throws IllegalStateException; published is set only after creation returns without throwing.
    if (!canManageSharing) {
        checkNotNull(createPublication)()
        published.value = true
    }
}

/**
 * This and the following accessors forward directly to the state's value, so reads and writes
 * still trigger recomposition.
 */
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

/**
 * Read-only view of the session revision state.
 */
private val State<Long>.sessionRevision: Long
    get() = value

private var MutableState<Boolean>.recipientsExpanded: Boolean
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Read-only view of the recipients load result; null means still loading.
 */
private val MutableState<Result<TeamCalendarSharing>?>.recipientsResult: Result<TeamCalendarSharing>?
    get() = value
