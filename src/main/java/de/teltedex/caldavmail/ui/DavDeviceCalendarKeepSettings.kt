/*
 * Renders the controls for keeping device calendar events on one binding: a compare button, one
 * row per kept request and three dialogs (the comparison list, the keep choice and the cancel
 * confirmation). davDeviceKeepActions turns the binding phase and request states into the confirm,
 * observe and cancel buttons each row offers. The settings composable keeps its dialog state in
 * remembered holders keyed by the binding id, so a different binding starts with every dialog
 * closed. Picking a comparison candidate closes the list and opens the keep dialog. Every button
 * sends its suspend work through runKeepAction, which clears the shared failure text, checks
 * permission first, and records a failure label before rethrowing.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepReviewResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptRequest
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionReview
import java.util.concurrent.CancellationException

/**
 * Derives the buttons for one request row. Example: binding STOPPING, no connection review,
 * request PREPARED, nothing dispatching. Then observe is false, and confirm is false because
 * neither the ACTIVE test nor the review-with-presence test holds, so the row offers no button at
 * all.
 */
internal fun davDeviceKeepActions(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
): DavDeviceKeepActions {
    // A request still being dispatched has an unknown outcome and can only be observed.
    val observe =
        request.state == DavDeviceOperationState.DISPATCHING ||
            request.nativeStep?.state == DavDeviceOperationState.DISPATCHING
    // && binds tighter than ||, so the phase test reads: ACTIVE, or (a connection review exists
    // and the snapshot has presence metadata). Confirm also needs the request to be PREPARED or
    // NOT_APPLIED, so a CONFIRMED request never offers it.
    val confirm =
        !observe && (
            binding.phase == DavDevicePhase.ACTIVE ||
                binding.calendarConnectionReview() != null &&
                request.snapshot.hasPresenceMetadata
        ) &&
            request.state in
            setOf(DavDeviceOperationState.PREPARED, DavDeviceOperationState.NOT_APPLIED)
    // Cancel is offered exactly when confirm is, so a dispatching request can only be observed,
    // never confirmed or cancelled.
    return DavDeviceKeepActions(
        confirm = confirm,
        observe = observe,
        cancel = confirm,
    )
}

/**
 * Renders nothing for phases other than ACTIVE and STOPPING. In STOPPING the existing requests
 * stay listed, but no new comparison can be started.
 */
@Composable
internal fun DavDeviceCalendarKeepSettings(
    binding: DavDeviceBinding,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    busy: Boolean,
    onAction: (suspend () -> Unit) -> Unit,
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
) {
    if (binding.phase !in
        setOf(DavDevicePhase.ACTIVE, DavDevicePhase.STOPPING)
    ) {
        return
    }
    val bindingId = binding.id
    // The reader and the review are rebuilt only when the binding id changes; new bindings, device
    // or originals arguments for the same id keep the old instances.
    val source = remember(bindingId) { DavDeviceCalendarSourceReader(bindings, device) }
    val review = remember(bindingId) {
        DavDeviceCalendarKeepReview(
            bindings = bindings,
            device = device,
            source = source,
            originals = originals,
        )
    }
    // The comparison, selected and cancelled holders are kept in their own vals because the
    // holders themselves, not their current values, are handed to the suspend work below. The
    // delegated vars serve the UI code.
    val comparisonState = remember(bindingId) { mutableStateOf<DavDeviceCalendarKeepReviewResult?>(null) }
    var comparison by comparisonState
    val selectedState = remember(bindingId) { mutableStateOf<DavDeviceCalendarKeepChoice?>(null) }
    var selected by selectedState
    val cancelledState = remember(bindingId) { mutableStateOf<DavDeviceCalendarKeptRequest?>(null) }
    var cancelled by cancelledState
    // One failure text is shared by every action in this section, so the keep and cancel dialogs
    // show whatever the most recent action reported.
    var failure by remember(bindingId) { mutableStateOf<String?>(null) }

    // Starting a new comparison is offered only while the binding is ACTIVE.
    if (binding.phase == DavDevicePhase.ACTIVE) {
        TextButton(
            enabled = !busy,
            onClick = {
                runKeepAction(
                    onAction = onAction,
                    onPermission = onPermission,
                    onProblems = onProblems,
                    failure = { failure = it },
                ) {
                    // The review runs inside runKeepAction and receives the comparison holder; a
                    // non-null value in that holder opens the comparison dialog below.
                    reviewComparison(review, binding, comparisonState)
                }
            },
        ) { Text(tr("dav_device.retain_compare")) }
    }

    // key(request.id) ties each row's composition to its request's identity rather than to its
    // position in the list.
    binding.calendarKeeps.forEach { request ->
        key(request.id) {
            DavDeviceCalendarKeepRequestControls(
                binding = binding,
                request = request,
                busy = busy,
                onConfirm = {
                    runKeepAction(
                        onAction = onAction,
                        onPermission = onPermission,
                        onProblems = onProblems,
                        failure = { failure = it },
                    ) {
                        // Confirming a row hands over this row's request together with the shared
                        // source reader and the originals.
                        confirmKeptRequest(
                            bindings = bindings,
                            device = device,
                            source = source,
                            originals = originals,
                            binding = binding,
                            request = request,
                        )
                    }
                },
                onObserve = {
                    runKeepAction(
                        onAction = onAction,
                        onPermission = onPermission,
                        onProblems = onProblems,
                        failure = { failure = it },
                    ) {
                        // Observing receives the binding but not this row's request, and reports
                        // what it finds through onProblems.
                        recoverKeptProblems(
                            bindings = bindings,
                            device = device,
                            source = source,
                            originals = originals,
                            binding = binding,
                            onProblems = onProblems,
                        )
                    }
                },
                onCancel = { cancelled = request },
            )
        }
    }

    // This dialog can be dismissed only while idle. Tapping a candidate clears comparison and sets
    // selected in one click, which hands over to the keep dialog.
    comparison?.let { result ->
        AlertDialog(
            onDismissRequest = { if (!busy) comparison = null },
            title = { Text(tr("dav_device.retain_compare")) },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(tr("dav_device.retain_help"))
                    // An empty result shows the "none" text, but any problems are still listed
                    // below it.
                    if (result.choices.isEmpty()) {
                        Text(tr("dav_device.retain_none"))
                    }
                    result.choices.forEach { candidate ->
                        TextButton(
                            enabled = !busy,
                            onClick = {
                                comparison = null
                                selected = candidate
                            },
                        ) {
                            // The label comes from the first local frame's title. With no local
                            // frame, firstOrNull gives null, orEmpty turns that into "", and
                            // ifBlank then falls back to the generic event text.
                            val title =
                                candidate.local.firstOrNull()?.values?.get("title").orEmpty()
                            Text(title.ifBlank { tr("dav_device.retain_event") })
                        }
                    }
                    // Problems are shown after the choices, in the error color, each translated
                    // through its reason key.
                    result.problems.forEach { problem ->
                        Text(
                            tr(davDeviceCalendarProblemLabel(problem.reasonKey)),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !busy, onClick = { comparison = null }) {
                    Text(tr("common.cancel"))
                }
            },
        )
    }

    // The keep dialog for the chosen candidate. It cannot be dismissed while busy, and it shows
    // the shared failure text.
    selected?.let { candidate ->
        DavDeviceCalendarKeepDialog(
            choice = candidate,
            busy = busy,
            failure = failure,
            onDismiss = { if (!busy) selected = null },
            onConfirm = {
                runKeepAction(
                    onAction = onAction,
                    onPermission = onPermission,
                    onProblems = onProblems,
                    failure = { failure = it },
                ) {
                    // confirmChoice receives the selected holder itself, not only the candidate.
                    confirmChoice(candidate, selectedState)
                }
            },
        )
    }

    // The cancel confirmation for the request that was tapped. The shared failure text appears
    // under the help text.
    cancelled?.let { request ->
        AlertDialog(
            onDismissRequest = { if (!busy) cancelled = null },
            title = { Text(tr("dav_device.retain_cancel")) },
            text = {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(tr("dav_device.retain_cancel_help"))
                    failure?.let {
                        Text(tr(it), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !busy,
                    onClick = {
                        runKeepAction(
                            onAction = onAction,
                            onPermission = onPermission,
                            onProblems = onProblems,
                            failure = { failure = it },
                        ) {
                            // Cancelling receives the cancelled holder and, unlike confirming, no
                            // source reader.
                            cancelKeptRequest(
                                bindings = bindings,
                                device = device,
                                originals = originals,
                                binding = binding,
                                request = request,
                                cancelling = cancelledState,
                            )
                        }
                    },
                ) { Text(tr("dav_device.retain_cancel_confirm")) }
            },
            dismissButton = {
                TextButton(enabled = !busy, onClick = { cancelled = null }) {
                    Text(tr("common.cancel"))
                }
            },
        )
    }
}

/**
 * One kept request: its heading, a status line, an optional error line and the buttons allowed by
 * davDeviceKeepActions.
 */
@Composable
internal fun DavDeviceCalendarKeepRequestControls(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    busy: Boolean,
    onConfirm: () -> Unit,
    onObserve: () -> Unit,
    onCancel: () -> Unit,
) {
    // Only the first local frame, in the map's iteration order, is decoded for the heading. An
    // empty map or a blank title gives the generic event text.
    val frame = request.snapshot.localFrames.values.firstOrNull()?.let(::decodeDavCalendarKeptFrame)
    val title =
        frame?.values?.get("title")?.takeIf { it.isNotBlank() }
            ?: tr("dav_device.retain_event")
    val actions = davDeviceKeepActions(binding, request)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.titleSmall)
        // Observe takes precedence over CONFIRMED. For example, a CONFIRMED request whose native
        // step is DISPATCHING shows the unknown status, not the confirmed one.
        Text(
            tr(
                if (actions.observe) {
                    "dav_device.unknown"
                } else if (request.state == DavDeviceOperationState.CONFIRMED) {
                    "dav_device.retain_confirmed"
                } else {
                    "dav_device.retain_pending"
                },
            ),
            style = MaterialTheme.typography.bodySmall,
        )
        // A blank error key shows no error line.
        if (request.errorKey.isNotBlank()) {
            Text(
                tr(davDeviceCalendarProblemLabel(request.errorKey)),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (actions.confirm) {
            TextButton(enabled = !busy, onClick = onConfirm) { Text(tr("dav_device.retain_confirm")) }
        }
        if (actions.observe) {
            TextButton(enabled = !busy, onClick = onObserve) { Text(tr("dav_device.retain_observe")) }
        }
        if (actions.cancel) {
            TextButton(enabled = !busy, onClick = onCancel) {
                Text(tr("dav_device.retain_cancel"), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * A reusable dialog that compares the local and remote frames of a choice. Its text keys can be
 * overridden, a null scopeKey hides the scope line, and extraActions are placed just above the
 * failure text.
 */
@Composable
internal fun DavDeviceCalendarKeepDialog(
    choice: DavDeviceCalendarKeepChoice,
    busy: Boolean,
    failure: String? = null,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    extraActions: @Composable ColumnScope.() -> Unit = {},
    helpKey: String = "dav_device.retain_help",
    confirmKey: String = "dav_device.retain_apply",
    titleKey: String = "dav_device.retain_apply",
    remoteLabelKey: String = "dav_device.retain_remote",
    scopeKey: String? = "dav_device.retain_scope",
) {
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(tr(titleKey)) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(tr(helpKey))
                // The local side comes first, then the remote side. On each side, existing frames
                // are paired with false and missing frames with true, so the missing ones come
                // last and are marked absent.
                listOf(
                    Triple("dav_device.retain_local", choice.local, choice.missingLocal),
                    Triple(remoteLabelKey, choice.remote, choice.missingRemote),
                ).forEach { (labelKey, frames, missing) ->
                    Text(tr(labelKey), style = MaterialTheme.typography.titleSmall)
                    (frames.map { it to false } + missing.map { it to true }).forEach { (frame, absent) ->
                        val values = frame.values
                        Text(
                            values["title"]
                                ?.takeIf { it.isNotBlank() }
                                ?: tr("dav_device.retain_event"),
                        )
                        // Absent takes precedence over deleted, and deleted counts only when the
                        // value is exactly "1".
                        if (absent || values["deleted"] == "1") {
                            Text(
                                tr(
                                    if (absent) {
                                        "dav_device.retain_absent"
                                    } else {
                                        "dav_device.retain_deleted"
                                    },
                                ),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // A date line is skipped when its value is missing or is not a whole
                        // number. All-day dates are formatted with the "UTC" argument and no time;
                        // timed dates use an empty argument and add the time.
                        listOf("dtstart" to "calendar.start_date", "dtend" to "calendar.end_date")
                            .forEach { (key, dateLabel) ->
                                val moment = values[key]?.toLongOrNull() ?: return@forEach
                                val allDay = values["allDay"] == "1"
                                Text(
                                    tr(dateLabel) + ": " +
                                        calendarInputDate(moment, if (allDay) "UTC" else "") +
                                        if (allDay) {
                                            ""
                                        } else {
                                            " " + calendarInputTime(moment)
                                        },
                                )
                            }
                        // The all-day marker repeats as its own line whenever the flag is "1",
                        // even if no date line was shown.
                        if (values["allDay"] == "1") Text(tr("calendar.all_day"))
                        values["eventLocation"]?.takeIf(String::isNotBlank)?.let {
                            Text(tr("calendar.event_location") + ": " + it)
                        }
                        values["description"]?.takeIf(String::isNotBlank)?.let {
                            Text(tr("calendar.event_description") + ": " + it)
                        }
                        // The series note appears when either rrule or rdate is non-blank.
                        if (!values["rrule"].isNullOrBlank() || !values["rdate"].isNullOrBlank()) {
                            Text(tr("dav_device.retain_series"))
                        }
                        // Null parts are dropped, blank ones filtered out and duplicates removed.
                        // An attendee whose name and email are both "ann" shows "ann" once; an
                        // attendee with neither shows an empty line.
                        frame.attendees.forEach { attendee ->
                            Text(
                                listOfNotNull(attendee["attendeeName"], attendee["attendeeEmail"])
                                    .filter(String::isNotBlank)
                                    .distinct()
                                    .joinToString(" · "),
                            )
                        }
                        // Only the number of reminders is shown, passed as the "count" argument of
                        // the translation.
                        if (frame.reminders.isNotEmpty()) {
                            Text(
                                tr(
                                    "dav_device.retain_reminders",
                                    "count" to frame.reminders.size.toString(),
                                ),
                            )
                        }
                    }
                }
                // The scope note, the extra actions and then the failure text close the scrolling
                // body, in that order.
                scopeKey?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
                extraActions()
                failure?.let { Text(tr(it), color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton(enabled = !busy, onClick = onConfirm) { Text(tr(confirmKey)) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text(tr("common.cancel")) }
        },
    )
}

// Runs the work only after the permission check; failures are shown and rethrown.
private fun runKeepAction(
    onAction: (suspend () -> Unit) -> Unit,
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
    failure: (String?) -> Unit,
    work: suspend () -> Unit,
) = onAction {
    // Clearing first keeps an earlier failure from showing while this action runs.
    failure(null)
    try {
        // A refused permission stops here without running the work and without throwing, so
        // onAction sees a normal return after the problem is reported.
        if (!onPermission()) {
            failure("dav_device.permission")
            onProblems(listOf("dav_device.permission"))
        } else {
            work()
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown before the general handler, so a cancelled job leaves no
        // failure text. On the JVM, kotlinx.coroutines' CancellationException is this same class.
        throw cancellation
    } catch (error: Exception) {
        // Any other exception sets a label derived from the error and is then rethrown, leaving
        // further handling to onAction.
        failure(davDeviceDirectionFailureLabel(error))
        throw error
    }
}
