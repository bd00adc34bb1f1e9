/*
 * Builds the parts of the hosted DAV conflict controls: the confirm and cancel buttons of the
 * discard confirmation, its title and body, a forwarding wrapper, and the click actions that apply
 * a resolution or refresh. They share one set of MutableState holders (the open contact, calendar
 * or team conflict, the two confirmation flags, the copy source, the working flag and the error
 * text), which each action hands unchanged to hostedDavActorConflictControlsRun. In the
 * confirmation, confirmLocalDiscard decides everything: true selects the local-discard keys and
 * canDiscardLocal, false the moved-discard keys and canDiscard.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.MorgaHostedDavStatus
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudIdentityChanges
import de.teltedex.caldavmail.domain.morgaHostedDavStatus
import de.teltedex.caldavmail.domain.readCalendarFileInContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Review composable: keeps the hosted DAV status and identity, builds the visible

// Decompiled lambda bodies of MorgaHostedDavConflicts.kt; they name another version's types
// (MorgaHostedDavContactConflict, MorgaHostedDavLocalCopySource, ComposableSingletons) and wait here.
@Composable
private fun hostedDavActorConflictControlsLambda46(
    blocked: Boolean,
    stale: Boolean,
    canDiscardLocal: Boolean,
    canDiscard: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    onRefresh: suspend () -> Unit,
    onDiscardLocalContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict) -> Unit,
    onDiscardLocalCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict) -> Unit,
    onDiscardContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict) -> Unit,
    onDiscardCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict) -> Unit,
    confirmLocalDiscard: androidx.compose.runtime.MutableState<Boolean>,
    contact: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict?>,
    calendar: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict?>,
    working: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    team: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavTeamUpdateConflict?>,
    confirmDiscard: androidx.compose.runtime.MutableState<Boolean>,
    copySource: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavLocalCopySource?>
) {
    // Confirm button of the discard confirmation. The click hands every state holder and callback
    // to hostedDavActorConflictControlsLambda46_0_0, and the label comes from
    // hostedDavActorConflictControlsLambda46_1, which receives the same confirmLocalDiscard flag.
    androidx.compose.material3.TextButton(
        onClick = {
            hostedDavActorConflictControlsLambda46_0_0(
                confirmLocalDiscard,
                contact,
                onDiscardLocalContact,
                calendar,
                onDiscardLocalCalendar,
                onDiscardContact,
                onDiscardCalendar,
                blocked,
                scope,
                working,
                error,
                onRefresh,
                team,
                confirmDiscard,
                copySource
            )
        },
        enabled = !blocked && !stale && when (confirmLocalDiscard.value) {
            // Blocked or stale always disables the button; otherwise the flag picks the
            // permission, so with confirmLocalDiscard true and canDiscardLocal false the button is
            // disabled even when canDiscard is true.
            true -> canDiscardLocal
            else -> canDiscard
        },
        content = {
            hostedDavActorConflictControlsLambda46_1(confirmLocalDiscard, this)
        }
    )
}

@Composable
private fun hostedDavActorConflictControlsLambda47(
    blocked: Boolean,
    confirmDiscard: androidx.compose.runtime.MutableState<Boolean>,
    confirmLocalDiscard: androidx.compose.runtime.MutableState<Boolean>
) {
    // Cancel button of the confirmation. Unlike confirm it stays usable while stale and is
    // disabled only while blocked; the click passes both confirmation flags to
    // hostedDavActorConflictControlsCancelConfirmation.
    androidx.compose.material3.TextButton(
        onClick = {
            hostedDavActorConflictControlsCancelConfirmation(
                confirmDiscard,
                confirmLocalDiscard
            )
        },
        enabled = !blocked,
        content = `ComposableSingletons$MorgaHostedDavConflictsKt`.`lambda$1855715989$MOrga_shared`
    )
}

@Composable
private fun hostedDavActorConflictControlsLambda48(
    confirmLocalDiscard: androidx.compose.runtime.MutableState<Boolean>
) {
    // Title of the confirmation, chosen by the same flag that picks the help text and the confirm
    // permission, so all three change together.
    Text(
        text = tr(
            when (confirmLocalDiscard.value) {
                true -> "hosted_dav.discard_local_title"
                else -> "hosted_dav.discard_moved_title"
            }
        )
    )
}

@Composable
private fun hostedDavActorConflictControlsLambda49(
    stale: Boolean,
    error: androidx.compose.runtime.MutableState<String?>,
    confirmLocalDiscard: androidx.compose.runtime.MutableState<Boolean>
) {
    // Body of the confirmation, in this order: the error text when
    // hostedDavActorConflictControlsLambda13 yields one for the error state, then the changed
    // warning when stale, then the help text.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = {
            hostedDavActorConflictControlsLambda13(error)?.let {
                // Error and stale lines use the theme's error color so they stand apart from the
                // help text below.
                Text(text = it, color = MaterialTheme.colorScheme.error)
            }
            if (stale) {
                Text(
                    text = tr("calendar_core.changed"),
                    color = MaterialTheme.colorScheme.error
                )
            }
            Text(
                text = tr(
                    when (confirmLocalDiscard.value) {
                        // Reading confirmLocalDiscard.value during composition means a flip of the
                        // flag recomposes this help text along with the title.
                        true -> "hosted_dav.discard_local_help"
                        else -> "hosted_dav.discard_moved_help"
                    }
                )
            )
        }
    )
}

@Composable
private fun hostedDavActorConflictControlsLambda50(
    status: de.teltedex.caldavmail.domain.MorgaHostedDavStatus,
    busy: Boolean,
    onRefresh: suspend () -> Unit,
    onContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict, de.teltedex.caldavmail.domain.MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict, de.teltedex.caldavmail.domain.MorgaDavConflictResolution) -> Unit,
    onDiscardContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict) -> Unit,
    onDiscardCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict) -> Unit,
    onDiscardLocalContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict) -> Unit,
    onDiscardLocalCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict) -> Unit,
    onCopyContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict, de.teltedex.caldavmail.domain.MorgaHostedDavLocalCopySource) -> Unit,
    onCopyCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict, de.teltedex.caldavmail.domain.MorgaHostedDavLocalCopySource) -> Unit,
    onTeam: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavTeamUpdateConflict, de.teltedex.caldavmail.domain.MorgaDavConflictResolution) -> Unit
) {
    // Passes every argument by name to hostedDavActorConflictControls and adds nothing of its own.
    hostedDavActorConflictControls(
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

/**
 * Click action of one resolution button: choice is the resolution bound to that button, and the
 * work runs through hostedDavActorConflictControlsRun with the shared working and error holders.
 */
private fun hostedDavActorConflictControlsLambda52_0_4_0(
    contact: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict?>,
    onContact: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict, de.teltedex.caldavmail.domain.MorgaDavConflictResolution) -> Unit,
    choice: de.teltedex.caldavmail.domain.MorgaDavConflictResolution,
    calendar: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict?>,
    onCalendar: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict, de.teltedex.caldavmail.domain.MorgaDavConflictResolution) -> Unit,
    team: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavTeamUpdateConflict?>,
    onTeam: suspend (de.teltedex.caldavmail.domain.MorgaHostedDavTeamUpdateConflict, de.teltedex.caldavmail.domain.MorgaDavConflictResolution) -> Unit,
    blocked: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    working: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    onRefresh: suspend () -> Unit,
    confirmDiscard: androidx.compose.runtime.MutableState<Boolean>,
    confirmLocalDiscard: androidx.compose.runtime.MutableState<Boolean>,
    copySource: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavLocalCopySource?>
) {
    // reloadAfter = true is set here; the refresh action below does not pass it and leaves it at
    // the runner's default.
    hostedDavActorConflictControlsRun(
        blocked = blocked,
        scope = scope,
        working = working,
        error = error,
        onRefresh = onRefresh,
        contact = contact,
        calendar = calendar,
        team = team,
        confirmDiscard = confirmDiscard,
        confirmLocalDiscard = confirmLocalDiscard,
        copySource = copySource,
        reloadAfter = true,
        action = {
            // Apply the chosen resolution to whichever conflict is currently open
            val contactConflict = contact.value
            val calendarConflict = calendar.value
            val teamConflict = team.value
            when {
                // The three holders are read when the action runs, not when the click is created.
                // Contact wins over calendar and calendar over team, so with both a contact and a
                // calendar conflict open only onContact receives the choice.
                contactConflict != null -> onContact(contactConflict, choice)
                calendarConflict != null -> onCalendar(calendarConflict, choice)
                // With no conflict open, the when matches no branch and nothing is applied.
                teamConflict != null -> onTeam(teamConflict, choice)
            }
        }
    )
}

@Composable
private fun hostedDavActorConflictControlsLambda52_0_5(
    label: String,
    rowScope: RowScope
) {
    // label is a translation key, shown through tr.
    Text(text = tr(label))
}

private fun hostedDavActorConflictControlsLambda52_0_6_0(
    onRefresh: suspend () -> Unit,
    blocked: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    working: androidx.compose.runtime.MutableState<Boolean>,
    error: androidx.compose.runtime.MutableState<String?>,
    contact: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavContactConflict?>,
    calendar: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavCalendarConflict?>,
    team: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavTeamUpdateConflict?>,
    confirmDiscard: androidx.compose.runtime.MutableState<Boolean>,
    confirmLocalDiscard: androidx.compose.runtime.MutableState<Boolean>,
    copySource: androidx.compose.runtime.MutableState<de.teltedex.caldavmail.domain.MorgaHostedDavLocalCopySource?>
) {
    // Refresh click: onRefresh runs through the same runner, and so under the same blocked,
    // working and error handling as a resolution, but without an explicit reloadAfter.
    hostedDavActorConflictControlsRun(
        blocked = blocked,
        scope = scope,
        working = working,
        error = error,
        onRefresh = onRefresh,
        contact = contact,
        calendar = calendar,
        team = team,
        confirmDiscard = confirmDiscard,
        confirmLocalDiscard = confirmLocalDiscard,
        copySource = copySource,
        action = {
            onRefresh()
        }
    )
}
