/*
 * Renders the dialog for sharing a calendar with members or publishing it, plus the buffer
 * pickers, buffer labels and contact picker it uses. The dialog keeps its editing state in
 * MutableState holders: selected member, entered address, role, per-member buffers, shared buffer
 * draft, busy flag and failure text. It hands these holders to plain helper functions that write
 * them directly. Effects reset the editor when the calendar changes, load the sharing state, and
 * check any entered address through controller.teamCalendarContact. The reload, rotate, save,
 * confirm-key and remove actions run through runOperation, and confirmShare decides which
 * operation a save starts.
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

// Shows the before and after time buffer pickers for a calendar share.
@Composable
private fun CalendarShareBufferPickers(
    value: CalendarShareTimeBuffers,
    enabled: Boolean,
    onChange: (CalendarShareTimeBuffers) -> Unit
) {
    // Each picker copies the incoming value and replaces only its own field, so choosing a before
    // buffer keeps the current after buffer. No inherited value is passed here, so a null value
    // would show the plain inherit text.
    CalendarTimeBufferPicker(
        label = "team_calendar.buffer_before",
        value = value.beforeMinutes,
        choices = calendarShareBufferMinutes,
        enabled = enabled,
        // A share always has a buffer; "inherit" means none.
        onSelect = { minutes -> onChange(value.copy(beforeMinutes = minutes ?: 0)) }
    )
    // Uses the same minute choices as the before picker and rewrites only afterMinutes.
    CalendarTimeBufferPicker(
        label = "team_calendar.buffer_after",
        value = value.afterMinutes,
        choices = calendarShareBufferMinutes,
        enabled = enabled,
        // A share always has a buffer; "inherit" means none.
        onSelect = { minutes -> onChange(value.copy(afterMinutes = minutes ?: 0)) }
    )
}

/**
 * Shows a label, a button with the current buffer, and a dropdown. The dropdown holds an inherit
 * entry and then one entry per choice. Picking an entry closes the menu and reports null for
 * inherit or the chosen minutes through onSelect. The caller decides what null means, and the
 * share pickers turn it into 0. The inherited argument only changes what the button shows; it is
 * never reported back.
 */
@Composable
fun CalendarTimeBufferPicker(
    label: String,
    value: Int?,
    choices: List<Int>,
    enabled: Boolean,
    inherited: Int? = null,
    onSelect: (Int?) -> Unit
) {
    // Plain remember, so the open or closed state of the menu is not kept across activity
    // recreation.
    val expanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.Top) {
        // label is a key passed to tr, not text shown as it stands.
        Text(tr(label), style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton(onClick = { expanded.value = true }, enabled = enabled) {
                val display = when {
                    // With no own value but an inherited one, the inherited amount is shown in
                    // parentheses. For example, value null and inherited 60 shows the hours label
                    // for 1 inside brackets.
                    value == null && inherited != null -> "(${calendarTimeBufferLabel(inherited)})"
                    value == null -> tr("team_calendar.buffer_inherited")
                    else -> calendarTimeBufferLabel(value)
                }
                Text(display)
            }
            // Caps the menu height at 360 dp so a long list of choices does not outgrow the
            // screen.
            SettingsDropdownMenu(
                expanded = expanded.value,
                onDismissRequest = { expanded.value = false },
                modifier = Modifier.heightIn(max = 360.dp)
            ) {
                // The inherit entry always comes first, before any choice.
                DropdownMenuItem(
                    text = { Text(tr("team_calendar.buffer_inherited")) },
                    onClick = {
                        expanded.value = false
                        onSelect(null)
                    }
                )
                // Choices appear in the order of the given list, with no sorting or removal of
                // duplicates.
                choices.forEach { choice ->
                    DropdownMenuItem(
                        text = { Text(calendarTimeBufferLabel(choice)) },
                        onClick = {
                            expanded.value = false
                            onSelect(choice)
                        }
                    )
                }
            }
        }
    }
}

/**
 * Shows one line with the effective before and after buffers. For each side, the override's
 * minutes are used when present, otherwise the defaults'. When both are missing, the label is the
 * inherit text. For example, override null and defaults 30/0 gives the 30-minute label and the
 * none label.
 */
@Composable
fun CalendarTimeBufferSummary(
    override: CalendarEventTimeBuffers?,
    defaults: CalendarShareTimeBuffers?
) {
    val before = calendarTimeBufferLabel(override?.beforeMinutes ?: defaults?.beforeMinutes)
    val after = calendarTimeBufferLabel(override?.afterMinutes ?: defaults?.afterMinutes)
    Text(
        tr("team_calendar.buffer_summary", "before" to before, "after" to after),
        style = MaterialTheme.typography.bodySmall
    )
}


/**
 * Turns minutes into a label, and the order of checks decides which one applies. For example, 2880
 * gives 2 days, 2160 gives one and a half days, 120 gives 2 hours, 90 gives one and a half hours,
 * and 45 gives 45 minutes.
 */
@Composable
fun calendarTimeBufferLabel(minutes: Int?): String = when {
    minutes == null -> tr("team_calendar.buffer_inherit")
    // Zero is tested before the day check, because 0 % 1440 is also 0 and would otherwise read as
    // zero days.
    minutes == 0 -> tr("team_calendar.buffer_none")
    // Whole days: 1440 gives count 1, 4320 gives count 3.
    minutes % 1440 == 0 -> tr(
        "team_calendar.buffer_days", "count" to "${minutes / 1440}"
    )
    // Must come before the hour check, because 2160 is exactly 36 hours and would otherwise be
    // labelled as 36 hours.
    minutes == 2160 -> tr("team_calendar.buffer_one_and_half_days")
    // Reached only for whole hours that are not whole days, for example 360 gives count 6.
    minutes % 60 == 0 -> tr("team_calendar.buffer_hours", "count" to "${minutes / 60}")
    // 90 is not a multiple of 60, so it passes the hour check and lands here.
    minutes == 90 -> tr("team_calendar.buffer_one_and_half_hours")
    else -> tr("team_calendar.buffer_minutes", "count" to "$minutes")
}

/**
 * Has three states. With an address chosen, it shows the address and a Remove button. When open,
 * it shows a search field, matching suggestions and a use-typed-address button. Otherwise it shows
 * a Choose contact button. The chosen address lives with the caller and is reported through
 * onSelectedAddressChange. Only the query, suggestions and open flags are local.
 */
@Composable
private fun TeamCalendarContactPicker(
    selectedAddress: String?,
    enabled: Boolean,
    onSelectedAddressChange: (String?) -> Unit
) {
    // The gateway is created once per composition, so every search in this picker uses the same
    // instance.
    val contactGateway = remember { defaultContactSuggestionGateway() }
    val scope = rememberCoroutineScope()
    var open by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf<List<ContactSuggestion>>(emptyList()) }
    var permissionResolved by remember { mutableStateOf(false) }

    // Debounced contact search once the trimmed query has at least two characters.
    LaunchedEffect(open, query, permissionResolved) {
        // Old suggestions are cleared on every restart, so results for an earlier query vanish
        // while the new one waits. A one-letter query such as "a" shows none.
        suggestions = emptyList()
        if (open && query.trim().length >= 2) {
            // Any change to open, query or permissionResolved restarts this effect and cancels the
            // wait. Only a query left unchanged for 160 ms is searched.
            delay(160)
            // A failed search leaves the list empty and shows no message.
            suggestions = try {
                contactGateway.search(query)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a restart of the effect is not turned into an empty
                // result.
                throw error
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    // A chosen address takes priority over the open state.
    if (selectedAddress != null) {
        Text(selectedAddress, style = MaterialTheme.typography.titleSmall)
        // Choosing an address sets open to false, so after Remove the picker falls back to the
        // Choose contact button with an empty query.
        TextButton(onClick = { onSelectedAddressChange(null); query = "" }, enabled = enabled) {
            Text("Remove")
        }
    } else if (open) {
        // Positional arguments are the value, the change callback and the modifier.
        OutlinedTextField(
            query,
            { query = it },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("Contact") },
            singleLine = true
        )
        // Only suggestions whose trimmed address passes isTeamCalendarContactAddress are listed.
        // The trimmed address is what gets reported.
        suggestions.filter { isTeamCalendarContactAddress(it.emailAddress.trim()) }.forEach { contact ->
            TextButton({ onSelectedAddressChange(contact.emailAddress.trim()); open = false }, enabled = enabled) {
                ContactRowContent(contact)
            }
        }
        // The typed text itself can be used when it passes the same address check, even with no
        // matching suggestion.
        if (isTeamCalendarContactAddress(query.trim())) {
            TextButton({ onSelectedAddressChange(query.trim()); open = false }, enabled = enabled) {
                Text("Use this address")
            }
        }
    } else {
        // The first press runs one search with an empty query and 0, ignoring its result or
        // failure. Only then does it set permissionResolved and open the picker. Later presses
        // open at once.
        OutlinedButton({
            if (permissionResolved) {
                open = true
            } else {
                // Setting permissionResolved and open also restarts the search effect.
                scope.launch { runCatching { contactGateway.search("", 0) }; permissionResolved = true; open = true }
            }
        }, enabled = enabled) { Text("Choose contact") }
    }
}

/**
 * Draws one suggestion row: the contact photo when rememberEventContactPhoto gives one, clipped to
 * a circle. Otherwise a 32 dp square tile shows the upper-cased first letter of the name, or "?"
 * for an empty name. Name and address carry test tags and are cut to one line each.
 */
@Composable
private fun RowScope.ContactRowContent(contact: ContactSuggestion) {
    val photo = rememberEventContactPhoto(contact.emailAddress)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        if (photo != null) Image(photo, contact.displayName, Modifier.size(32.dp).clip(CircleShape))
        else Box(Modifier.size(32.dp).background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) { Text(contact.displayName.firstOrNull()?.uppercase() ?: "?") }
        Spacer(Modifier.width(8.dp))
        Column {
            Text(contact.displayName, Modifier.testTag("team_calendar_contact_name"), maxLines = 1)
            Text(contact.emailAddress, Modifier.testTag("team_calendar_contact_address"), maxLines = 1)
        }
    }
}

/**
 * Stores a sharing result in the given holder.
 */
private fun setRecipientsResult(
    result: MutableState<Result<TeamCalendarSharing>>,
    value: Result<TeamCalendarSharing>,
) {
    result.value = value
}

/**
 * Reads the current attempt count from the holder.
 */
private fun recipientsAttempt(attempt: MutableState<Int>): Int = attempt.value

/**
 * Stores a new attempt count in the holder.
 */
private fun setRecipientsAttempt(
    attempt: MutableState<Int>,
    value: Int,
) {
    attempt.value = value
}

/**
 * Calls onClose only while no operation is running.
 */
private fun onCloseClick(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    if (!busy.value) onClose()
}

/**
 * Close button that is disabled while busy is true.
 */
@Composable
private fun closeButton(
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
) {
    TextButton(onClick = onClose, enabled = !busy.value) { Text(tr("mail.close")) }
}

/**
 * Title text with the calendar's name passed to tr as the name argument.
 */
@Composable
private fun calendarTitle(calendar: TeamCalendarSummary) {
    val calendarName = calendar.name
    Text(tr("team_calendar.sharing_title", "name" to calendarName))
}

/**
 * Starts reloadTeamCalendarSharing for the calendar through runOperation and passes every editor
 * state holder along with it. The dialog's first button, shown only with manage rights, calls it.
 */
private fun selectMember(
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
        operation = { reloadTeamCalendarSharing(controller, calendar) },
    )
}


/**
 * Loads a listed member into the editor by copying the stored role and buffers. The save button
 * compares the edited values with these and stays disabled until one of them differs.
 */
private fun selectExistingMember(
    member: TeamCalendarMember,
    selected: MutableState<TeamCalendarMember?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
) {
    selected.value = member
    role.value = member.role
    buffers.value = member.timeBuffers
}

/**
 * Stores the chosen address and prefills role and buffers. It looks for a member with the same
 * address, compared without regard to case. If one exists, that member's role and buffers are
 * copied; otherwise the role is BUSY with default buffers. An address differing from a member's
 * only in letter case therefore edits that member.
 */
private fun fillFromAddress(
    current: TeamCalendarSharing,
    contactEmail: MutableState<String?>,
    role: MutableState<TeamCalendarRole>,
    buffers: MutableState<CalendarShareTimeBuffers>,
    address: String,
) {
    contactEmail.value = address
    val existingMember =
        current.members.firstOrNull { member ->
            member.email.equals(address, ignoreCase = true)
        }
    val existingRole = existingMember?.role ?: TeamCalendarRole.BUSY
    role.value = existingRole
    val existingBuffers = existingMember?.timeBuffers ?: CalendarShareTimeBuffers()
    buffers.value = existingBuffers
}

/**
 * Stores whether the user asked to publish for themselves; read only inside a managed,
 * non-web-only publication.
 */
private fun setRequestedForSelf(
    requestedForSelf: MutableState<Boolean>,
    value: Boolean,
) {
    requestedForSelf.value = value
}

/**
 * Shows the label of the role currently chosen in the editor, inside the role button's row
 * content.
 */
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

/**
 * Sets the chosen role and closes the role menu in one step.
 */
private fun chooseRoleFor(
    candidate: TeamCalendarRole,
    role: MutableState<TeamCalendarRole>,
    chooseRole: MutableState<Boolean>,
) {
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
    // One menu item per visible role, in the enum's declaration order.
    for (candidate in visibleRoles) {
        val label: @Composable () -> Unit = {
            roleChoiceText(candidate = candidate)
        }
        val roleForClick = candidate
        // The click lambda is remembered per role holder and candidate, so recompositions reuse it
        // instead of building a new one.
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

/**
 * Sets the shared draft and marks it edited. Once a calendar is published, sharedBuffersChanged
 * only counts a differing draft when it is marked edited or defaults are being saved.
 */
private fun setSharedDraftFromBuffers(
    sharedDraft: MutableState<CalendarShareTimeBuffers>,
    sharedDraftEdited: MutableState<Boolean>,
    buffers: CalendarShareTimeBuffers,
) {
    sharedDraft.value = buffers
    sharedDraftEdited.value = true
}

/**
 * Stores new per-member buffers in the holder.
 */
private fun setBuffers(
    buffers: MutableState<CalendarShareTimeBuffers>,
    value: CalendarShareTimeBuffers,
) {
    buffers.value = value
}

/**
 * Runs when the save button is pressed and picks one action. If a member is known, it changes that
 * member. With no address, it publishes and refreshes. If the address's keys changed, it only
 * raises the confirmation row. Otherwise it shares by address. The member parameter is shadowed by
 * a local value that also matches a typed address against current members.
 */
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
    onSharedChanged: (Boolean) -> Unit,
    sharedDraftEdited: MutableState<Boolean>,
    state: MutableState<TeamCalendarSharing?>,
    selected: MutableState<TeamCalendarMember?>,
    canManageSharing: Boolean,
    createPublication: (suspend () -> Unit)?,
    published: MutableState<Boolean>,
    confirmReplacement: MutableState<Boolean>,
) {
    // The address is read once, so every branch below sees the same value.
    val address = contactEmail.value
    // An address that already belongs to a member changes that member (adding him again is refused).
    val member = member ?: address?.takeIf { contactStatus != "changed" }?.let { typed -> current.members.firstOrNull { it.email.equals(typed, ignoreCase = true) } }
    // For example, a member stored with 15/15 and edited to 15/15 sends null, while edited to
    // 30/15 it sends 30/15. A new address left at default buffers also sends null.
    val currentBuffers = buffers.value
    // Only pass buffers that differ from the member's current ones; publications never carry buffers.
    val requestedBuffers =
        if (publication) {
            null
        } else {
            currentBuffers.takeUnless { it == (member?.timeBuffers ?: CalendarShareTimeBuffers()) }
        }
    // Covers both a member picked from the list and a typed address that matches one, unless its
    // status is "changed".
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
            operation = {
                applyTeamCalendarMemberChange(
                    member = member,
                    changedBuffers = requestedBuffers,
                    controller = controller,
                    calendar = calendar,
                    sharedBuffersChanged = sharedBuffersChanged,
                    current = current,
                    sharedDraft = sharedDraft,
                    role = role,
                )
            },
        )
    } else if (address == null) {
        // No member and no address: reached, for example, when the button only publishes the
        // calendar or saves shared buffer defaults.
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
            operation = {
                publishAndRefreshSharing(
                    controller = controller,
                    calendar = calendar,
                    canManageSharing = canManageSharing,
                    createPublication = createPublication,
                    published = published,
                    sharedBuffersChanged = sharedBuffersChanged,
                    current = current,
                    sharedDraft = sharedDraft,
                )
            },
        )
    } else if (contactStatus == "changed") {
        // No request is sent here. The confirmation row under the address then shares with the
        // replacement fingerprint.
        confirmReplacement.value = true
    } else {
        // A new address that is not marked changed is shared with the requested buffers and the
        // chosen role.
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
            operation = {
                publishAndShareByAddress(
                    controller = controller,
                    calendar = calendar,
                    address = address,
                    changedBuffers = requestedBuffers,
                    canManageSharing = canManageSharing,
                    createPublication = createPublication,
                    published = published,
                    sharedBuffersChanged = sharedBuffersChanged,
                    current = current,
                    roleState = role,
                    sharedDraft = sharedDraft,
                )
            },
        )
    }
}


/**
 * Dialog for managing who sees a calendar, or, with publication true, its publication. It lists
 * members, edits one member or a new address, and sets roles and buffers. In publication mode it
 * also sets the buffers shared by the publication. Without manage rights it shows no member list
 * or reload button, and the save button can only publish or share with an entered address.
 */
@Composable
internal fun TeamCalendarSharingDialog(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
    onDismiss: () -> Unit,
    onSharedChanged: (Boolean) -> Unit = {},
    canManageSharing: Boolean? = null,
    publication: Boolean = false,
    createPublication: (suspend () -> Unit)? = null,
    onOpenPublicationSettings: (() -> Unit)? = null,
    onInviteUnregisteredContact: ((String) -> Unit)? = null,
    webOnlyPublication: Boolean = false
) {
    // Publication mode needs createPublication. Without it, require throws an
    // IllegalArgumentException while composing.
    require(!publication || createPublication != null)
    // The settings list opens sharing only for calendars the user owns.
    val manageSharing = canManageSharing ?: true
    // All operations and the initial fetch launch in this scope; the load effect's dispose cancels
    // every child of it.
    val scope = rememberCoroutineScope()
    // Keyed by calendar and mode, so switching either starts again from null until the fetch fills
    // it.
    val state = remember(calendar.calendarId, publication) {
        mutableStateOf<TeamCalendarSharing?>(null)
    }
    // Editor values are not keyed by calendar; the reset effect below clears them when the
    // calendar changes.
    val selected = rememberSaveable {
        mutableStateOf<TeamCalendarMember?>(null)
    }
    val contactEmail = rememberSaveable {
        mutableStateOf<String?>(null)
    }
    val role = rememberSaveable { mutableStateOf(TeamCalendarRole.BUSY) }
    val buffers = rememberSaveable {
        mutableStateOf(CalendarShareTimeBuffers())
    }
    val chooseRole = rememberSaveable { mutableStateOf(false) }
    // These flags use plain remember and start again at their initial values after recreation.
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val published = remember { mutableStateOf(false) }
    val confirmReplacement = remember { mutableStateOf(false) }
    // Starts false, so a managed publication does not publish for the user until the box is
    // checked.
    val requestedForSelf = remember { mutableStateOf(false) }
    // Inside a managed, non-web-only publication this follows requestedForSelf.
    // Outside a managed, non-web-only publication it is always true.
    val publishForSelf = if (publication && manageSharing && !webOnlyPublication) requestedForSelf.value else true
    // Fallback text for load and operation failures, chosen by mode.
    val failureLabel = tr(
        if (publication) {
            "team_calendar.publications_unavailable"
        } else {
            "team_calendar.members_unavailable"
        }
    )
    // Fallback text when the contact check fails without a message.
    val contactCheckFailedLabel = tr("team_calendar.contact_check_failed")
    val sharedDraft = rememberSaveable {
        mutableStateOf(CalendarShareTimeBuffers())
    }
    val sharedDraftEdited = rememberSaveable { mutableStateOf(false) }
    // Holds the contact check status as a string: "checking", "changed", "ready", "unavailable",
    // "setup_required" or "failed", or null when no check applies.
    val contact = remember { mutableStateOf<Any?>(null) }
    // Raising this counter reruns the contact check for the same address.
    val contactAttempt = rememberSaveable { mutableStateOf(0) }
    // Holds when the check found the entered address ready. With no address and no status, both
    // are null, so it is true outside publications.
    val verifiedContact = if (publication && contactEmail.value == null) false else contact.value == contactEmail.value || contact.value == "ready"
    // Without manage rights or without an address, this is null. Otherwise it is the status string
    // from the check, "ready" when verified, or null, which is shown as checking.
    val contactStatus = if (manageSharing && contactEmail.value != null) contact.value as? String ?: if (verifiedContact) "ready" else null else null
    // The build's sharing state has no mode ("members" hid the option in another version), so the
    // option shows for every managed publication.
    val showSelfWebOption = publication && manageSharing && !webOnlyPublication
    // Clears the editor whenever calendar, kind, manage rights or web-only mode change, and also
    // on first composition. It does not run when only publication changes, and it leaves the
    // shared draft and the attempt counter as they are.
    LaunchedEffect(
        calendar.calendarId,
        calendar.kind,
        manageSharing,
        webOnlyPublication
    ) {
        selected.value = null
        contactEmail.value = null
        contact.value = null
        role.value = TeamCalendarRole.BUSY
        buffers.value = CalendarShareTimeBuffers()
        chooseRole.value = false
        published.value = false
        failure.value = null
        confirmReplacement.value = false
        requestedForSelf.value = false
    }
    // Loads the sharing state when the calendar or mode changes. With manage rights, it fetches
    // and reports through onSharedChanged whether any member exists. A failure shows the error
    // message or the fallback label. Without manage rights, it uses an empty member list and false
    // at once, with no request.
    DisposableEffect(
        calendar.calendarId,
        publication
    ) {
        if (manageSharing) {
            state.value = null
            busy.value = true
            failure.value = null
            scope.launch {
                val result = runCatching { fetchTeamCalendarSharing(controller, calendar) }
                state.value = result.fold(
                    onSuccess = { sharing ->
                        onSharedChanged(sharing.members.isNotEmpty())
                        sharing
                    },
                    onFailure = { throwable ->
                        failure.value = throwable.message ?: failureLabel
                        null
                    }
                )
                // Cleared after success and failure alike, which re-enables the buttons.
                busy.value = false
            }
        } else {
            state.value = TeamCalendarSharing(emptyList(), false)
            busy.value = false
            failure.value = null
        }
        // Cancels every coroutine in scope, not only this fetch, before the next key's load starts
        // or the dialog leaves.
        onDispose {
            scope.coroutineContext.cancelChildren()
        }
    }
    // Publications only: each time the loaded shared buffers change, the draft is set back to them
    // and the edited flag is cleared. A reload after saving therefore drops any leftover draft.
    LaunchedEffect(
        calendar.calendarId,
        calendar.kind,
        state.value?.sharedBuffers
    ) {
        if (!publication) return@LaunchedEffect
        sharedDraftEdited.value = false
        sharedDraft.value = state.value?.sharedBuffers ?: CalendarShareTimeBuffers()
    }
    // Checks the entered address whenever it, the attempt counter, the calendar or the mode
    // changes. The status becomes "changed" when the keys changed, and "ready" when verified and
    // the address still matches (case aside). Otherwise it is "unavailable". A failure whose
    // message contains "not available" gives "setup_required"; any other failure gives "failed"
    // and shows its message.
    LaunchedEffect(
        calendar.calendarId,
        contactEmail.value,
        contactAttempt.value,
        publication
    ) {
        contact.value = if (contactEmail.value == null) {
            null
        } else {
            "checking"
        }
        contactEmail.value?.let { address ->
            runCatching { controller.teamCalendarContact(address) }.fold(
                onSuccess = { ready ->
                    failure.value = null
                    contact.value = if (ready.status == "changed") {
                        "changed"
                    } else if (ready.status == "verified" && address.equals(contactEmail.value, ignoreCase = true)) {
                        "ready"
                    } else {
                        "unavailable"
                    }
                },
                onFailure = { throwable ->
                    if (throwable is CancellationException) throw throwable
                    failure.value = throwable.message ?: contactCheckFailedLabel
                    contact.value = if (throwable.message?.contains("not available", ignoreCase = true) == true) {
                        "setup_required"
                    } else {
                        "failed"
                    }
                }
            )
        }
    }
    // No confirm button is passed, so the dialog only has a cancel button; saving happens through
    // the buttons inside the content.
    StructuredDialog(
        title = tr(
            if (publication) {
                "team_calendar.publications"
            } else {
                "team_calendar.sharing"
            }
        ),
        onDismiss = onDismiss,
        dismissLabel = tr("common.action.cancel"),
        confirmLabel = null
    ) {
        // Content is capped at 480 dp and scrolls beyond that.
        Column(
            modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Read once so the whole content uses one snapshot of the loaded state.
            val current = state.value
            if (busy.value) Text(tr("team_calendar.sharing_loading"))
            failure.value?.let { message -> Text(text = message, color = MaterialTheme.colorScheme.error) }
            // Reload button, shown only with manage rights.
            if (manageSharing) {
                OutlinedButton(
                    onClick = {
                        selectMember(controller, calendar, scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers)
                    },
                    enabled = !busy.value
                ) { shareLabel() }
            }
            if (onOpenPublicationSettings != null) {
                TextButton(onClick = onOpenPublicationSettings, enabled = !busy.value) { openSettingsLabel() }
            }
            // Everything below needs loaded state; after a failed load only the loading and error
            // lines remain.
            if (current != null) {
                // When the loaded state asks for it, a button runs rotateCalendarKeys through
                // runOperation.
                if (current.rotationRequired) {
                    Text(tr("team_calendar.rotation_required"), color = MaterialTheme.colorScheme.error)
                    OutlinedButton(
                        onClick = {
                            runOperation(scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers) { rotateCalendarKeys(controller, calendar) }
                        },
                        enabled = !busy.value
                    ) { rotationLabel() }
                }
                // One row per member, showing the name or, when it is blank, the address. Its
                // button, labelled with the remove text, only loads the member into the editor;
                // the removal request is the button under the save button.
                for (member in current.members) Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(member.name?.takeIf { name -> name.isNotBlank() } ?: member.email)
                        Text(teamCalendarRoleLabel(member.role), style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        selectExistingMember(member, selected, role, buffers)
                    }, enabled = !busy.value) { memberRemoveLabel() }
                }
                // With a member selected, its address is shown with a button that clears the
                // selection and resets role and buffers to BUSY and defaults. Otherwise the
                // contact picker takes its place.
                selected.value?.let { member ->
                    Text(member.email, style = MaterialTheme.typography.titleSmall)
                    TextButton(onClick = {
                        selected.value = null
                        role.value = TeamCalendarRole.BUSY
                        buffers.value = CalendarShareTimeBuffers()
                    }, enabled = !busy.value) { busyLabel() }
                } ?: run {
                    // Removing the address clears only the address, so role and buffers keep their
                    // last values; choosing one runs fillFromAddress.
                    TeamCalendarContactPicker(
                        selectedAddress = contactEmail.value,
                        enabled = !busy.value,
                        onSelectedAddressChange = { value ->
                            if (value == null) contactEmail.value = null else fillFromAddress(current, contactEmail, role, buffers, value)
                        }
                    )
                    contactEmail.value?.let { value ->
                        Text(
                            text = tr(
                                when (contactStatus) {
                                    // Null shows while no status is set, for example just after
                                    // the retry button clears it. Any status not listed, including
                                    // "failed", takes the last entry.
                                    null -> "team_calendar.contact_checking"
                                    "ready" -> "team_calendar.contact_verified"
                                    "setup_required" -> "team_calendar.contact_setup_required"
                                    "changed" -> "team_calendar.contact_keys_changed"
                                    "unavailable" -> "team_calendar.contact_unavailable"
                                    else -> "team_calendar.contact_check_failed"
                                }
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // A contact whose keys changed is shared only once the new key is confirmed.
                        if (confirmReplacement.value && contactStatus == "changed") {
                            // Explains the key change for this address before the user confirms.
                            ConfirmKeyChangeHelp(value)
                            Row {
                                // Asks for the contact again to get the replacement fingerprint
                                // and shares with it. The confirmation flag is cleared only once
                                // the share call returns; if it throws, the row stays. A missing
                                // createPublication is replaced by an empty lambda.
                                OutlinedButton(onClick = {
                                    runOperation(scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers) {
                                        shareCalendarByAddress(
                                            publication, controller, calendar, value, controller.teamCalendarContact(value).replacementFingerprint,
                                            published, sharedDraftEdited, manageSharing, createPublication ?: {}, state, sharedDraft, role, buffers,
                                        ).also { confirmReplacement.value = false }
                                    }
                                }, enabled = !busy.value) { Text(tr("team_calendar.confirm_replace_member_key")) }
                                // Hides the confirmation row; the status stays "changed", so
                                // saving again raises the row again.
                                ReplacementCancelButton(confirmReplacement)
                            }
                        }
                        // Retry appears only for "failed" and "setup_required". It clears the
                        // status and raises the counter so the check effect runs again for the
                        // same address.
                        if (contactStatus == "failed" || contactStatus == "setup_required") TextButton(onClick = {
                            contact.value = null
                            contactAttempt.value = contactAttempt.value + 1
                        }, enabled = !busy.value) { contactRetryLabel() }
                    }
                    // An address the check marked "unavailable" gets an invite button. Without an
                    // invite callback, the button is disabled and a note explains that
                    // registration is unavailable.
                    val unavailableContact = contactEmail.value?.takeIf { contactStatus == "unavailable" }
                    unavailableContact?.let { email ->
                        OutlinedButton(
                            onClick = { onInviteUnregisteredContact?.invoke(email) },
                            enabled = !busy.value && onInviteUnregisteredContact != null
                        ) { inviteLabel() }
                        if (onInviteUnregisteredContact == null) Text(
                            tr("team_calendar.registration_unavailable"),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // Ends the run block with Unit so both sides of the elvis give the same type.
                    Unit
                }
                // Checkbox for publishing for oneself, shown only for publication calendars in
                // managed, non-web-only publication mode. It is locked once published or while an
                // address is entered.
                if (calendar.kind == "publication" && showSelfWebOption) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = publishForSelf,
                        onCheckedChange = { value ->
                            setRequestedForSelf(requestedForSelf, value)
                        },
                        enabled = !busy.value && !published.value && contactEmail.value == null
                    )
                    Column {
                        Text(
                            tr(
                                if (webOnlyPublication) {
                                    "team_calendar.publish_web_only"
                                } else {
                                    "team_calendar.publish_for_self"
                                }
                            )
                        )
                        Text(
                            tr("team_calendar.publish_for_self_help"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // The role menu appears with manage rights or once an address has been entered.
                if (manageSharing || contactEmail.value != null) Box(Modifier) {
                    OutlinedButton(
                        onClick = {
                            chooseRole.value = true
                        },
                        enabled = !busy.value
                    ) { roleLabelText(role) }
                    SettingsDropdownMenu(
                        expanded = chooseRole.value,
                        onDismissRequest = {
                            chooseRole.value = false
                        }
                    ) {
                        roleMenuItems(calendar, role, chooseRole)
                    }
                }
                // Shared buffers can be edited in publication mode once the calendar is published,
                // published for oneself, or has an address entered. Without manage rights,
                // publishForSelf is always true, so they are always editable there.
                val canSetSharedBuffers = publication && (
                    published.value || publishForSelf || contactEmail.value != null
                )
                val savingCalendarDefaults = selected.value == null &&
                    contactEmail.value == null
                // For example, a draft of 30/0 against stored 0/0 counts as changed before
                // publication. After publication it counts only when the draft was edited or
                // defaults are being saved.
                val sharedBuffersChanged = canSetSharedBuffers &&
                    sharedDraft.value != current.sharedBuffers &&
                    (!published.value || sharedDraftEdited.value ||
                        savingCalendarDefaults)
                // Heading and pickers for the buffers shared by the publication; any change marks
                // the draft edited.
                if (canSetSharedBuffers) {
                    Text(
                        tr("team_calendar.shared_buffers"),
                        style = MaterialTheme.typography.titleSmall
                    )
                    CalendarShareBufferPickers(
                        value = sharedDraft.value,
                        enabled = !busy.value,
                        onChange = { value ->
                            sharedDraft.value = value
                            sharedDraftEdited.value = true
                        }
                    )
                }
                // Per-member buffers are edited only outside publications.
                if (!publication && (manageSharing || contactEmail.value != null)) {
                    CalendarShareBufferPickers(
                        value = buffers.value,
                        enabled = !busy.value,
                        onChange = { value -> buffers.value = value }
                    )
                }
                // Worked cases for saving. In a publication already published, with no address and
                // an unchanged draft, saving is disabled. Before publication it is enabled. For a
                // selected member, it is enabled when the role differs, when buffers differ
                // outside publications, or when shared buffers changed.
                val selectedMember = selected.value
                // A new contact can be saved once verified, with changed keys or pending defaults;
                // an existing member only when something differs from what is stored.
                val canSave = !busy.value && if (selectedMember == null) !(!verifiedContact &&
                    contactStatus != "changed" &&
                    (!canSetSharedBuffers ||
                        contactEmail.value != null ||
                        published.value &&
                        !sharedBuffersChanged))
                else !(role.value == selectedMember.role && (
                    publication ||
                        buffers.value ==
                        selectedMember.timeBuffers
                    ) &&
                    !sharedBuffersChanged)
                // Passes the member snapshot taken above, so a selection made during this
                // composition is what confirmShare works on.
                OutlinedButton(
                    onClick = {
                        confirmShare(selectedMember, contactStatus, contactEmail, buffers, publication, controller, calendar, sharedBuffersChanged, current, sharedDraft, role, scope, busy, failure, failureLabel, onSharedChanged, sharedDraftEdited, state, selected, manageSharing, createPublication, published, confirmReplacement)
                    },
                    enabled = canSave
                ) {
                    Text(
                        tr(
                            // Without sharing rights and no contact entered, the button only publishes the calendar.
                            if (!manageSharing && contactEmail.value == null) "team_calendar.publish_now" else "team_calendar.save_access",
                        ),
                    )
                }
                // The removal button for the selected member sends setTeamCalendarMember with the
                // member's id, its stored role and null as the last argument.
                selectedMember?.let { member ->
                    TextButton(
                        onClick = {
                            runOperation(scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers) { controller.setTeamCalendarMember(calendar.calendarId, member.id, member.role, null) }
                        },
                        enabled = !busy.value
                    ) { removeLabel() }
                }
            }
        }
    }
}


/**
 * Small label composables so the buttons above only name their text key.
 */
@Composable private fun shareLabel() = Text(tr("team_calendar.share_save"))
@Composable private fun openSettingsLabel() = Text(tr("team_calendar.open_publication_settings"))
@Composable private fun rotationLabel() = Text(tr("team_calendar.rotate"))
@Composable private fun memberRemoveLabel() = Text(tr("common.action.remove"))
@Composable private fun contactRetryLabel() = Text(tr("common.action.retry"))
@Composable private fun inviteLabel() = Text(tr("team_calendar.invite_unregistered"))
@Composable private fun busyLabel() = Text(tr("team_calendar.set_busy_only"))
@Composable private fun removeLabel() = Text(tr("common.action.remove"))


/** A dialog with a title, scrolling content and a dismiss button; confirmLabel null shows no confirm button. */
@Composable
private fun StructuredDialog(
    title: String,
    onDismiss: () -> Unit,
    dismissLabel: String,
    confirmLabel: String?,
    content: @Composable () -> Unit,
) {
    // Both buttons call onDismiss, so neither one saves anything; saving happens only inside the
    // content.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = content,
        confirmButton = { if (confirmLabel != null) TextButton(onClick = onDismiss) { Text(confirmLabel) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(dismissLabel) } },
    )
}

/**
 * Cancels the key-change confirmation; the click lambda is remembered per holder.
 */
@Composable
private fun ReplacementCancelButton(confirmReplacement: MutableState<Boolean>) {
    val action = remember(confirmReplacement) { { confirmReplacement.value = false } }
    TextButton(
        onClick = action,
        content = { Text(tr("common.cancel")) }
    )
}

/**
 * Help text for confirming a changed key, with the address passed to tr as the email argument.
 */
@Composable
private fun ConfirmKeyChangeHelp(selectedContactEmail: String) {
    Text(
        text = tr("team_calendar.confirm_key_change_help", "email" to selectedContactEmail)
    )
}
