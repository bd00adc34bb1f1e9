package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import kotlinx.coroutines.launch

/**
 * Conflict dialog for a hosted DAV entry. Every action button stays disabled while busy, while a
 * resolution or refresh runs, or after an error or copy source has been recorded.
 */
@Composable
private fun ColumnScope.HostedDavActorConflictControls(
    davCopyTarget: String?,
    localCopyTarget: String?,
    canDiscardLocal: Boolean,
    canDiscard: Boolean,
    moved: Boolean,
    collision: Boolean,
    busy: Boolean,
    onContact: suspend (MorgaDavCopySource, MorgaDavContactConflict) -> Result<Unit>,
    onCalendar: suspend (MorgaDavCopySource, MorgaDavCalendarConflict) -> Result<Unit>,
    onTeam: (suspend (MorgaDavCopySource, MorgaDavTeamConflict) -> Result<Unit>)?,
    onRefresh: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val working = remember { mutableStateOf<MorgaDavConflictResolution?>(null) }
    val error = remember { mutableStateOf<Throwable?>(null) }
    val contact = remember { mutableStateOf<MorgaDavContactConflict?>(null) }
    val calendar = remember { mutableStateOf<MorgaDavCalendarConflict?>(null) }
    val team = remember { mutableStateOf<MorgaDavTeamConflict?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val confirmLocalDiscard = remember { mutableStateOf(false) }
    val copySource = remember { mutableStateOf<MorgaDavCopySource?>(null) }
    // True once any contact, calendar or team conflict is loaded. Copy, discard and resolution
    // buttons then stay disabled.
    val stale = contact.value != null || calendar.value != null || team.value != null
    // Includes a recorded error and a chosen copy source, so either one locks every button, close
    // and refresh included.
    val blocked = busy || working.value != null || moved || error.value != null || copySource.value != null
    // Closing the dialog drops the loaded contact, calendar and team conflicts.
    AlertDialog(
        onDismissRequest = { contact.value = null; calendar.value = null; team.value = null },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                if (localCopyTarget != null) {
                    // Choosing a copy source only records it here, which sets blocked for the rest
                    // of the dialog.
                    TextButton(onClick = { copySource.value = MorgaDavCopySource.LOCAL }, enabled = !blocked && !stale) { Text("hosted_dav.use_local_copy") }
                }
                if (davCopyTarget != null) {
                    TextButton(onClick = { copySource.value = MorgaDavCopySource.DAV }, enabled = !blocked && !stale) { Text("hosted_dav.use_cloud_copy") }
                }
                if (canDiscardLocal) {
                    TextButton(onClick = { confirmLocalDiscard.value = true }, enabled = !blocked && !stale) { Text("hosted_dav.discard_local_changes") }
                }
                if (canDiscard) {
                    TextButton(onClick = { confirmDiscard.value = true }, enabled = !blocked && !stale) { Text("hosted_dav.discard_changes") }
                }
                // Resolution buttons also need no collision and, when a team conflict is loaded, a
                // non-null onTeam.
                if (!moved) {
                    listOf("contacts.keep_local" to MorgaDavConflictResolution.LOCAL, "hosted_dav.use_remote" to MorgaDavConflictResolution.REMOTE).forEach { (label, choice) ->
                        TextButton(onClick = {
                            if (!blocked) {
                                scope.launch {
                                    // Read once so that later state changes cannot redirect the
                                    // running call.
                                    val conflict = contact.value; val cal = calendar.value; val tm = team.value
                                    // Setting working first blocks further clicks until the result
                                    // arrives.
                                    working.value = choice; error.value = null
                                    // Contact wins over calendar, and calendar over team. With
                                    // nothing applicable, the result is a failure.
                                    val result = when {
                                        // LOCAL maps to the local copy source and REMOTE maps to
                                        // DAV.
                                        conflict != null -> onContact(if (choice == MorgaDavConflictResolution.LOCAL) MorgaDavCopySource.LOCAL else MorgaDavCopySource.DAV, conflict)
                                        cal != null -> onCalendar(if (choice == MorgaDavConflictResolution.LOCAL) MorgaDavCopySource.LOCAL else MorgaDavCopySource.DAV, cal)
                                        tm != null && onTeam != null -> onTeam(if (choice == MorgaDavConflictResolution.LOCAL) MorgaDavCopySource.LOCAL else MorgaDavCopySource.DAV, tm)
                                        else -> Result.failure(IllegalStateException())
                                    }
                                    // On failure the loaded conflicts are kept and the error is
                                    // stored, which leaves the controls blocked.
                                    result.onSuccess {
                                        contact.value = null; calendar.value = null; team.value = null
                                        confirmDiscard.value = false; confirmLocalDiscard.value = false; copySource.value = null
                                        // working is cleared only after onRefresh returns, so the
                                        // buttons stay disabled while it reloads.
                                        onRefresh(); working.value = null
                                    }.onFailure { failure -> error.value = failure; working.value = null }
                                }
                            }
                        }, enabled = !blocked && !stale && !collision && !moved && (team.value == null || onTeam != null)) {
                            Text(text = label)
                        }
                    }
                }
                TextButton(onClick = {
                    if (!blocked) {
                        scope.launch {
                            // REMOTE here only marks the dialog as busy during the refresh.
                            working.value = MorgaDavConflictResolution.REMOTE; error.value = null
                            contact.value = null; calendar.value = null; team.value = null
                            confirmDiscard.value = false; confirmLocalDiscard.value = false; copySource.value = null
                            // A refresh failure is kept as the error instead of being thrown.
                            runCatching { onRefresh() }.onFailure { failure -> error.value = failure }
                            working.value = null
                        }
                    }
                }, enabled = !blocked) { Text("hosted_dav.refresh") }
            }
        },
        confirmButton = {
            TextButton(onClick = { contact.value = null; calendar.value = null; team.value = null }, enabled = !blocked) { Text("hosted_dav.close") }
        },
    )
}
