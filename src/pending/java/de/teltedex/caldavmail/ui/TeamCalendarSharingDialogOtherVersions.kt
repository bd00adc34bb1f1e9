/*
 * Compose building blocks for sharing a team calendar and editing its time buffers, each driven by
 * state holders the caller creates and passes in. Pickers never keep the edited value themselves:
 * they hand a copied buffer object or address back through a callback. Button helpers read the
 * current values of those holders only when clicked. Save and remove actions run on a
 * caller-supplied coroutine scope and report progress through busy or saving flags and an error
 * holder, which disable or annotate the surrounding controls. The contact picker combines typed
 * text, a selected flag and gateway lookups to decide what the field shows and when its suggestion
 * menu opens.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import de.teltedex.caldavmail.domain.calendarEventBufferMinutes
import de.teltedex.caldavmail.domain.calendarShareBufferMinutes
import de.teltedex.caldavmail.domain.defaultContactSuggestionGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Other versions of parts of TeamCalendarSharingDialog.kt (another CalendarEventTimeBuffers with
// beyond/outstanding buffers, ServiceLocator/TeamMember types, minimum lead), kept out of the build (see README).
@Composable
internal fun TeamCalendarSharingDialog(
    controller: MorgaCloudController,
    member: TeamCalendarMember,
    calendar: TeamCalendarSummary,
    onDismiss: () -> Unit,
    onSharedChanged: (Boolean) -> Unit,
) {
    // The click hands the given calendar and member to the controller's save call through
    // runOperation, so no field edited in this dialog is added to that call here.
    OutlinedButton(
        onClick = {
            runOperation { controller.saveTeamCalendarMember(calendar, member) }
        },
    ) {
        Text(
            tr(
                // Without sharing rights and no contact entered, the button only publishes the calendar.
                if (!canManageSharing && contactEmail == null) {
                    "team_calendar.publish_now"
                } else {
                    "team_calendar.save_access"
                },
            ),
        )
    }
}
/**
 * Stateless: each picker reports only its own field, and onChange receives a copy of the whole
 * buffer object with just that field replaced, so the caller owns the state and the other fields
 * stay as they were.
 */
@Composable
private fun CalendarShareBufferPickers(
    buffers: CalendarShareTimeBuffers,
    enabled: Boolean,
    onChange: (CalendarShareTimeBuffers) -> Unit
) {
    CalendarShareTimePicker(
        value = buffers.before,
        label = tr("team_calendar.before"),
        enabled = enabled,
        includePrivate = true,
        onValueChange = { before -> onChange(buffers.copy(before = before)) }
    )
    CalendarShareTimePicker(
        value = buffers.after,
        label = tr("team_calendar.after"),
        enabled = enabled,
        includePrivate = true,
        onValueChange = { after -> onChange(buffers.copy(after = after)) }
    )
    // Unlike the before and after pickers, the minimum lead picker is built with includePrivate
    // set to false, so it offers one option fewer.
    CalendarShareTimePicker(
        value = buffers.minimumLead,
        label = tr("team_calendar.minimum_lead"),
        enabled = enabled,
        includePrivate = false,
        onValueChange = { lead -> onChange(buffers.copy(minimumLead = lead)) }
    )
    // The week-start note is shown whether or not the pickers are enabled.
    Text(
        tr("team_calendar.week_starts_monday"),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

// Typed text is only passed on when it is a valid address or blank; picked contacts are passed on as is.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TeamCalendarContactPicker(
    value: String?,
    enabled: Boolean,
    onChange: (String?) -> Unit
) {
    // Typed text lives here; the field shows it only while the caller's value is null, because a
    // non-null value takes precedence.
    val query = remember { mutableStateOf("") }
    // Keyed on value, so the flag is rebuilt whenever the caller's value changes: true for any
    // non-null address, which makes the field read-only and shows the clear button.
    val selected = rememberSaveable(value) { mutableStateOf(value != null) }
    val models = remember { ServiceLocator.contactSuggestions() }
    var expanded by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf(emptyList<ContactEmailSuggestion>()) }
    // A selected address hides the list even if the menu was asked to open; suggestions only show
    // while expanded with nothing picked.
    val contacts = if (expanded && !selected.value) suggestions else emptyList()
    // When the caller's value changes to an address, suggestions become that single exact match,
    // or an empty list if none is found; a null value returns early and leaves the previous
    // suggestions in place.
    LaunchedEffect(
        models,
        value
    ) {
        if (value == null) return@LaunchedEffect
        suggestions = models.resolveExactEmail(value)?.let { suggestion -> listOf(suggestion) }.orEmpty()
    }
    // Reruns on each query or expansion change but fetches only while the menu is open, nothing is
    // selected and the query holds non-blank text, so earlier results remain otherwise.
    LaunchedEffect(
        models,
        query.value,
        expanded
    ) {
        if (!expanded || selected.value || query.value.isBlank()) return@LaunchedEffect
        suggestions = models.suggestions(query.value)
    }
    // The menu opens only when it is requested, the picker is enabled and there is at least one
    // contact; onExpandedChange just records the request.
    ExposedDropdownMenuBox(
        expanded = expanded && enabled && contacts.isNotEmpty(),
        onExpandedChange = { next ->
            expanded = next
        },
        modifier = Modifier.fillMaxWidth()
    ) {
        // Each keystroke clears the selection, reopens the menu and passes the text up only if it
        // is a valid address or blank, otherwise null. An incomplete address therefore resets the
        // caller's value to null and the field falls back to showing the query. The error state
        // appears once the query exceeds 254 characters.
        OutlinedTextField(
            value = value ?: query.value,
            onValueChange = { text ->
                query.value = text
                selected.value = false
                onChange(text.takeIf { current -> current.isValidEmailAddress() || current.isBlank() })
                expanded = true
            },
            modifier = Modifier.menuAnchor(ExposedDropdownMenuAnchorType.PrimaryEditable).fillMaxWidth(),
            enabled = enabled,
            readOnly = selected.value,
            label = { Text(tr("team_calendar.share_contact")) },
            supportingText = { Text(tr("team_calendar.share_contact_help")) },
            trailingIcon = {
                if (selected.value) IconButton(onClick = {
                    selected.value = false
                    query.value = ""
                    onChange(null)
                    expanded = true
                }, enabled = enabled) {
                    // The clear button exists only for a selected value; it empties the query,
                    // reports null upward and reopens the menu so new suggestions can be fetched.
                    Icon(Icons.Outlined.Close, contentDescription = tr("common.action.clear"))
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Email,
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Done,
                autoCorrectEnabled = false
            ),
            isError = query.value.length > 254
        )
        // Uses the same three-part condition as the box, so the anchor state and the menu stay in
        // step.
        DropdownMenu(
            expanded = expanded && enabled && contacts.isNotEmpty(),
            onDismissRequest = {
                expanded = false
            }
        ) {
            // Picking an entry copies its address into the query, marks it selected (read-only
            // field, hidden list), closes the menu and reports the address upward.
            contacts.forEach { contact: ContactEmailSuggestion ->
                DropdownMenuItem(
                    text = { Text("${contact.displayName} <${contact.value}>") },
                    onClick = {
                        query.value = contact.value
                        selected.value = true
                        expanded = false
                        onChange(contact.value)
                    }
                )
            }
        }
    }
}

@Composable
private fun teamCalendarRoleLabel(role: TeamCalendarRole): String = when (role) {
    TeamCalendarRole.READER -> tr("team_calendar.read")
    TeamCalendarRole.EDITOR -> tr("team_calendar.read_write")
    TeamCalendarRole.BUSY -> tr("team_calendar.busy_only")
}
/**
 * The button closes the replacement confirmation and then runs addContactShare inside
 * runOperation, which is handed the same state holders it may need to update.
 */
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
    // The keys are mostly state holders rather than their values, so a value change does not
    // rebuild the lambda; the current values are read only when the button is clicked.
    val action = remember(confirmReplacement, scope, state, publication, sharedDraft, sharedDraftEdited, onSharedChanged, selected, selectedContactEmail, selectedRole, buffers, addFailure, published, canManageSharing, createPublication, controller, calendar, address, replacement) {
        {
            // Cleared before the operation starts, so the confirmation closes whether or not the
            // share succeeds.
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
// Picker callbacks of the share buffer pickers; a picked value is required.
private fun selectBufferBefore(
    onChange: (CalendarShareTimeBuffers) -> Unit,
    value: CalendarShareTimeBuffers,
    minutes: Int?,
) {
    // The copy keeps the after value; a null from the picker makes requireNotNull throw
    // IllegalArgumentException instead of storing it.
    onChange(value.copy(timeBufferBeforeMinutes = requireNotNull(minutes)))
}

private fun selectBufferAfter(
    onChange: (CalendarShareTimeBuffers) -> Unit,
    value: CalendarShareTimeBuffers,
    minutes: Int?,
) {
    // Same rule as the before callback, changing only the after minutes.
    onChange(value.copy(timeBufferAfterMinutes = requireNotNull(minutes)))
}
@Composable
private fun RowScope.CalendarTimeBufferPickerLabel(
    inherited: Int?,
    value: Int?,
) {
    // The buffer's own value wins; when it is null the inherited one is shown, and with both null
    // the label function receives null.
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
    // Every choice becomes an item, including a null one. A click first closes the menu and then
    // reports the choice, and the handler is remembered per choice and callback.
    choices.forEach { minutes ->
        DropdownMenuItem(
            text = { MinuteLabel(minutes) },
            onClick = remember(onSelect, minutes) { { expanded.value = false; onSelect(minutes) } },
        )
    }
}
private fun PublicationTimeBufferDialogDismiss(saving: MutableState<Boolean>, onDismiss: () -> Unit) {
    // A dismiss request is ignored while a save is running, so the dialog cannot close mid-save.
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
    // Set synchronously before the launch, so the buttons disable at once and any old error
    // disappears before the save begins.
    saving.value = true
    error.value = null
    scope.launch {
        try {
            // The dialog closes only after onSave returns; if it throws, the message is shown and
            // the dialog stays open, and the finally block re-enables the controls in both cases.
            onSave(draft.value)
            onDismiss()
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            saving.value = false
        }
    }
}

@Composable
private fun PublicationTimeBufferSaveButton(
    initial: CalendarEventTimeBuffers,
    scope: CoroutineScope,
    onSave: (CalendarEventTimeBuffers) -> Unit,
    draft: MutableState<CalendarEventTimeBuffers>,
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // The click handler is remembered for the given scope, callback, draft holder and dismiss
    // action; saving and error are read through their holders when it runs.
    TextButton(
        onClick =
            remember(scope, onSave, draft, onDismiss) {
                {
                    savePublicationTimeBuffers(
                        scope,
                        saving,
                        error,
                        onSave,
                        onDismiss,
                        draft,
                    )
                }
            },
        // Saving is only offered when the draft differs from the initial buffers.
        enabled = !saving.value && draft.value != initial,
    ) { Text(tr("common.save")) }
}

@Composable
private fun PublicationTimeBufferDismissButton(
    onDismiss: () -> Unit,
    saving: MutableState<Boolean>,
) {
    // Cancel is disabled while saving, matching the dismiss guard above.
    TextButton(
        onClick = onDismiss,
        enabled = !saving.value,
    ) { Text(tr("common.cancel")) }
}

private fun updateBeforeMinutes(draft: MutableState<CalendarEventTimeBuffers>, minutes: Int?) {
    // Replaces only the before minutes; unlike the share buffer callbacks, null is accepted and
    // stored here.
    draft.value = draft.value.copy(beforeMinutes = minutes)
}

private fun updateAfterMinutes(draft: MutableState<CalendarEventTimeBuffers>, minutes: Int?) {
    // Replaces only the after minutes and keeps the before value.
    draft.value = draft.value.copy(afterMinutes = minutes)
}

@Composable
private fun PublicationTimeBufferFields(
    choices: List<Int>,
    draft: MutableState<CalendarEventTimeBuffers>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Both pickers edit the same draft holder and are disabled while a save runs; an error
    // message, if any, appears below them.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The label is passed as a translation key string, not as translated text.
        CalendarTimeBufferPicker(
            label = "team_calendar.buffer_before",
            minutes = draft.value.beforeMinutes,
            choices = choices,
            enabled = !saving.value,
            onChange =
                remember(draft) {
                    { minutes -> updateBeforeMinutes(draft, minutes) }
                },
        )
        CalendarTimeBufferPicker(
            label = "team_calendar.buffer_after",
            minutes = draft.value.afterMinutes,
            choices = choices,
            enabled = !saving.value,
            onChange =
                remember(draft) {
                    { minutes -> updateAfterMinutes(draft, minutes) }
                },
        )
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

private const val CONTACT_QUERY_MAX = 254

private fun updateContactQuery(query: MutableState<String>, input: String) {
    // Input is truncated rather than rejected: a pasted 300-character string keeps only its first
    // 254 characters.
    query.value = input.take(CONTACT_QUERY_MAX)
}

// Opens the picker; the contact permission is resolved once, in the background.
private fun expandContactPicker(
    scope: CoroutineScope,
    expanded: MutableState<Boolean>,
    permissionResolved: MutableState<Boolean>,
    gateway: ContactSuggestionGateway,
) {
    // The menu opens immediately, without waiting for the permission check.
    expanded.value = true
    // The check is skipped once it has resolved, but repeated opens before it completes can each
    // launch another check.
    if (!permissionResolved.value) {
        scope.launch {
            resolveContactPermission(gateway, permissionResolved)
        }
    }
}

@Composable
private fun ContactSuggestionLabel(contact: ContactSuggestion) {
    // A blank display name shows only the address; otherwise it reads as the name, a middle dot,
    // then the address.
    Text(
        if (contact.displayName.isBlank()) contact.emailAddress else "${contact.displayName} · ${contact.emailAddress}",
    )
}

@Composable
private fun CalendarSharingRecipientsLabel(expanded: MutableState<Boolean>) {
    // The arrow after the recipients label flips with the expanded flag.
    Text(tr("team_calendar.recipients") + if (expanded.value) " ▴" else " ▾")
}


private fun runRemoveAction(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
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
) {
    // Every state holder is forwarded unchanged; only the action differs, built by removeAction
    // for this controller and calendar.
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
