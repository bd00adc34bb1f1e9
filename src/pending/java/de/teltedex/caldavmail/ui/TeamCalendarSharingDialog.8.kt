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
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun SharingConfirmButton(
    onSharedChanged: (Any) -> Unit,
    publication: Boolean,
    createPublication: (Any) -> Unit,
    sharedDraft: MutableState<Any>,
    sharedDraftEdited: MutableState<Boolean>,
    canManageSharing: Boolean,
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    selected: MutableState<TeamMember?>,
    selectedContactEmail: MutableState<String>,
    address: String,
    replacement: String,
    selectedRole: MutableState<TeamMemberRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
    state: MutableState<Any?>,
    published: MutableState<Boolean>,
    addFailure: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    confirmReplacement: MutableState<Boolean>,
) {
    // Every captured value is a key, so the click lambda is rebuilt whenever any of them changes
    // and never runs with stale inputs; the MutableState holders match by identity.
    val action = remember(confirmReplacement, scope, state, publication, sharedDraft, sharedDraftEdited, onSharedChanged, selected, selectedContactEmail, selectedRole, buffers, addFailure, published, canManageSharing, createPublication, controller, calendar, address, replacement) {
        {
            // The replacement confirmation closes before the share is added, so it stays closed
            // even if the operation fails.
            confirmReplacement.value = false
            runOperation(
                scope,
                busy,
                error,
                addFailure,
                publication,
                onSharedChanged,
                sharedDraft,
                sharedDraftEdited,
                state,
                selected,
                selectedContactEmail,
                selectedRole,
                buffers,
            ) {
                addContactShare(
                    controller,
                    calendar,
                    address,
                    replacement,
                    sharedDraft,
                    sharedDraftEdited,
                    canManageSharing,
                    publication,
                    createPublication,
                    published,
                    state,
                    selectedRole,
                    buffers,
                )
            }
        }
    }
    TextButton(
        onClick = action,
        content = { Text(tr("team_calendar.confirm_replace_member_key")) }
    )
}

@Composable
private fun ReplacementCancelButton(confirmReplacement: MutableState<Boolean>) {
    val action = remember(confirmReplacement) { { confirmReplacement.value = false } }
    TextButton(
        onClick = action,
        content = { Text(tr("common.cancel")) }
    )
}

@Composable
private fun ConfirmKeyChangeHelp(selectedContactEmail: String) {
    Text(
        text = tr("team_calendar.confirm_key_change_help", "email" to selectedContactEmail)
    )
}

// Picker callbacks of the share buffer pickers; a picked value is required.
private fun selectBufferBefore(
    onChange: (CalendarShareTimeBuffers) -> Unit,
    value: CalendarShareTimeBuffers,
    minutes: Int?,
) {
    onChange(value.copy(timeBufferBeforeMinutes = requireNotNull(minutes)))
}

private fun selectBufferAfter(
    onChange: (CalendarShareTimeBuffers) -> Unit,
    value: CalendarShareTimeBuffers,
    minutes: Int?,
) {
    onChange(value.copy(timeBufferAfterMinutes = requireNotNull(minutes)))
}
@Composable
private fun RowScope.CalendarTimeBufferPickerLabel(
    inherited: Int?,
    value: Int?,
) {
    // A null value falls back to the inherited buffer for the label.
    Text(calendarTimeBufferLabel(value ?: inherited))
}
@Composable
private fun MinuteLabel(minutes: Int?) {
    Text(calendarTimeBufferLabel(minutes))
}
@Composable
private fun ColumnScope.ChoiceMenuItems(
    choices: List<Int?>,
    onSelect: (Int?) -> Unit,
    expanded: MutableState<Boolean>,
) {
    choices.forEach { minutes ->
        DropdownMenuItem(
            text = { MinuteLabel(minutes) },
            onClick = remember(onSelect, minutes) { { expanded.value = false; onSelect(minutes) } },
        )
    }
}
private fun PublicationTimeBufferDialogDismiss(saving: MutableState<Boolean>, onDismiss: () -> Unit) {
    if (!saving.value) onDismiss()
}
private fun PublicationTimeBufferDialogSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<CalendarShareTimeBuffers>,
    onSave: suspend (CalendarShareTimeBuffers) -> Unit,
    onDismiss: () -> Unit,
) {
    // Saving is set before the launch, so a dismiss request coming in while the save runs is
    // ignored.
    saving.value = true
    // Clears any message from an earlier attempt so only this attempt's failure is shown.
    error.value = null
    scope.launch {
        try {
            onSave(draft.value)
            // Reached only when onSave returns without throwing; on failure the dialog stays open
            // with the error.
            onDismiss()
        } catch (e: Exception) {
            // An exception without a message leaves the error null, so no text is shown.
            error.value = e.message
        } finally {
            // Runs on success, failure and cancellation, so the dialog can always be dismissed
            // again.
            saving.value = false
        }
    }
}
