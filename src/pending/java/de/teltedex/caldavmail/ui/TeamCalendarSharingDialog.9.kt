package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.ContactSuggestion
import de.teltedex.caldavmail.domain.ContactSuggestionGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    TextButton(
        onClick = onDismiss,
        enabled = !saving.value,
    ) { Text(tr("common.cancel")) }
}

private fun updateBeforeMinutes(draft: MutableState<CalendarEventTimeBuffers>, minutes: Int?) {
    // Assigning a new copy replaces the state value, which triggers recomposition; null is stored
    // unchanged.
    draft.value = draft.value.copy(beforeMinutes = minutes)
}

private fun updateAfterMinutes(draft: MutableState<CalendarEventTimeBuffers>, minutes: Int?) {
    draft.value = draft.value.copy(afterMinutes = minutes)
}

@Composable
private fun PublicationTimeBufferFields(
    choices: List<Int>,
    draft: MutableState<CalendarEventTimeBuffers>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Both pickers are locked during a save so the draft cannot change while it is being
        // written.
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

/**
 * Longest contact query kept; a 300-character paste keeps only its first 254 characters.
 */
private const val CONTACT_QUERY_MAX = 254

private fun updateContactQuery(query: MutableState<String>, input: String) {
    // Longer input is cut silently rather than rejected, so typing past the limit simply stops
    // growing the query.
    query.value = input.take(CONTACT_QUERY_MAX)
}

// Opens the picker; the contact permission is resolved once, in the background.
private fun expandContactPicker(
    scope: CoroutineScope,
    expanded: MutableState<Boolean>,
    permissionResolved: MutableState<Boolean>,
    gateway: ContactSuggestionGateway,
) {
    expanded.value = true
    // After permissionResolved turns true, reopening the picker only expands it and starts no
    // background work.
    if (!permissionResolved.value) {
        scope.launch {
            resolveContactPermission(gateway, permissionResolved)
        }
    }
}

@Composable
private fun ContactSuggestionLabel(contact: ContactSuggestion) {
    // A blank or whitespace-only display name falls back to the email address alone.
    Text(
        if (contact.displayName.isBlank()) contact.emailAddress else "${contact.displayName} · ${contact.emailAddress}",
    )
}

@Composable
private fun CalendarSharingRecipientsLabel(expanded: MutableState<Boolean>) {
    Text(tr("team_calendar.recipients") + if (expanded.value) " ▴" else " ▾")
}
