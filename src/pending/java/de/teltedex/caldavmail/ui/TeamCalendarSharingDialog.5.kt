package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import kotlinx.coroutines.CoroutineScope

/**
 * The attempt result is stored whole, success or failure, so the dialog can render either outcome.
 */
private fun setRecipientsResult(
    result: MutableState<Result<TeamCalendarSharing>>,
    value: Result<TeamCalendarSharing>,
) {
    result.value = value
}

private fun recipientsAttempt(attempt: MutableState<Int>): Int = attempt.value

private fun setRecipientsAttempt(
    attempt: MutableState<Int>,
    value: Int,
) {
    attempt.value = value
}

private fun onCloseClick(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Close requests are ignored while an operation is running, matching the disabled close
    // button.
    if (!busy.value) onClose()
}

@Composable
private fun closeButton(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // The button is disabled while busy, so the dialog cannot be dismissed mid-operation.
    TextButton(onClick = onClose, enabled = !busy.value) { Text(tr("mail.close")) }
}

@Composable
private fun calendarTitle(calendar: TeamCalendarSummary) {
    val calendarName = calendar.name
    Text(tr("team_calendar.sharing_title", "name" to calendarName))
}

private fun selectMember(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    failureLabel: String,
    publication: Boolean,
    onSharedChanged: (TeamCalendarSummary) -> Unit,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    sharedDraftEdited: MutableState<Boolean>,
    state: MutableState<TeamCalendarSharing?>,
    selected: MutableState<TeamCalendarMember?>,
    contactEmail: MutableState<String?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
) {
    // Selecting a member goes through the same busy, failure and state handling as every other
    // sharing operation.
    runOperation(
        scope = scope,
        busy = busy,
        failure = failure,
        failureLabel = failureLabel,
        publication = publication,
        onSharedChanged = onSharedChanged,
        sharedDraft = sharedDraft,
        sharedDraftEdited = sharedDraftEdited,
        state = state,
        selected = selected,
        contactEmail = contactEmail,
        role = role,
        buffers = buffers,
        action = selectMemberAction(controller, calendar),
    )
}

private fun runRemoveAction(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    failureLabel: String,
    publication: Boolean,
    onSharedChanged: (TeamCalendarSummary) -> Unit,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    sharedDraftEdited: MutableState<Boolean>,
    state: MutableState<TeamCalendarSharing?>,
    selected: MutableState<TeamCalendarMember?>,
    contactEmail: MutableState<String?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
) {
    // Removal reuses the shared operation runner, so it updates the same busy flag, failure text
    // and dialog state as sharing.
    runOperation(
        scope = scope,
        busy = busy,
        failure = failure,
        failureLabel = failureLabel,
        publication = publication,
        onSharedChanged = onSharedChanged,
        sharedDraft = sharedDraft,
        sharedDraftEdited = sharedDraftEdited,
        state = state,
        selected = selected,
        contactEmail = contactEmail,
        role = role,
        buffers = buffers,
        action = removeAction(controller, calendar),
    )
}

private fun selectExistingMember(
    member: TeamCalendarMember,
    selected: MutableState<TeamCalendarMember?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
) {
    // Role and buffers are copied from the member so the editor starts from the stored values, and
    // the confirm step can detect unchanged buffers.
    selected.value = member
    role.value = member.role
    buffers.value = member.timeBuffers
}

private fun fillFromAddress(
    current: TeamCalendarSharing,
    contactEmail: MutableState<String?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
    address: String,
) {
    // The address is stored before the lookup, so it is kept even when no member matches.
    contactEmail.value = address
    // Addresses are matched case-insensitively, so typing an existing member's address in other
    // casing picks up that member's role and buffers.
    val existingMember =
        current.members.firstOrNull { member ->
            member.email.equals(address, ignoreCase = true)
        }
    // An address with no matching member falls back to the BUSY role and default buffers, clearing
    // values left from a previous selection.
    val existingRole = existingMember?.role ?: TeamCalendarRole.BUSY
    role.value = existingRole
    val existingBuffers = existingMember?.timeBuffers ?: CalendarShareTimeBuffers()
    buffers.value = existingBuffers
}

private fun setRequestedForSelf(
    requestedForSelf: MutableState<Boolean>,
    value: Boolean,
) {
    requestedForSelf.value = value
}

@Composable
private fun RowScope.roleLabelText(role: MutableState<TeamCalendarRole>) {
    val roleValue = role.value
    val label = teamCalendarRoleLabel(roleValue)
    Text(label)
}

@Composable
private fun roleChoiceText(candidate: TeamCalendarRole) {
    val label = teamCalendarRoleLabel(candidate)
    Text(label)
}

private fun chooseRoleFor(
    candidate: TeamCalendarRole,
    role: MutableState<TeamCalendarRole>,
    chooseRole: MutableState<Boolean>,
) {
    // Picking a role also closes the role menu.
    role.value = candidate
    chooseRole.value = false
}

@Composable
private fun ColumnScope.roleMenuItems(
    calendar: TeamCalendarSummary,
    role: MutableState<TeamCalendarRole>,
    chooseRole: MutableState<Boolean>,
) {
    // The editor role is only offered for team calendars.
    val visibleRoles =
        TeamCalendarRole.entries.filter { candidate ->
            candidate != TeamCalendarRole.EDITOR || calendar.kind == "team"
        }
    for (candidate in visibleRoles) {
        val label: @Composable () -> Unit = {
            roleChoiceText(candidate = candidate)
        }
        val roleForClick = candidate
        val onClick =
            remember(role, roleForClick) {
                {
                    chooseRoleFor(
                        candidate = roleForClick,
                        role = role,
                        chooseRole = chooseRole,
                    )
                }
            }
        DropdownMenuItem(
            text = label,
            onClick = onClick,
        )
    }
}

private fun setSharedDraftFromBuffers(
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    sharedDraftEdited: MutableState<Boolean>,
    buffers: CalendarShareTimeBuffers,
) {
    sharedDraft.value = buffers
    // Any draft assignment marks the shared buffers as edited, even if the value equals the
    // previous draft.
    sharedDraftEdited.value = true
}

private fun setBuffers(
    buffers: MutableState<CalendarShareTimeBuffers>,
    value: CalendarShareTimeBuffers,
) {
    buffers.value = value
}

private fun confirmShare(
    member: TeamCalendarMember?,
    contactStatus: String?,
    contactEmail: MutableState<String?>,
    buffers: MutableState<CalendarShareTimeBuffers>,
    publication: Boolean,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    sharedBuffersChanged: Boolean,
    current: TeamCalendarSharing,
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    role: MutableState<TeamCalendarRole>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
    failureLabel: String,
    onSharedChanged: (TeamCalendarSummary) -> Unit,
    sharedDraftEdited: MutableState<Boolean>,
    state: MutableState<TeamCalendarSharing?>,
    selected: MutableState<TeamCalendarMember?>,
    canManageSharing: Boolean,
    createPublication: (TeamCalendarSummary) -> Unit,
    published: MutableState<Boolean>,
    confirmReplacement: MutableState<Boolean>,
) {
    val address = contactEmail.value
    val currentBuffers = buffers.value
    // Only pass buffers that differ from the member's current ones; publications never carry buffers.
    val requestedBuffers =
        if (publication) {
            null
        } else {
            // With no member, the comparison is against default buffers, so an untouched default
            // draft yields null and no buffers are sent.
            currentBuffers.takeUnless { it == (member?.timeBuffers ?: CalendarShareTimeBuffers()) }
        }
    // An existing member is always updated rather than re-shared, even when an address is also
    // set.
    if (member != null) {
        runOperation(
            scope = scope,
            busy = busy,
            failure = failure,
            failureLabel = failureLabel,
            publication = publication,
            onSharedChanged = onSharedChanged,
            sharedDraft = sharedDraft,
            sharedDraftEdited = sharedDraftEdited,
            state = state,
            selected = selected,
            contactEmail = contactEmail,
            role = role,
            buffers = buffers,
            action =
                updateMemberAction(
                    member = member,
                    requestedBuffers = requestedBuffers,
                    controller = controller,
                    calendar = calendar,
                    sharedBuffersChanged = sharedBuffersChanged,
                    current = current,
                    sharedDraft = sharedDraft,
                    role = role,
                ),
        )
    } else if (address == null) {
        runOperation(
            scope = scope,
            busy = busy,
            failure = failure,
            failureLabel = failureLabel,
            publication = publication,
            onSharedChanged = onSharedChanged,
            sharedDraft = sharedDraft,
            sharedDraftEdited = sharedDraftEdited,
            state = state,
            selected = selected,
            contactEmail = contactEmail,
            role = role,
            buffers = buffers,
            action =
                shareWithSelfAction(
                    controller = controller,
                    calendar = calendar,
                    canManageSharing = canManageSharing,
                    createPublication = createPublication,
                    published = published,
                    sharedBuffersChanged = sharedBuffersChanged,
                    current = current,
                    sharedDraft = sharedDraft,
                ),
        )
    } else if (contactStatus == "changed") {
        // A changed contact address does not share yet; it only raises the replacement
        // confirmation, and no operation runs until that is answered.
        confirmReplacement.value = true
    } else {
        runOperation(
            scope = scope,
            busy = busy,
            failure = failure,
            failureLabel = failureLabel,
            publication = publication,
            onSharedChanged = onSharedChanged,
            sharedDraft = sharedDraft,
            sharedDraftEdited = sharedDraftEdited,
            state = state,
            selected = selected,
            contactEmail = contactEmail,
            role = role,
            buffers = buffers,
            action =
                shareWithAddressAction(
                    controller = controller,
                    calendar = calendar,
                    address = address,
                    requestedBuffers = requestedBuffers,
                    canManageSharing = canManageSharing,
                    createPublication = createPublication,
                    published = published,
                    sharedBuffersChanged = sharedBuffersChanged,
                    current = current,
                    role = role,
                    sharedDraft = sharedDraft,
                ),
        )
    }
}
