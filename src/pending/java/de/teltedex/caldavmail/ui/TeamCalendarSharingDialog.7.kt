package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.TeamCalendarMember
import de.teltedex.caldavmail.domain.TeamCalendarRole
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

@Composable
internal fun TeamCalendarSharingDialog(
    account: CloudAccount,
    calendar: TeamCalendarSummary,
    onDismiss: () -> Unit,
    onSharedChanged: (TeamCalendarSharing?) -> Unit = {},
    canManageSharing: Boolean? = null,
    publication: Boolean = false,
    createPublication: ((Boolean) -> Unit)? = null,
    onOpenPublicationSettings: (() -> Unit)? = null,
    onInviteUnregisteredContact: ((String) -> Unit)? = null,
    webOnlyPublication: Boolean = false
) {
    // Publication mode cannot work without createPublication. Otherwise this throws
    // IllegalArgumentException during composition.
    require(!publication || createPublication != null)
    val manageSharing = canManageSharing ?: calendar.canManageSharing
    // Remembered without a key, so it keeps the account id seen on first composition.
    val controller = remember { ServiceLocator.morgaCloud(account.id) }
    val scope = rememberCoroutineScope()
    // Keyed so that switching calendar or mode starts again from null, which means not loaded.
    val state = remember(calendar.id, publication) {
        mutableStateOf<TeamCalendarSharing?>(null)
    }
    val selected = rememberSaveable {
        mutableStateOf<TeamCalendarMember?>(null)
    }
    val contactEmail = rememberSaveable {
        mutableStateOf<String?>(null)
    }
    val role = rememberSaveable { mutableStateOf(TeamCalendarRole.READER) }
    val buffers = rememberSaveable {
        mutableStateOf(CalendarShareTimeBuffers.Disabled)
    }
    val chooseRole = rememberSaveable { mutableStateOf(false) }
    // These use plain remember and are lost on recreation, unlike the saveable drafts above.
    val busy = remember { mutableStateOf(false) }
    val failure = remember { mutableStateOf<String?>(null) }
    val published = remember { mutableStateOf(false) }
    val confirmReplacement = remember { mutableStateOf(false) }
    val requestedForSelf = remember { mutableStateOf(false) }
    // && binds tighter than ||, so this is requestedForSelf && (published || confirmReplacement).
    // Outside a managed, non-web-only publication it is always true. Example: requested, not yet
    // published, no replacement confirmed gives false.
    val publishForSelf = if (publication && manageSharing && !webOnlyPublication) requestedForSelf.value && published.value || confirmReplacement.value && requestedForSelf.value else true
    val failureLabel = tr(
        if (publication) {
            "team_calendar.publications_unavailable"
        } else {
            "team_calendar.members_unavailable"
        }
    )
    val contactCheckFailedLabel = tr("team_calendar.contact_check_failed")
    val sharedDraft = rememberSaveable {
        mutableStateOf(CalendarShareTimeBuffers.Disabled)
    }
    val sharedDraftEdited = rememberSaveable { mutableStateOf(false) }
    val contact = remember { mutableStateOf<Any?>(null) }
    val contactAttempt = rememberSaveable { mutableStateOf(0) }
    // Holds when the stored status equals the entered address. With no address and no status, both
    // are null, so it is true.
    val verifiedContact = if (publication) false else contact.value == contactEmail.value
    // Outside sharing mode, without manage rights or without an address, this is null. Otherwise
    // it is the status string from the check, "ready" when verified, or null, which is shown as
    // checking.
    val contactStatus = if (!publication && manageSharing && contactEmail.value != null) contact.value as? String ?: if (verifiedContact) "ready" else null else null
    val current = state.value
    // While sharing is still loading, current is null and the option is shown. It is hidden only
    // for mode "members".
    val showSelfWebOption = publication && manageSharing && !webOnlyPublication && (current?.mode?.let { mode -> mode != "members" } ?: true)
    // Also runs when the dialog first enters composition, so values restored by rememberSaveable
    // are cleared there as well. Clearing contactEmail restarts the contact check below.
    LaunchedEffect(
        calendar.id,
        calendar.kind,
        manageSharing,
        webOnlyPublication
    ) {
        selected.value = null
        contactEmail.value = null
        contact.value = null
        role.value = TeamCalendarRole.READER
        buffers.value = CalendarShareTimeBuffers.Disabled
        chooseRole.value = false
        published.value = false
        failure.value = null
        confirmReplacement.value = false
        requestedForSelf.value = false
    }
    // Keyed on calendar.id and publication only. manageSharing is read but not a key, so a change
    // to it alone does not reload.
    DisposableEffect(
        calendar.id,
        publication
    ) {
        // Without manage rights nothing is requested. An empty sharing object lets the member list
        // render at once.
        if (manageSharing) {
            state.value = null
            busy.value = true
            failure.value = null
            scope.launch {
                val result = controller.listTeamCalendarSharing(
                    calendar = calendar,
                    publication = publication
                )
                // onSharedChanged is called only on success. A failure shows the exception
                // message, or the localised label when there is none.
                state.value = result.fold(
                    onSuccess = { sharing ->
                        onSharedChanged(sharing)
                        sharing
                    },
                    onFailure = { throwable ->
                        failure.value = throwable.message ?: failureLabel
                        null
                    }
                )
                busy.value = false
            }
        } else {
            state.value = TeamCalendarSharing()
            busy.value = false
            failure.value = null
        }
        // cancelChildren cancels every coroutine in the composition scope, not just the load
        // above, so save, remove and rotation jobs launched from the buttons stop too when the
        // calendar or mode changes.
        onDispose {
            scope.coroutineContext.cancelChildren()
        }
    }
    // The shared-buffer draft is seeded only for writable publications. A new calendar.timeBuffers
    // value overwrites any local edits and clears the edited flag.
    LaunchedEffect(
        calendar.id,
        calendar.kind,
        calendar.timeBuffers
    ) {
        if (!publication || !calendar.canWrite) return@LaunchedEffect
        sharedDraftEdited.value = false
        sharedDraft.value = calendar.timeBuffers
    }
    // Restarts when the address changes or the retry counter is bumped, and the previous check is
    // cancelled. "checking" is set first so a stale result is never shown for the new address.
    LaunchedEffect(
        calendar.id,
        contactEmail.value,
        contactAttempt.value,
        publication
    ) {
        contact.value = if (publication || contactEmail.value == null) {
            null
        } else {
            "checking"
        }
        contactEmail.value?.let { address ->
            controller.prepareTeamCalendarMember(
                account = account,
                calendar = calendar,
                email = address
            ).fold(
                onSuccess = { ready ->
                    failure.value = null
                    contact.value = if (ready.status == "changed") {
                        "changed"
                    } else if (ready.ready && ready.email.equals(contactEmail.value, ignoreCase = true)) {
                        "ready"
                    } else {
                        "unavailable"
                    }
                },
                onFailure = { throwable ->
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
        Column(
            modifier = Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Read inside the content lambda so it reflects state at this recomposition.
            val current = state.value
            if (busy.value) Text(tr("team_calendar.sharing_loading"))
            failure.value?.let { message -> Text(text = message, color = MaterialTheme.colorScheme.error) }
            if (manageSharing) {
                OutlinedButton(
                    onClick = {
                        sharingAction(controller, calendar, scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers)
                    },
                    enabled = !busy.value
                ) { shareLabel() }
            }
            if (onOpenPublicationSettings != null) {
                TextButton(onClick = onOpenPublicationSettings, enabled = !busy.value) { openSettingsLabel() }
            }
            if (current != null) {
                if (current.rotationRequired) {
                    Text(tr("team_calendar.rotation_required"), color = MaterialTheme.colorScheme.error)
                    OutlinedButton(
                        onClick = {
                            rotationAction(controller, calendar, scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers)
                        },
                        enabled = !busy.value
                    ) { rotationLabel() }
                }
                for (member in current.members) Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // A blank name falls back to the address.
                        Text(member.name?.takeIf { name -> name.isNotBlank() } ?: member.email)
                        Text(teamCalendarRoleLabel(member.role), style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = {
                        memberAction(member, selected, role, buffers)
                    }, enabled = !busy.value) { memberRemoveLabel() }
                }
                selected.value?.let { member ->
                    Text(member.email, style = MaterialTheme.typography.titleSmall)
                    // This clears the selection, so the BUSY role and default buffers carry over
                    // to the next contact entered rather than this member.
                    TextButton(onClick = {
                        selected.value = null
                        role.value = TeamCalendarRole.BUSY
                        buffers.value = CalendarShareTimeBuffers()
                    }, enabled = !busy.value) { busyLabel() }
                } ?: run {
                    TeamCalendarContactPicker(
                        value = contactEmail.value,
                        enabled = !busy.value,
                        onChange = { value ->
                            contactChanged(current, contactEmail, role, buffers, value)
                        }
                    )
                    contactEmail.value?.let { value ->
                        Text(
                            text = tr(
                                when (contactStatus) {
                                    // null covers both a running check and a contact not yet
                                    // verified.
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
                        // Bumping the counter re-runs the check even when the address is
                        // unchanged.
                        if (contactStatus == "failed" || contactStatus == "setup_required") TextButton(onClick = {
                            contact.value = null
                            contactAttempt.value = contactAttempt.value + 1
                        }, enabled = !busy.value) { contactRetryLabel() }
                    }
                    // Inviting is offered only for "unavailable". Without a callback, the button
                    // stays disabled and an explanation is shown.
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
                    // Keeps the run branch typed as Unit, like the let branch.
                    Unit
                }
                if (calendar.kind == "publication" && showSelfWebOption) Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = publishForSelf,
                        onCheckedChange = { value ->
                            requestedForSelfChanged(requestedForSelf, value)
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
                if (manageSharing || contactEmail.value != null) Box(Modifier) {
                    OutlinedButton(
                        onClick = {
                            chooseRole.value = true
                        },
                        enabled = !busy.value
                    ) { roleMenuRowContent(role, this) }
                    SettingsDropdownMenu(
                        expanded = chooseRole.value,
                        onDismissRequest = {
                            chooseRole.value = false
                        }
                    ) {
                        roleMenuContent(calendar, role, chooseRole, this)
                    }
                }
                // Shared buffers apply only to publications, and only once published, published
                // for self, or with a contact entered.
                val canSetSharedBuffers = publication && (
                    published.value || publishForSelf || contactEmail.value != null
                )
                val savingCalendarDefaults = selected.value == null &&
                    contactEmail.value == null
                // Once published, a draft that differs from the stored buffers only because it was
                // seeded from the calendar does not count. It needs an edit, or a save of calendar
                // defaults with no member and no contact.
                val sharedBuffersChanged = canSetSharedBuffers &&
                    sharedDraft.value != current.sharedBuffers &&
                    (!published.value || sharedDraftEdited.value ||
                        savingCalendarDefaults)
                if (canSetSharedBuffers) {
                    Text(
                        tr("team_calendar.shared_buffers"),
                        style = MaterialTheme.typography.titleSmall
                    )
                    CalendarShareBufferPickers(
                        buffers = sharedDraft.value,
                        enabled = !busy.value,
                        onChange = { value ->
                            sharedDraft.value = value
                            sharedDraftEdited.value = true
                        }
                    )
                }
                if (!publication && (manageSharing || contactEmail.value != null)) {
                    CalendarShareBufferPickers(
                        buffers = buffers.value,
                        enabled = !busy.value,
                        onChange = { value -> buffers.value = value }
                    )
                }
                // Worked case for a member: same role and, outside publication, same buffers, with
                // no shared-buffer change, leaves Save disabled.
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
                OutlinedButton(
                    onClick = {
                        saveAction(selectedMember, contactStatus, contactEmail, buffers, publication, controller, calendar, sharedBuffersChanged, current, sharedDraft, role, scope, busy, failure, failureLabel, onSharedChanged, sharedDraftEdited, state, selected, manageSharing, createPublication, published, confirmReplacement)
                    },
                    enabled = canSave
                ) {
                    saveButtonContent(manageSharing, contactEmail, this)
                }
                selectedMember?.let { member ->
                    TextButton(
                        onClick = {
                            removeAction(controller, calendar, member, scope, busy, failure, failureLabel, publication, onSharedChanged, sharedDraft, sharedDraftEdited, state, selected, contactEmail, role, buffers)
                        },
                        enabled = !busy.value
                    ) { removeLabel() }
                }
            }
        }
    }
}

/**
 * Each picker replaces one field through copy and keeps the other two. minimumLead has no private
 * option.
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
    CalendarShareTimePicker(
        value = buffers.minimumLead,
        label = tr("team_calendar.minimum_lead"),
        enabled = enabled,
        includePrivate = false,
        onValueChange = { lead -> onChange(buffers.copy(minimumLead = lead)) }
    )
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
    val query = remember { mutableStateOf("") }
    // Re-initialised whenever value changes, so any non-null value from the parent, typed or
    // picked, shows the field as chosen and read-only.
    val selected = rememberSaveable(value) { mutableStateOf(value != null) }
    val models = remember { ServiceLocator.contactSuggestions() }
    var expanded by remember { mutableStateOf(false) }
    var suggestions by remember { mutableStateOf(emptyList<ContactEmailSuggestion>()) }
    // Suggestions are listed only while expanded and nothing is picked.
    val contacts = if (expanded && !selected.value) suggestions else emptyList()
    LaunchedEffect(
        models,
        value
    ) {
        // A set value is resolved to its exact contact. If there is none, the list is empty.
        if (value == null) return@LaunchedEffect
        suggestions = models.resolveExactEmail(value)?.let { suggestion -> listOf(suggestion) }.orEmpty()
    }
    LaunchedEffect(
        models,
        query.value,
        expanded
    ) {
        // Blank queries and picked values do not fetch suggestions.
        if (!expanded || selected.value || query.value.isBlank()) return@LaunchedEffect
        suggestions = models.suggestions(query.value)
    }
    ExposedDropdownMenuBox(
        expanded = expanded && enabled && contacts.isNotEmpty(),
        onExpandedChange = { next ->
            expanded = next
        },
        modifier = Modifier.fillMaxWidth()
    ) {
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
        DropdownMenu(
            expanded = expanded && enabled && contacts.isNotEmpty(),
            onDismissRequest = {
                expanded = false
            }
        ) {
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

@Composable private fun shareLabel() = Text(tr("team_calendar.share_save"))
@Composable private fun openSettingsLabel() = Text(tr("team_calendar.open_publication_settings"))
@Composable private fun rotationLabel() = Text(tr("team_calendar.rotate"))
@Composable private fun memberRemoveLabel() = Text(tr("common.action.remove"))
@Composable private fun contactRetryLabel() = Text(tr("common.action.retry"))
@Composable private fun inviteLabel() = Text(tr("team_calendar.invite_unregistered"))
@Composable private fun busyLabel() = Text(tr("team_calendar.set_busy_only"))
@Composable private fun removeLabel() = Text(tr("common.action.remove"))
