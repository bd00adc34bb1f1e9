/*
 * Shows hosted DAV sync conflicts and lets the user resolve them. The top-level review reads the
 * status and identity flows, filters the status by kind, and passes suspend callbacks bound to one
 * remembered controller into the controls. The controls keep the selection, confirmation flags,
 * error and notice in composition state. They draw one button per conflict, then at most one
 * dialog, checked in this order: the copy dialog when a copy source is set, the discard
 * confirmation, then the main conflict dialog. Each action runs in the composition's coroutine
 * scope, raises a working flag that disables the buttons, refreshes and clears the selection on
 * success, and shows a UI error on failure. Further helpers build titles and previews from
 * calendar text, and state-holder versions of the same selection and run logic take explicit
 * MutableState arguments.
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
// conflict list for the given kind, and wires the conflict actions to the cloud controller.
@Composable
fun MorgaHostedDavConflictReview(kind: String) {
    // Remembered without keys, so one controller lives as long as this composable stays in
    // composition; the callbacks below are keyed on it and so keep the same identity across
    // recompositions.
    val controller: MorgaCloudController = remember { defaultMorgaCloudController() }
    // Both flows are collected as Compose state, so a new status or a new identity recomposes the
    // review and recomputes the visible status.
    val status by morgaHostedDavStatus.collectAsState()
    val identity by morgaCloudIdentityChanges.collectAsState()
    // Only show a status that belongs to the current identity; hide the lists the kind doesn't cover.
    val visibleStatus: MorgaHostedDavStatus? = status?.takeIf { it.identity == identity }?.let {
        // Example: kind "calendar" empties contacts but keeps calendars and teams; "addressbook"
        // keeps only contacts; any other kind keeps all three lists. All other status fields, such
        // as failedCollections, userId and identity, are copied unchanged.
        it.copy(
            contacts = if (kind == "calendar") emptyList() else it.contacts,
            calendars = if (kind == "addressbook") emptyList() else it.calendars,
            teams = if (kind == "addressbook") emptyList() else it.teams
        )
    }
    // Passed on as onRefresh, so it runs after every successful resolve, copy or discard in the
    // controls and from the failure button.
    val synchronize: suspend () -> Unit = remember(controller) { { syncSelected(controller) } }
    // Contact resolution goes through the resolveContactConflict helper with the controller, while
    // calendar resolution below calls the controller method directly.
    val resolveContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit = remember(controller) {
        { conflict: MorgaDavContactConflict, resolution: MorgaDavConflictResolution ->
            resolveContactConflict(controller, conflict, resolution)
        }
    }
    val resolveCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit = remember(controller) {
        { conflict: MorgaDavCalendarConflict, resolution: MorgaDavConflictResolution ->
            controller.resolveHostedDavCalendarConflict(conflict, resolution)
        }
    }
    // Used only for conflicts whose collection moved; the controls offer this discard when the
    // conflict's canDiscardDav flag is set.
    val discardMovedContact: suspend (MorgaDavContactConflict) -> Unit = remember(controller) {
        { conflict: MorgaDavContactConflict -> controller.discardMovedHostedDavContact(conflict) }
    }
    // The calendar counterpart of the moved-contact discard; it goes through a helper that
    // receives the controller rather than calling the controller directly.
    val discardMovedCalendar: suspend (MorgaDavCalendarConflict) -> Unit = remember(controller) {
        { conflict: MorgaDavCalendarConflict -> discardMovedCalendarConflict(controller, conflict) }
    }
    // The action object itself is passed as the suspend function value, so its type has to
    // implement that function type.
    val discardLocalContact: suspend (MorgaDavContactConflict) -> Unit = remember(controller) {
        DiscardContactConflictAction(controller)
    }
    val discardLocalCalendar: suspend (MorgaDavCalendarConflict) -> Unit = remember(controller) {
        DiscardCalendarConflictAction(controller)
    }
    // Copy actions return a copy result, but the controls ignore it and only check whether the
    // call throws.
    val copyContact: suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult = remember(controller) {
        CopyContactConflictAction(controller)
    }
    val copyCalendar: suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult = remember(controller) {
        CopyCalendarConflictAction(controller)
    }
    // Team conflicts can only be kept local or taken from the remote side; they get no copy or
    // discard callbacks.
    val resolveTeam: suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit = remember(controller) {
        ResolveTeamConflictAction(controller)
    }
    // Arguments are positional: the visible status, busy = false, then every callback in parameter
    // order. Since all the optional handlers are given, whether copy and discard buttons appear
    // depends only on each conflict's own flags and targets. With busy false, only the controls'
    // own working flag disables the buttons.
    MorgaHostedDavConflictControls(
        visibleStatus,
        false,
        synchronize,
        resolveContact,
        resolveCalendar,
        discardMovedContact,
        discardMovedCalendar,
        discardLocalContact,
        discardLocalCalendar,
        copyContact,
        copyCalendar,
        resolveTeam
    )
}

/** Shows the actor conflict controls, keyed by the status's user id and identity. */
@Composable
fun MorgaHostedDavConflictControls(
    status: MorgaHostedDavStatus?,
    busy: Boolean,
    onRefresh: suspend () -> Unit,
    onContact: suspend (MorgaDavContactConflict, MorgaDavConflictResolution) -> Unit,
    onCalendar: suspend (MorgaDavCalendarConflict, MorgaDavConflictResolution) -> Unit,
    onDiscardContact: (suspend (MorgaDavContactConflict) -> Unit)? = null,
    onDiscardCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)? = null,
    onDiscardLocalContact: (suspend (MorgaDavContactConflict) -> Unit)? = null,
    onDiscardLocalCalendar: (suspend (MorgaDavCalendarConflict) -> Unit)? = null,
    onCopyContact: (suspend (MorgaDavContactConflict, MorgaDavCopySource) -> MorgaDavCopyResult)? = null,
    onCopyCalendar: (suspend (MorgaDavCalendarConflict, MorgaDavCopySource) -> MorgaDavCopyResult)? = null,
    onTeam: (suspend (MorgaDavTeamConflict, MorgaDavConflictResolution) -> Unit)? = null
) {
    // Keying on userId and identity throws away all the state remembered below (selection,
    // confirmations, error, notice) when either value changes. A conflict opened for one account
    // therefore cannot stay open after a switch. A null status keys on two nulls.
    key(status?.userId, status?.identity) {
        // A missing team handler becomes a no-op, so the inner controls always have one. A team
        // keep/use choice then only refreshes and clears the selection.
        HostedDavActorConflictControls(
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
            onTeam = onTeam ?: { _, _ -> }
        )
    }
}

/**
 * Holds all dialog state for one status key. It draws the conflict buttons and the failure area.
 * It returns early when nothing is selected, and otherwise shows exactly one AlertDialog. Each
 * branch that shows a dialog returns, so the copy dialog hides the discard confirmation and both
 * hide the main dialog.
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
    // The scope is cancelled when this composable leaves composition, for example when the key
    // above changes. That is why every action rethrows CancellationException instead of reporting
    // it.
    val scope = rememberCoroutineScope()
    // Any non-null selection opens a dialog. Handlers read team first in the main dialog, and
    // contact before calendar everywhere.
    var activeContact by remember { mutableStateOf<MorgaDavContactConflict?>(null) }
    var activeCalendar by remember { mutableStateOf<MorgaDavCalendarConflict?>(null) }
    var activeTeam by remember { mutableStateOf<MorgaDavTeamConflict?>(null) }
    // True while an action coroutine runs. It is set inside the coroutine, so there is a short
    // window after a click in which the buttons are still enabled; the onClick guards recheck
    // controlsBlocked.
    var working by remember { mutableStateOf(false) }
    // Shown inside whichever dialog is open, or under the list when no dialog is open. Dismissing
    // the main dialog keeps it, so a failure stays visible after closing.
    var error by remember { mutableStateOf<String?>(null) }
    // The two confirmation flags pick which confirmation dialog shows. The buttons that open them
    // always set one flag and clear the other.
    var confirmDiscard by remember { mutableStateOf(false) }
    var confirmLocalDiscard by remember { mutableStateOf(false) }
    // A non-null value opens the copy dialog and selects which target name it uses: LOCAL uses
    // localTarget, DAV uses davTarget.
    var copySource by remember { mutableStateOf<MorgaDavCopySource?>(null) }
    // Holds the copy-done text after a successful copy. It is cleared again when the user picks
    // any conflict.
    var notice by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition from the parent's busy flag and the local working flag;
    // every button's enabled state and every click guard read it.
    val controlsBlocked = busy || working

    // Closes the confirmation dialog but keeps the selection, so the next recomposition falls back
    // to the main conflict dialog.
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
    // Shown whether or not a dialog is open, until a conflict button clears it.
    notice?.let { Text(it) }
    // A null status or an empty failed set hides the whole failure area.
    if (status?.failedCollections?.isNotEmpty() == true) {
        Text(tr("hosted_dav.sync_failed"), color = MaterialTheme.colorScheme.error)
        // The failure button only shows while no dialog is open, so a refresh cannot change the
        // status under an open conflict.
        if (activeContact == null && activeCalendar == null && activeTeam == null) {
            TextButton(
                onClick = {
                    if (!controlsBlocked) {
                        // The click handler checks controlsBlocked again on top of enabled, so a
                        // second tap before the recomposition cannot start a second refresh.
                        scope.launch {
                            working = true
                            error = null
                            try {
                                // The selection and confirmations are cleared only after the
                                // refresh returns. If it throws, they stay as they were and only
                                // the error is set.
                                onRefresh()
                                activeContact = null
                                activeCalendar = null
                                activeTeam = null
                                confirmDiscard = false
                                confirmLocalDiscard = false
                                copySource = null
                            } catch (failure: CancellationException) {
                                // CancellationException is a subclass of Exception, so without
                                // this clause the generic catch below would report a cancelled
                                // scope as a UI error.
                                throw failure
                            } catch (failure: Exception) {
                                // davConflictError delegates to safeUiError, so every error text
                                // in these controls goes through the same conversion.
                                error = davConflictError(failure)
                            } finally {
                                // Runs on success, failure and cancellation alike, so the controls
                                // never stay disabled after a finished or cancelled refresh.
                                working = false
                            }
                        }
                    }
                },
                enabled = !controlsBlocked,
            ) { Text(tr("hosted_dav.view_failure")) }
        }
    }
    // With nothing selected, no dialog is built. The error is shown under the list and the
    // composable returns before the stale and target checks.
    if (activeContact == null && activeCalendar == null && activeTeam == null) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        return
    }
    // Local copies are needed because delegated var properties cannot be smart cast. They also fix
    // which conflict the checks below describe for this recomposition.
    val dialogContact = activeContact
    val dialogCalendar = activeCalendar
    val dialogTeam = activeTeam
    // A conflict is stale once it is gone from the status or its collection failed to sync.
    val stale = when {
        // Example: contact A is open, and a sync removes A from status.contacts or adds A's
        // collectionId to failedCollections. Stale becomes true, the dialog text switches to the
        // stale message, and every action button disables. A null status makes any selection
        // stale.
        dialogContact != null -> !(status?.contacts ?: emptyList()).contains(dialogContact) ||
            (status?.failedCollections ?: emptySet()).contains(dialogContact.collectionId)
        dialogCalendar != null -> !(status?.calendars ?: emptyList()).contains(dialogCalendar) ||
            (status?.failedCollections ?: emptySet()).contains(dialogCalendar.collectionId)
        dialogTeam != null -> !(status?.teams ?: emptyList()).contains(dialogTeam) ||
            (status?.failedCollections ?: emptySet()).contains(dialogTeam.collectionId)
        else -> true
    }
    // Any of the three kinds can carry the uid_collision reason. It only changes the labels and
    // help text of the keep/use buttons.
    val uidCollision = dialogContact?.reason == "uid_collision"
        || dialogCalendar?.reason == "uid_collision"
        || dialogTeam?.reason == "uid_collision"
    // Team conflicts are never treated as moved, so they always get the keep/use buttons and never
    // get copy or discard.
    val collectionMoved = dialogContact?.reason == "collection_moved"
        || dialogCalendar?.reason == "collection_moved"
    // A discard is offered only for moved conflicts, and only when the conflict allows it and the
    // matching handler was supplied.
    val canDiscardDav = collectionMoved && (
        (dialogContact?.canDiscardDav == true && onDiscardContact != null) ||
            (dialogCalendar?.canDiscardDav == true && onDiscardCalendar != null)
        )
    // The two kinds decide local discard differently: contacts use their canDiscardLocal flag,
    // while calendars need a non-empty discardLocalIds list.
    val canDiscardLocal = collectionMoved && (
        (dialogContact?.canDiscardLocal == true && onDiscardLocalContact != null) ||
            (dialogCalendar?.discardLocalIds?.isNotEmpty() == true && onDiscardLocalCalendar != null)
        )
    // Example: a moved calendar with localCopyTarget "Work" and an onCopyCalendar handler gives
    // "Work". Without that handler, or without the move, it gives null and the button is not
    // drawn. The contact's target is checked first.
    val localTarget = if (collectionMoved) {
        dialogContact?.localCopyTarget?.takeIf { onCopyContact != null }
            ?: dialogCalendar?.localCopyTarget?.takeIf { onCopyCalendar != null }
    } else {
        null
    }
    // Mirrors localTarget for the DAV side. Because takeIf checks the handler, a non-null target
    // also means the matching copy handler exists.
    val davTarget = if (collectionMoved) {
        dialogContact?.davCopyTarget?.takeIf { onCopyContact != null }
            ?: dialogCalendar?.davCopyTarget?.takeIf { onCopyCalendar != null }
    } else {
        null
    }
    // A pending copy source takes precedence over every other dialog. The target is chosen from
    // the source, so LOCAL shows localTarget and DAV shows davTarget.
    copySource?.let { source ->
        val target = if (source == MorgaDavCopySource.LOCAL) localTarget else davTarget
        // Built before the action runs, so the success notice names the target shown in this
        // dialog. A null target fills in the empty string.
        val done = tr("hosted_dav.copy_done", "name" to (target.orEmpty()))
        // The dialog cannot be dismissed while an action runs, so a running copy keeps its dialog
        // and its error output.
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
                            // Set inside the coroutine, right before the handler runs; the finally
                            // block below resets it.
                            working = true
                            error = null
                            // The selection is read when the coroutine starts, not when the dialog
                            // was drawn, so a change in between is what gets copied.
                            val contactConflict = activeContact
                            val calendarConflict = activeCalendar
                            try {
                                when {
                                    // When both a contact and a calendar are selected, only the
                                    // contact is copied.
                                    contactConflict != null -> onCopyContact?.invoke(contactConflict, source)
                                    calendarConflict != null -> onCopyCalendar?.invoke(calendarConflict, source)
                                }
                                // The copy has already happened by the time refresh runs. If
                                // refresh throws, the dialog stays open with the error, and no
                                // done notice is set.
                                onRefresh()
                                activeContact = null
                                activeCalendar = null
                                activeTeam = null
                                confirmDiscard = false
                                confirmLocalDiscard = false
                                // Clearing copySource and the selection together closes all
                                // dialogs. The notice then shows under the list.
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
                    // A stale conflict replaces the confirmation text, and the confirm button is
                    // disabled.
                    Text(
                        if (stale) tr("hosted_dav.conflict_stale")
                        else tr("hosted_dav.copy_confirm_text", "name" to (target.orEmpty())),
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
        // Returning here keeps the discard confirmation and the main dialog from stacking under
        // the copy dialog.
        return
    }
    // Reached only when no copy source is set. The confirmation offered depends on which flag the
    // main dialog set.
    if (confirmDiscard || confirmLocalDiscard) {
        AlertDialog(
            onDismissRequest = {
                if (!controlsBlocked) {
                    // Only the flags are cleared, so backing out returns to the main dialog for
                    // the same conflict.
                    cancelConfirmation()
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (controlsBlocked || stale || (confirmLocalDiscard && !canDiscardLocal) || (!confirmLocalDiscard && !canDiscardDav)) return@TextButton
                        scope.launch {
                            // As in the copy path, the guard in onClick and the enabled check
                            // below both require the matching canDiscard value for the current
                            // mode.
                            working = true
                            error = null
                            val contactConflict = activeContact
                            val calendarConflict = activeCalendar
                            try {
                                // confirmDiscard selects the DAV discard handlers; otherwise the
                                // local discard handlers run. The contact is checked before the
                                // calendar.
                                if (confirmDiscard) {
                                    if (contactConflict != null) {
                                        onDiscardContact?.invoke(contactConflict)
                                    } else if (calendarConflict != null) {
                                        onDiscardCalendar?.invoke(calendarConflict)
                                    }
                                    // The flag for the finished mode is dropped right away. The
                                    // full reset after refresh clears both flags again.
                                    confirmDiscard = false
                                } else {
                                    if (contactConflict != null) {
                                        onDiscardLocalContact?.invoke(contactConflict)
                                    } else if (calendarConflict != null) {
                                        onDiscardLocalCalendar?.invoke(calendarConflict)
                                    }
                                    confirmLocalDiscard = false
                                }
                                // Refresh runs only after the discard handler returns. A throwing
                                // handler skips it and leaves the confirmation open with the
                                // error.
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
        // Returning here keeps the main conflict dialog from drawing under the confirmation.
        return
    }

    // Remembered here, outside the dialog content, so the scroll position survives recompositions
    // while the dialog stays open.
    val scroll = rememberScrollState()
    AlertDialog(
        onDismissRequest = {
            if (!controlsBlocked) {
                // Dismissing clears the selection but keeps error and notice, so a failure message
                // stays under the list afterwards.
                activeContact = null
                activeCalendar = null
                activeTeam = null
            }
        },
        confirmButton = {
            Column {
                // Moved conflicts get no keep/use choice; they can only be copied or discarded.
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
                                // This covers a selection that was cleared between the click and
                                // the coroutine start. The error is shown without calling any
                                // handler.
                                if (teamConflict == null && contactConflict == null && calendarConflict == null) {
                                    working = false
                                    error = davConflictError(IllegalArgumentException("stale conflict"))
                                    return@launch
                                }
                                // Because of the guard above, the calendar in the else branch is
                                // non-null, so the non-null assertion cannot throw.
                                try {
                                    when {
                                        // Team first: a team selection wins over any contact or
                                        // calendar set at the same time.
                                        teamConflict != null -> onTeam(teamConflict, MorgaDavConflictResolution.LOCAL)
                                        contactConflict != null -> onContact(contactConflict, MorgaDavConflictResolution.LOCAL)
                                        else -> onCalendar(calendarConflict!!, MorgaDavConflictResolution.LOCAL)
                                    }
                                    // Keep-local does not reset the confirmation flags or
                                    // copySource; only the selection and the error are cleared
                                    // after refresh.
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
                    // This branch has no all-null guard. If nothing is selected, the when matches
                    // nothing, and refresh still runs and clears the selection.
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
                                        // The same priority as keep-local, but with the REMOTE
                                        // resolution.
                                        teamConflict != null -> onTeam(teamConflict, MorgaDavConflictResolution.REMOTE)
                                        contactConflict != null -> onContact(contactConflict, MorgaDavConflictResolution.REMOTE)
                                        calendarConflict != null -> onCalendar(calendarConflict, MorgaDavConflictResolution.REMOTE)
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
                // Only sets the source. The next recomposition replaces this dialog with the copy
                // dialog, which asks for confirmation before copying.
                if (localTarget != null) TextButton(
                    onClick = {
                        if (!controlsBlocked && !stale) {
                            copySource = MorgaDavCopySource.LOCAL
                            error = null
                        }
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.copy_to_dav")) }
                // Sets the DAV copy source, which makes the copy dialog use davTarget as its
                // target name.
                if (davTarget != null) TextButton(
                    onClick = {
                        if (!controlsBlocked && !stale) {
                            copySource = MorgaDavCopySource.DAV
                            error = null
                        }
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.keep_local")) }
                // Opening the DAV confirmation also clears the local flag, so only one
                // confirmation mode is ever active.
                if (canDiscardDav) TextButton(
                    onClick = {
                        if (controlsBlocked || stale) return@TextButton
                        confirmDiscard = true
                        confirmLocalDiscard = false
                        error = null
                    },
                    enabled = !controlsBlocked && !stale,
                ) { Text(tr("hosted_dav.discard_dav")) }
                // The counterpart of the DAV discard button, gated by canDiscardLocal.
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
                        // Same effect as dismissing the dialog: the selection is cleared, while
                        // error and notice stay.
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
                // Example: a moved conflict that is also a UID collision gets the moved help text,
                // because davConflictIntro checks collectionMoved first.
                Text(if (stale) tr("hosted_dav.conflict_stale") else davConflictIntro(uidCollision, collectionMoved))
                if (collectionMoved) Text(tr("hosted_dav.collection_moved"))
                if (uidCollision) Text(tr("hosted_dav.uid_collision"))
                activeContact?.let { Text(davConflictMessage(it)) }
                activeCalendar?.let { Text(davConflictMessage(it)) }
                activeTeam?.let { Text(davConflictMessage(it)) }
                // Shown when all three selections were cleared while the dialog is still on
                // screen.
                if (activeContact == null && activeCalendar == null && activeTeam == null) {
                    Text(tr("hosted_dav.conflict_stale"))
                }
                // This warning is shown for every kind of conflict, stale or not.
                Text(tr("hosted_dav.rebase_every_sync_warning"))
                // An action's error is shown at the bottom of the scrollable body, so the dialog
                // stays open while the user retries.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
    )
}

/**
 * Uses the local calendar text and falls back to the remote text when the local side is null, for
 * example when it was deleted.
 */
fun hostedDavCalendarTitle(value: MorgaDavCalendarConflict): String =
    hostedDavCalendarTitle(value.local ?: value.remote, value.interpretationTimeZone, value.uri)

// Falls back to the URI when the document cannot be parsed or has no title.
internal fun hostedDavCalendarTitle(raw: String?, context: String, uri: String): String =
    runCatching {
        // Only the first parsed event's title is used. Example: null raw is parsed as the empty
        // string; a parse exception, no events, or a blank title all end in the URI.
        readCalendarFileInContext(raw.orEmpty(), context)
            .firstOrNull()
            ?.title
            .orEmpty()
    }
        .getOrDefault("")
        .ifBlank { uri }

/**
 * Renders one side of a calendar conflict. A null raw text means that side was deleted.
 */
@Composable
internal fun HostedDavCalendarVersion(raw: String?, context: String) {
    if (raw == null) {
        // A deleted side is drawn through the normal version view with deleted = true, so it shows
        // no event.
        CalendarSyncVersion(null, deleted = true)
        return
    }
    // Keyed on the text and context, so parsing runs again only when either changes. A parse
    // failure becomes null, and null shows the unavailable text.
    val events = remember(raw, context) {
        runCatching { readCalendarFileInContext(raw, context) }.getOrNull()
    }
    if (events == null) {
        Text(tr("hosted_dav.version_unavailable"))
    } else {
        // One version view per parsed event. An empty parse result draws nothing at all, not the
        // unavailable text.
        events.forEach { event -> CalendarSyncVersion(event, deleted = false) }
    }
}

/**
 * Works like the local cancelConfirmation, but on explicit state holders, so code outside a
 * composable can close the confirmation.
 */
internal fun hostedDavActorConflictControlsCancelConfirmation(
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>
) {
    confirmDiscard.value = false
    confirmLocalDiscard.value = false
}

// Runs a conflict action in the background; on success the current selection and
// pending confirmations are cleared, on failure the error is shown.
internal fun hostedDavActorConflictControlsRun(
    blocked: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    onRefresh: suspend () -> Unit,
    contact: MutableState<MorgaDavContactConflict?>,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    team: MutableState<MorgaDavTeamConflict?>,
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>,
    copySource: MutableState<MorgaDavCopySource?>,
    refreshAfter: Boolean = false,
    action: suspend () -> Unit
) {
    // A blocked call returns before touching any state, so neither working nor error changes.
    if (blocked) return
    // Unlike the inline actions, working is raised before launch. The controls disable in the same
    // frame as the click.
    working.value = true
    error.value = null
    scope.launch {
        try {
            action()
            // The selection, confirmations and copy source are cleared before the optional
            // refresh. A failing refresh therefore still leaves the dialogs closed and only sets
            // the error.
            contact.value = null
            calendar.value = null
            team.value = null
            confirmDiscard.value = false
            confirmLocalDiscard.value = false
            copySource.value = null
            // Defaults to false, so callers whose action already refreshes do not refresh twice.
            if (refreshAfter) onRefresh()
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            // Here the failure goes straight to safeUiError, which is also what davConflictError
            // uses.
            error.value = safeUiError(ex)
        } finally {
            working.value = false
        }
    }

}

// Button and dialog texts of one conflict, the error text of a failed action, and the intro
// (moved wins over a UID collision, as in the help text of the content).
@Composable
internal fun davConflictMessage(item: MorgaDavContactConflict): String =
    tr("hosted_dav.review_contact", "name" to (item.local?.displayName ?: item.remote?.displayName ?: ""))

/**
 * Calendar button and dialog label. The name comes from the event title, falling back to the URI.
 */
@Composable
internal fun davConflictMessage(item: MorgaDavCalendarConflict): String =
    tr("hosted_dav.review_calendar", "name" to hostedDavCalendarTitle(item))

/**
 * Team conflicts reuse the calendar label and title logic, with the team's own text, time zone and
 * URI.
 */
@Composable
internal fun davConflictMessage(item: MorgaDavTeamConflict): String =
    tr("hosted_dav.review_calendar", "name" to hostedDavCalendarTitle(item.local ?: item.remote, item.interpretationTimeZone, item.uri))

/**
 * One place that turns every conflict failure into a UI message.
 */
internal fun davConflictError(failure: Throwable): String = safeUiError(failure)

/**
 * Example: moved = true with collision = true gives moved_help; false with true gives
 * collision_help; both false give conflict_help.
 */
@Composable
internal fun davConflictIntro(uidCollision: Boolean, collectionMoved: Boolean): String =
    tr(if (collectionMoved) "hosted_dav.moved_help" else if (uidCollision) "hosted_dav.collision_help" else "hosted_dav.conflict_help")

/**
 * Draws the same text as the contact davConflictMessage, inside a Row.
 */
@Composable
private fun RowScope.hostedDavContactReviewLabel(item: MorgaDavContactConflict) {
        Text(tr("hosted_dav.review_contact", "name" to (item.local?.displayName ?: item.remote?.displayName ?: "")))
    }

/**
 * Draws the same text as the calendar davConflictMessage, inside a Row.
 */
@Composable
private fun RowScope.hostedDavCalendarReviewLabel(item: MorgaDavCalendarConflict) {
        Text(tr("hosted_dav.review_calendar", "name" to hostedDavCalendarTitle(item)))
    }

/**
 * The team label, built the same way as the team davConflictMessage text.
 */
@Composable
private fun RowScope.hostedDavTeamReviewLabel(item: MorgaDavTeamConflict) {
        Text(
            tr(
                "hosted_dav.review_calendar",
                "name" to hostedDavCalendarTitle(
                    item.local ?: item.remote,
                    item.interpretationTimeZone,
                    item.uri,
                ),
            ),
        )
    }

/**
 * Same effect as a contact button's onClick above: it selects the conflict and clears error and
 * notice, so the dialog opens without old text.
 */
private fun selectContact(
    item: MorgaDavContactConflict,
    contact: MutableState<MorgaDavContactConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    contact.value = item
    error.value = null
    notice.value = null
}

/**
 * Calendar counterpart of selectContact.
 */
private fun selectCalendar(
    item: MorgaDavCalendarConflict,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    calendar.value = item
    error.value = null
    notice.value = null
}

/**
 * Team counterpart of selectContact.
 */
private fun selectTeam(
    item: MorgaDavTeamConflict,
    team: MutableState<MorgaDavTeamConflict?>,
    error: MutableState<String?>,
    notice: MutableState<String?>
) {
    team.value = item
    error.value = null
    notice.value = null
}

/**
 * The refresh happens inside the action, and refreshAfter stays false, so onRefresh is not called
 * again by the runner. The selection is cleared only after the refresh returns.
 */
private fun refreshConflicts(
    onRefresh: suspend () -> Unit,
    blocked: Boolean,
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    error: MutableState<String?>,
    contact: MutableState<MorgaDavContactConflict?>,
    calendar: MutableState<MorgaDavCalendarConflict?>,
    team: MutableState<MorgaDavTeamConflict?>,
    confirmDiscard: MutableState<Boolean>,
    confirmLocalDiscard: MutableState<Boolean>,
    copySource: MutableState<MorgaDavCopySource?>
) {
    hostedDavActorConflictControlsRun(blocked, scope, working, error, onRefresh, contact, calendar, team, confirmDiscard, confirmLocalDiscard, copySource, action = { refreshAsConflictAction(onRefresh) })
}

// `run` starts an action in the conflict controls' coroutine scope; the flag asks for a refresh afterwards.
@Composable
private fun copyButton(
    blocked: Boolean,
    stale: Boolean,
    target: String?,
    scope: CoroutineScope,
    onRefresh: suspend () -> Unit,
    onCopyContact: suspend (String, MorgaDavCopySource) -> Unit,
    selected: MorgaDavCopySource,
    onCopyCalendar: suspend (String, MorgaDavCopySource) -> Unit,
    done: String,
    contact: MutableState<String?>,
    calendar: MutableState<String?>,
    notice: MutableState<String?>,
    run: (Boolean, suspend () -> Unit) -> Unit,
) {
    // Passing true asks run for a refresh afterwards. Contact and calendar each run their copy if
    // set, so both copies run when both are set. The notice is set only after both calls return.
    TextButton(
        onClick =
            remember(blocked, scope, onRefresh, onCopyContact, selected, onCopyCalendar, done) {
                {
                    run(true) {
                        contact.value?.let { onCopyContact(it, selected) }
                        calendar.value?.let { onCopyCalendar(it, selected) }
                        notice.value = done
                    }
                }
            },
        enabled = !blocked && !stale && target != null,
    ) { Text(tr("hosted_dav.copy")) }
}

/**
 * Clears the copy source only. Since it ignores blocked inside the click, only the enabled flag
 * stops it during an action.
 */
@Composable
private fun clearCopySourceButton(
    blocked: Boolean,
    copySource: MutableState<MorgaDavCopySource?>,
) {
    TextButton(
        onClick = remember { { copySource.value = null } },
        enabled = !blocked,
    ) { Text(tr("hosted_dav.clear_copy_source")) }
}

/**
 * Lists the error first, then the changed warning for a stale conflict, then the help text with
 * the target name, or the empty string when there is no target.
 */
@Composable
private fun copyStatus(
    stale: Boolean,
    target: String?,
    error: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (stale) Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
        Text(tr("hosted_dav.copy_help", "name" to (target ?: "")))
    }
}

/**
 * The mode is read from confirmLocalDiscard when the action runs, not when discardAction is
 * called. For each set selection, the matching handler runs.
 */
private fun discardAction(
    confirmLocalDiscard: MutableState<Boolean>,
    contact: MutableState<String?>,
    onDiscardLocalContact: suspend (String) -> Unit,
    calendar: MutableState<String?>,
    onDiscardLocalCalendar: suspend (String) -> Unit,
    onDiscardContact: suspend (String) -> Unit,
    onDiscardCalendar: suspend (String) -> Unit,
    run: (Boolean, suspend () -> Unit) -> Unit,
) {
    run(true) {
        if (confirmLocalDiscard.value) {
            contact.value?.let { onDiscardLocalContact(it) }
            calendar.value?.let { onDiscardLocalCalendar(it) }
        } else {
            contact.value?.let { onDiscardContact(it) }
            calendar.value?.let { onDiscardCalendar(it) }
        }
    }
}

/**
 * Picks the button text by mode: discard_local for the local mode, discard_moved_confirm
 * otherwise.
 */
@Composable
private fun discardLabel(confirmLocalDiscard: Boolean) {
    Text(tr(if (confirmLocalDiscard) "hosted_dav.discard_local" else "hosted_dav.discard_moved_confirm"))
}

// Scrollable body of the actor conflict controls: the error, the stale and help texts,
// then the local and remote versions of the contact, calendar and team conflicts.
@Composable
private fun HostedDavActorConflictContent(scroll: ScrollState, stale: Boolean, moved: Boolean, collision: Boolean, error: MutableState<String?>, contact: MutableState<MorgaDavContactConflict?>, calendar: MutableState<MorgaDavCalendarConflict?>, team: MutableState<MorgaDavTeamConflict?>) {
    // The body is capped at 460 dp and scrolls, so long contact or calendar content leaves the
    // buttons on screen.
    Column(Modifier.heightIn(max = 460.dp).verticalScroll(scroll), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        error.value?.let { value -> Text(value, color = MaterialTheme.colorScheme.error) }
        if (stale) Text(tr("calendar_core.changed"), color = MaterialTheme.colorScheme.error)
        Text(tr(if (moved) "hosted_dav.moved_help" else if (collision) "hosted_dav.collision_help" else "hosted_dav.conflict_help"))
        Text(tr("contacts.local_version"), style = MaterialTheme.typography.titleSmall)
        // A selected contact with no local version shows the deleted text. With no contact
        // selected, nothing is drawn.
        contact.value?.let { selected -> selected.local?.let { local -> Text(local.displayName); ContactProperties(local) } ?: Text(tr("contacts.deleted_version")) }
        // Calendar and team versions go through HostedDavCalendarVersion, which draws a deleted
        // version for null text.
        calendar.value?.let { conflict -> HostedDavCalendarVersion(conflict.local, conflict.interpretationTimeZone) }
        team.value?.let { conflict -> HostedDavCalendarVersion(conflict.local, conflict.interpretationTimeZone) }
        HorizontalDivider()
        Text(tr("hosted_dav.remote_version"), style = MaterialTheme.typography.titleSmall)
        // The remote side mirrors the local side, so a deleted remote contact also shows the
        // deleted text.
        contact.value?.let { selected -> selected.remote?.let { remote -> Text(remote.displayName); ContactProperties(remote) } ?: Text(tr("contacts.deleted_version")) }
        calendar.value?.let { conflict -> HostedDavCalendarVersion(conflict.remote, conflict.interpretationTimeZone) }
        team.value?.let { conflict -> HostedDavCalendarVersion(conflict.remote, conflict.interpretationTimeZone) }
    }
}

/**
 * An overload on ColumnScope with its own state. Keep/use choices are turned into copy sources and
 * return a Result, where the version above calls throwing suspend callbacks.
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
    // Holds the resolution in flight instead of a Boolean; null means idle. The refresh button
    // stores REMOTE here as its busy marker.
    val working = remember { mutableStateOf<MorgaDavConflictResolution?>(null) }
    // Stores the Throwable itself, not a message; any non-null value blocks every button below.
    val error = remember { mutableStateOf<Throwable?>(null) }
    val contact = remember { mutableStateOf<MorgaDavContactConflict?>(null) }
    val calendar = remember { mutableStateOf<MorgaDavCalendarConflict?>(null) }
    val team = remember { mutableStateOf<MorgaDavTeamConflict?>(null) }
    val confirmDiscard = remember { mutableStateOf(false) }
    val confirmLocalDiscard = remember { mutableStateOf(false) }
    val copySource = remember { mutableStateOf<MorgaDavCopySource?>(null) }
    // True whenever any conflict is selected, and it disables the copy, discard and keep/use
    // buttons.
    val stale = contact.value != null || calendar.value != null || team.value != null
    // Example: with nothing selected, busy false, no error and no copy source, blocked is true
    // only for a moved conflict. Any stored error or chosen copy source also blocks.
    val blocked = busy || working.value != null || moved || error.value != null || copySource.value != null
    // Closing the dialog drops the loaded contact, calendar and team conflicts.
    AlertDialog(
        onDismissRequest = { contact.value = null; calendar.value = null; team.value = null },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                // The copy buttons only set the copy source. Confirming and running the copy
                // happens elsewhere, not in this composable.
                if (localCopyTarget != null) {
                    TextButton(onClick = { copySource.value = MorgaDavCopySource.LOCAL }, enabled = !blocked && !stale) { Text("hosted_dav.use_local_copy") }
                }
                if (davCopyTarget != null) {
                    TextButton(onClick = { copySource.value = MorgaDavCopySource.DAV }, enabled = !blocked && !stale) { Text("hosted_dav.use_cloud_copy") }
                }
                // These set the confirmation flags. Unlike the controls above, opening one does
                // not clear the other.
                if (canDiscardLocal) {
                    TextButton(onClick = { confirmLocalDiscard.value = true }, enabled = !blocked && !stale) { Text("hosted_dav.discard_local_changes") }
                }
                if (canDiscard) {
                    TextButton(onClick = { confirmDiscard.value = true }, enabled = !blocked && !stale) { Text("hosted_dav.discard_changes") }
                }
                // Not drawn for moved conflicts, matching the main dialog. The buttons are also
                // disabled for collisions.
                if (!moved) {
                    // LOCAL is passed to the handlers as the LOCAL copy source, and REMOTE as the
                    // DAV copy source.
                    listOf("contacts.keep_local" to MorgaDavConflictResolution.LOCAL, "hosted_dav.use_remote" to MorgaDavConflictResolution.REMOTE).forEach { (label, choice) ->
                        TextButton(onClick = {
                            if (!blocked) {
                                scope.launch {
                                    // The selection is read before the suspend calls, so later
                                    // changes do not switch which conflict the handler gets.
                                    val conflict = contact.value; val cal = calendar.value; val tm = team.value
                                    working.value = choice; error.value = null
                                    // Contact, then calendar, then team. A team needs onTeam.
                                    // Nothing selected yields a failure Result, which sets the
                                    // error.
                                    val result = when {
                                        conflict != null -> onContact(if (choice == MorgaDavConflictResolution.LOCAL) MorgaDavCopySource.LOCAL else MorgaDavCopySource.DAV, conflict)
                                        cal != null -> onCalendar(if (choice == MorgaDavConflictResolution.LOCAL) MorgaDavCopySource.LOCAL else MorgaDavCopySource.DAV, cal)
                                        tm != null && onTeam != null -> onTeam(if (choice == MorgaDavConflictResolution.LOCAL) MorgaDavCopySource.LOCAL else MorgaDavCopySource.DAV, tm)
                                        else -> Result.failure(IllegalStateException())
                                    }
                                    // On success the state is cleared before onRefresh runs.
                                    // working returns to null only after the refresh returns.
                                    result.onSuccess {
                                        contact.value = null; calendar.value = null; team.value = null
                                        confirmDiscard.value = false; confirmLocalDiscard.value = false; copySource.value = null
                                        onRefresh(); working.value = null
                                    }.onFailure { failure -> error.value = failure; working.value = null }
                                }
                            }
                        }, enabled = !blocked && !stale && !collision && !moved && (team.value == null || onTeam != null)) {
                            Text(text = label)
                        }
                    }
                }
                // Clears the selection, confirmations and copy source before refreshing. The
                // refresh failure is stored as the error instead of being thrown.
                TextButton(onClick = {
                    if (!blocked) {
                        scope.launch {
                            working.value = MorgaDavConflictResolution.REMOTE; error.value = null
                            contact.value = null; calendar.value = null; team.value = null
                            confirmDiscard.value = false; confirmLocalDiscard.value = false; copySource.value = null
                            // runCatching turns any failure of the refresh into a stored error, so
                            // working is reset to null after it either way.
                            runCatching { refreshFromRefreshButton(onRefresh) }.onFailure { failure -> error.value = failure }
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
