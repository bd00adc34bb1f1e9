package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.MorgaDavConflictResolution
import de.teltedex.caldavmail.domain.MorgaDavContactConflict
import de.teltedex.caldavmail.domain.MorgaDavCopyResult
import de.teltedex.caldavmail.domain.MorgaDavCopySource
import de.teltedex.caldavmail.domain.MorgaDavTeamConflict
import de.teltedex.caldavmail.domain.MorgaHostedDavStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Lists one button per pending contact, calendar and team conflict, then shows at most one dialog.
 * The copy dialog wins over the discard confirmation, which wins over the main conflict dialog,
 * because each of those branches returns.
 */
@Composable
private fun HostedDavActorConflictControls(
    status: MorgaHostedDavStatus?,
    busy: Boolean,
    onRefresh: suspend () -> Unit,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)?,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)?,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult)?,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult)?,
    onTeam: suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit,
) {
    // Actions run in this composition-bound scope, so leaving the composition cancels any resolve
    // or refresh still in flight.
    val scope = rememberCoroutineScope()
    var activeContact by remember { mutableStateOf<MorgaDavContactConflict?>(null) }
    var activeCalendar by remember { mutableStateOf<MorgaDavCalendarConflict?>(null) }
    var activeTeam by remember { mutableStateOf<MorgaDavTeamConflict?>(null) }
    var working by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmLocalDiscard by remember { mutableStateOf(false) }
    // A non-null value opens the copy dialog for that source. Setting it back to null returns to
    // the main conflict dialog.
    var copySource by remember { mutableStateOf<MorgaDavCopySource?>(null) }
    // Keeps the success text after the conflict dialog closes. It is cleared only when another
    // conflict is opened.
    var notice by remember { mutableStateOf<String?>(null) }
    // Every handler re-checks this as well as relying on enabled, because a click can be delivered
    // after the state has already changed.
    val controlsBlocked = busy || working

    // Closes the discard confirmation and goes back to the main conflict dialog.
    fun cancelConfirmation() {
        confirmDiscard = false
        confirmLocalDiscard = false
    }

    (status?.contacts ?: emptyList()).forEach { contact ->
        TextButton(
            onClick = {
                activeContact = contact
                error = null
                notice = null
            },
            enabled = !controlsBlocked,
        ) { Text(davConflictMessage(contact)) }
    }
    (status?.calendars ?: emptyList()).forEach { calendar ->
        TextButton(
            onClick = {
                activeCalendar = calendar
                error = null
                notice = null
            },
            enabled = !controlsBlocked,
        ) { Text(davConflictMessage(calendar)) }
    }
    (status?.teams ?: emptyList()).forEach { team ->
        TextButton(
            onClick = {
                activeTeam = team
                error = null
                notice = null
            },
            enabled = !controlsBlocked,
        ) { Text(davConflictMessage(team)) }
    }
    // Shown outside any dialog so it stays visible after a successful copy has cleared the
    // selection.
    notice?.let { Text(it) }
    if (status?.failedCollections?.isNotEmpty() == true) {
        Text(tr("hosted_dav.sync_failed"), color = MaterialTheme.colorScheme.error)
        // Offered only while no conflict dialog is open.
        if (activeContact == null && activeCalendar == null && activeTeam == null) {
            TextButton(
                onClick = {
                    if (!controlsBlocked) {
                        scope.launch {
                            working = true
                            error = null
                            try {
                                onRefresh()
                                activeContact = null
                                activeCalendar = null
                                activeTeam = null
                                confirmDiscard = false
                                confirmLocalDiscard = false
                                copySource = null
                            } catch (failure: CancellationException) {
                                // Cancellation is rethrown so it ends the coroutine instead of
                                // being shown as a sync error.
                                throw failure
                            } catch (failure: Exception) {
                                error = davConflictError(failure)
                            } finally {
                                working = false
                            }
                        }
                    }
                },
                enabled = !controlsBlocked,
            ) { Text(tr("hosted_dav.view_failure")) }
        }
    }
    // With nothing selected no dialog is built. Any error from the refresh above is shown inline
    // here instead.
    if (activeContact == null && activeCalendar == null && activeTeam == null) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        return
    }
    // Delegated state properties cannot be smart-cast, so they are read once into locals for the
    // null checks below.
    val dialogContact = activeContact
    val dialogCalendar = activeCalendar
    val dialogTeam = activeTeam
    // A conflict is stale once it is gone from the status or its collection failed to sync.
    val stale = when {
        // Matching uses equality with the current status entries. An updated conflict with
        // different fields counts as stale, and the actions that need a fresh one are disabled.
        dialogContact != null -> !(status?.contacts ?: emptyList()).contains(dialogContact) ||
            (status?.failedCollections ?: emptySet()).contains(dialogContact.collectionId)
        dialogCalendar != null -> !(status?.calendars ?: emptyList()).contains(dialogCalendar) ||
            (status?.failedCollections ?: emptySet()).contains(dialogCalendar.collectionId)
        dialogTeam != null -> !(status?.teams ?: emptyList()).contains(dialogTeam) ||
            (status?.failedCollections ?: emptySet()).contains(dialogTeam.collectionId)
        else -> true
    }
    // Team conflicts can be UID collisions but never a moved collection, so they only ever get
    // keep-local and keep-DAV.
    val uidCollision = dialogContact?.reason == "uid_collision"
        || dialogCalendar?.reason == "uid_collision"
        || dialogTeam?.reason == "uid_collision"
    val collectionMoved = dialogContact?.reason == "collection_moved"
        || dialogCalendar?.reason == "collection_moved"
    // Each discard option requires both the conflict's own permission and a handler for its kind.
    // A missing callback hides the button.
    val canDiscardDav = collectionMoved && (
        (dialogContact?.canDiscardDav == true && onDiscardContact != null) ||
            (dialogCalendar?.canDiscardDav == true && onDiscardCalendar != null)
        )
    // Calendars signal local discard through a non-empty id list rather than a flag.
    val canDiscardLocal = collectionMoved && (
        (dialogContact?.canDiscardLocal == true && onDiscardLocalContact != null) ||
            (dialogCalendar?.discardLocalIds?.isNotEmpty() == true && onDiscardLocalCalendar != null)
        )
    // Contact takes precedence when both are set. A non-null target also proves the matching copy
    // callback is present.
    val localTarget = if (collectionMoved) {
        dialogContact?.localCopyTarget?.takeIf { onCopyContact != null }
            ?: dialogCalendar?.localCopyTarget?.takeIf { onCopyCalendar != null }
    } else {
        null
    }
    val davTarget = if (collectionMoved) {
        dialogContact?.davCopyTarget?.takeIf { onCopyContact != null }
            ?: dialogCalendar?.davCopyTarget?.takeIf { onCopyCalendar != null }
    } else {
        null
    }
    copySource?.let { source ->
        val target = if (source == MorgaDavCopySource.LOCAL) localTarget else davTarget
        // Built before launching because the selection is cleared on success, and the notice must
        // still name the target.
        val done = tr("hosted_dav.copy_done", "name" to (target.orEmpty()))
        AlertDialog(
            onDismissRequest = {
                if (!controlsBlocked) {
                    copySource = null
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (controlsBlocked || stale || target == null) return@TextButton
                        scope.launch {
                            working = true
                            error = null
                            // Captured at launch so the call acts on the conflict that was shown,
                            // even if the selection changes while suspended.
                            val contactConflict = activeContact
                            val calendarConflict = activeCalendar
                            try {
                                when {
                                    contactConflict != null -> onCopyContact?.invoke(contactConflict, source)
                                    calendarConflict != null -> onCopyCalendar?.invoke(calendarConflict, source)
                                }
                                // Refresh runs before the state is cleared. If either the copy or
                                // the refresh throws, the dialog stays open with the error.
                                onRefresh()
                                activeContact = null
                                activeCalendar = null
                                activeTeam = null
                                confirmDiscard = false
                                confirmLocalDiscard = false
                                copySource = null
                                error = null
                                notice = done
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (failure: Exception) {
                                error = davConflictError(failure)
                            } finally {
                                working = false
                            }
                        }
                    },
                    enabled = !controlsBlocked && !stale && target != null,
                ) { Text(target ?: "") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!controlsBlocked) {
                            copySource = null
                        }
                    },
                    enabled = !controlsBlocked,
                ) { Text(tr("common.back")) }
            },
            title = { Text(tr("hosted_dav.copy_title")) },
            text = {
                Column {
                    Text(
                        if (stale) tr("hosted_dav.conflict_stale")
                        else tr("hosted_dav.copy_confirm_text", "name" to (target.orEmpty())),
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
        // Prevents the discard or conflict dialog from stacking under the copy dialog.
        return
    }
    if (confirmDiscard || confirmLocalDiscard) {
        AlertDialog(
            onDismissRequest = {
                if (!controlsBlocked) {
                    cancelConfirmation()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (controlsBlocked || stale || (confirmLocalDiscard && !canDiscardLocal) || (!confirmLocalDiscard && !canDiscardDav)) return@TextButton
                        scope.launch {
                            working = true
                            error = null
                            val contactConflict = activeContact
                            val calendarConflict = activeCalendar
                            try {
                                // The two confirm flags are set mutually exclusive by the buttons
                                // that open this dialog, so only one branch applies.
                                if (confirmDiscard) {
                                    if (contactConflict != null) {
                                        onDiscardContact?.invoke(contactConflict)
                                    } else if (calendarConflict != null) {
                                        onDiscardCalendar?.invoke(calendarConflict)
                                    }
                                    // Cleared before the refresh. If the refresh then fails, the
                                    // user lands back in the main dialog with the error, although
                                    // the discard already ran.
                                    confirmDiscard = false
                                } else {
                                    if (contactConflict != null) {
                                        onDiscardLocalContact?.invoke(contactConflict)
                                    } else if (calendarConflict != null) {
                                        onDiscardLocalCalendar?.invoke(calendarConflict)
                                    }
                                    confirmLocalDiscard = false
                                }
                                onRefresh()
                                activeContact = null
                                activeCalendar = null
                                activeTeam = null
                                copySource = null
                                confirmDiscard = false
                                confirmLocalDiscard = false
                                error = null
                            } catch (failure: CancellationException) {
                                throw failure
                            } catch (failure: Exception) {
                                error = davConflictError(failure)
                            } finally {
                                working = false
                            }
                        }
                    },
                    enabled = !controlsBlocked && !stale && (if (confirmLocalDiscard) canDiscardLocal else canDiscardDav),
                ) { Text(if (confirmLocalDiscard) tr("hosted_dav.discard_local_action") else tr("hosted_dav.discard_dav")) }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        if (!controlsBlocked) {
                            cancelConfirmation()
                        }
                    },
                    enabled = !controlsBlocked,
                ) { Text(tr("common.back")) }
            },
            title = { Text(if (confirmLocalDiscard) tr("hosted_dav.discard_local_action") else tr("hosted_dav.discard_dav")) },
            text = {
                Column {
                    Text(
                        if (stale) tr("hosted_dav.conflict_stale")
                        else if (confirmLocalDiscard) tr("hosted_dav.discard_local_confirm")
                        else tr("hosted_dav.discard_dav_confirm"),
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
        // Keeps the main conflict dialog from rendering under the confirmation.
        return
    }

    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = {
            if (!controlsBlocked) {
                activeContact = null
                activeCalendar = null
                activeTeam = null
            }
        },
        confirmButton = {
            Column {
                // A moved collection cannot be resolved by picking a side, so only copy and
                // discard are offered for it.
                if (!collectionMoved) {
                    TextButton(
                        onClick = {
                            if (controlsBlocked || stale) return@TextButton
                            scope.launch {
                                working = true
                                error = null
                                val teamConflict = activeTeam
                                val contactConflict = activeContact
                                val calendarConflict = activeCalendar
                                // Re-checked inside the coroutine because the selection may have
                                // been cleared between the click and the launch. It also
                                // guarantees the calendar branch below is non-null.
                                if (teamConflict == null && contactConflict == null && calendarConflict == null) {
                                    working = false
                                    error = davConflictError(IllegalArgumentException("stale conflict"))
                                    return@launch
                                }
                                try {
                                    when {
                                        // Team takes precedence, then contact, then calendar,
                                        // matching the order the dialog text is built in.
                                        teamConflict != null -> onTeam(teamConflict, MorgaDavConflictResolution.KEEP_LOCAL)
                                        contactConflict != null -> onContact(contactConflict, MorgaDavConflictResolution.KEEP_LOCAL)
                                        else -> onCalendar(calendarConflict!!, MorgaDavConflictResolution.KEEP_LOCAL)
                                    }
                                    // The selection is cleared only after a successful refresh, so
                                    // a failed refresh leaves the dialog open for a retry.
                                    onRefresh()
                                    activeContact = null
                                    activeCalendar = null
                                    activeTeam = null
                                    error = null
                                } catch (failure: CancellationException) {
                                    throw failure
                                } catch (failure: Exception) {
                                    error = davConflictError(failure)
                                } finally {
                                    working = false
                                }
                            }
                        },
                        enabled = !controlsBlocked && !stale,
                    ) { Text(if (uidCollision) tr("hosted_dav.keep_local_rebase") else tr("hosted_dav.keep_local")) }
                    TextButton(
                        onClick = {
                            if (controlsBlocked || stale) return@TextButton
                            scope.launch {
                                working = true
                                error = null
                                val teamConflict = activeTeam
                                val contactConflict = activeContact
                                val calendarConflict = activeCalendar
                                try {
                                    when {
                                        teamConflict != null -> onTeam(teamConflict, MorgaDavConflictResolution.KEEP_DAV)
                                        contactConflict != null -> onContact(contactConflict, MorgaDavConflictResolution.KEEP_DAV)
                                        calendarConflict != null -> onCalendar(calendarConflict, MorgaDavConflictResolution.KEEP_DAV)
                                    }
                                    onRefresh()
                                    activeContact = null
                                    activeCalendar = null
                                    activeTeam = null
                                } catch (failure: CancellationException) {
                                    throw failure
                                } catch (failure: Exception) {
                                    error = davConflictError(failure)
                                } finally {
                                    working = false
                                }
                            }
                        },
                        enabled = !controlsBlocked && !stale,
                    ) { Text(if (uidCollision) tr("hosted_dav.use_dav_rebase") else tr("hosted_dav.use_remote")) }
                }
                // Each copy button only switches to the copy dialog. Nothing is written until the
                // copy is confirmed there.
                if (localTarget != null) TextButton(
                    onClick = {
                        if (!controlsBlocked && !stale) {
                            copySource = MorgaDavCopySource.LOCAL
                            error = null
                        }
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.copy_to_dav")) }
                if (davTarget != null) TextButton(
                    onClick = {
                        if (!controlsBlocked && !stale) {
                            copySource = MorgaDavCopySource.DAV
                            error = null
                        }
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.keep_local")) }
                // Opens the confirmation instead of discarding directly, and clears the other
                // mode's flag so only one discard kind is pending.
                if (canDiscardDav) TextButton(
                    onClick = {
                        if (controlsBlocked || stale) return@TextButton
                        confirmDiscard = true
                        confirmLocalDiscard = false
                        error = null
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.discard_dav")) }
                if (canDiscardLocal) TextButton(
                    onClick = {
                        if (controlsBlocked || stale) return@TextButton
                        confirmLocalDiscard = true
                        confirmDiscard = false
                        error = null
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.discard_local")) }
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    if (!controlsBlocked) {
                        activeContact = null
                        activeCalendar = null
                        activeTeam = null
                    }
                },
                enabled = !controlsBlocked,
            ) { Text(tr("common.back")) }
        },
        title = { Text(tr("hosted_dav.conflict_title")) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(scroll),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The stale text replaces the intro so no choice is suggested for a conflict that
                // no longer exists.
                Text(if (stale) tr("hosted_dav.conflict_stale") else davConflictIntro(uidCollision, collectionMoved))
                if (collectionMoved) Text(tr("hosted_dav.collection_moved"))
                if (uidCollision) Text(tr("hosted_dav.uid_collision"))
                activeContact?.let { Text(davConflictMessage(it)) }
                activeCalendar?.let { Text(davConflictMessage(it)) }
                activeTeam?.let { Text(davConflictMessage(it)) }
                if (activeContact == null && activeCalendar == null && activeTeam == null) {
                    Text(tr("hosted_dav.conflict_stale"))
                }
                // Shown for every conflict kind and resolution, not only UID collisions.
                Text(tr("hosted_dav.rebase_every_sync_warning"))
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}
