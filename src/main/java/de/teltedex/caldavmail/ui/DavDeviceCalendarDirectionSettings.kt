/*
 * Renders the calendar sync-direction settings for a device binding and drives the change, review,
 * finish, resume, retry, abort and rollback flows. The top composable keeps its dialog state keyed
 * on binding.id and passes callbacks down to the button column and the direction dialog. Each
 * callback clears choiceFailure, hands a suspend block to onAction, stores a label from
 * davDeviceDirectionFailureLabel when the block throws, and rethrows. Plain helper functions
 * decide which recovery buttons appear, when Finish is offered and when Confirm is enabled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceBindingChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPayload
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionReviewChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptChangesUnavailable
import de.teltedex.caldavmail.domain.DavDeviceCalendarProjectionUnsupported
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceChanged
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarSyncResult
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.calendarConnectionReview

import java.util.concurrent.CancellationException

/**
 * Maps a failure to a translation key. Kept-change and unsupported-projection errors build the key
 * from their own code, under different prefixes. A stale review gets its own key, and binding or
 * source changes share one key. Any other exception falls back to the generic failure key.
 */
internal fun davDeviceDirectionFailureLabel(error: Exception): String = when (error) {
    is DavDeviceCalendarKeptChangesUnavailable ->
        davDeviceCalendarProblemLabel("device.calendar.kept.${error.code}")
    is DavDeviceCalendarDirectionReviewChanged -> "dav_device.direction_stale"
    is DavDeviceBindingChanged,
    is DavDeviceCalendarSourceChanged,
    -> "dav_device.source_changed"
    is DavDeviceCalendarProjectionUnsupported ->
        davDeviceCalendarProblemLabel("device.calendar.${error.code}")
    else -> "dav_device.failure"
}

/**
 * Recovery actions offered for the persisted calendar direction operation of the
 * current generation.
 */
internal fun davDeviceDirectionActions(binding: DavDeviceBinding): DavDeviceDirectionActions {
    // Only a SWITCHING binding has a pending operation to act on, so every other phase gets the
    // no-argument DavDeviceDirectionActions().
    if (binding.phase != DavDevicePhase.SWITCHING) return DavDeviceDirectionActions()
    // singleOrNull yields null for both zero and several matching CONFIGURE_CALENDAR operations of
    // the current generation. A duplicate therefore offers no actions, just like an absent
    // operation.
    val operation = binding.operations.singleOrNull {
        it.generation == binding.generation &&
            it.kind == DavDeviceOperationKind.CONFIGURE_CALENDAR
    } ?: return DavDeviceDirectionActions()
    // A payload that fails to decode becomes null. That makes active false and hides abort and
    // rollback, while resume and retry still depend only on the operation state.
    val payload = runCatching {
        DavDeviceCalendarDirectionPayload.decode(operation.payloadReference)
    }.getOrNull()
    // This is true only when the payload decoded and rollbackOf is empty. A null or non-empty
    // rollbackOf counts as not active.
    val active = payload?.rollbackOf?.isEmpty() == true
    val unresolved = operation.state in setOf(
        DavDeviceOperationState.PREPARED,
        DavDeviceOperationState.DISPATCHING,
        DavDeviceOperationState.CONFIRMED,
    )
    val notApplied = operation.state == DavDeviceOperationState.NOT_APPLIED
    val abort = active && operation.state in setOf(
        DavDeviceOperationState.PREPARED,
        DavDeviceOperationState.NOT_APPLIED,
    )
    // Rollback also needs a non-blank principalUrl. For example, an active DISPATCHING operation
    // with a principal yields resume, rollback and unknown, but not retry or abort. An active
    // NOT_APPLIED operation yields retry and abort only.
    val rollback = active && payload?.principalUrl?.isNotBlank() == true && operation.state in setOf(
        DavDeviceOperationState.DISPATCHING,
        DavDeviceOperationState.CONFIRMED,
    )
    // unknown is set only for DISPATCHING; the button column uses it to relabel resume as observe.
    return DavDeviceDirectionActions(
        resume = unresolved,
        retry = notApplied,
        abort = abort,
        rollback = rollback,
        unknown = operation.state == DavDeviceOperationState.DISPATCHING,
    )
}

/**
 * Renders nothing unless the binding is ACTIVE or SWITCHING and calendarConnectionReview() returns
 * null.
 */
@Composable
fun DavDeviceCalendarDirectionSettings(
    binding: DavDeviceBinding,
    bindings: EncryptedDavDeviceBindings,
    device: String,
    originals: CalendarOriginalDocuments,
    busy: Boolean,
    onAction: (suspend () -> Unit) -> Unit,
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
) {
    if (binding.phase !in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.SWITCHING) ||
        binding.calendarConnectionReview() != null
    ) return
    // The reader and controller are rebuilt only when binding.id changes. A new bindings, device
    // or originals argument under the same id keeps the old instances.
    val reader = remember(binding.id) {
        DavDeviceCalendarSourceReader(bindings, device)
    }
    val controller = remember(binding.id) {
        DavDeviceCalendarDirectionController(bindings, device, reader, originals)
    }
    val choosing = remember(binding.id) { mutableStateOf(false) }
    val allowed = remember(binding.id) { mutableStateOf<Set<DavDeviceDirection>?>(null) }
    // The initial target is the first enum entry that differs from the current direction.
    val target = remember(binding.id) {
        mutableStateOf(DavDeviceDirection.entries.first { it != binding.direction })
    }
    val plan = remember(binding.id) { mutableStateOf<DavDeviceCalendarDirectionPlan?>(null) }
    val choiceFailure = remember(binding.id) { mutableStateOf<String?>(null) }
    val recovery = remember(binding.id) { mutableStateOf<String?>(null) }

    DavDeviceCalendarDirectionButtons(
        binding = binding,
        busy = busy,
        onChange = {
            choosing.value = true
            allowed.value = null
            plan.value = null
            onAction {
                choiceFailure.value = null
                try {
                    loadAllowedDirections(onPermission, reader, binding, choiceFailure, allowed, target)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                    // The rethrow lets onAction also see the failure after its label has been
                    // stored for the dialog.
                    throw failure
                }
            }
        },
        onResume = {
            onAction {
                choiceFailure.value = null
                try {
                    resumeDirection(onPermission, controller, binding, onProblems)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                    throw failure
                }
            }
        },
        onRetry = {
            onAction {
                choiceFailure.value = null
                try {
                    retryDavDeviceCalendarDirection(onPermission, controller, binding, onProblems)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                    throw failure
                }
            }
        },
        onAbort = { recovery.value = "abort" },
        onRollback = { recovery.value = "rollback" },
    )

    // The dialog shows only while the binding is ACTIVE. Once the binding turns SWITCHING, the
    // dialog disappears even if choosing is still true.
    if (choosing.value && binding.phase == DavDevicePhase.ACTIVE) DavDeviceCalendarDirectionDialog(
        previous = binding.direction,
        target = target.value,
        allowed = allowed.value,
        busy = busy,
        plan = plan.value,
        failure = choiceFailure.value,
        onTarget = { target.value = it; plan.value = null; choiceFailure.value = null },
        onCheck = {
            plan.value = null
            onAction {
                choiceFailure.value = null
                try {
                    reviewDavDeviceCalendarDirection(
                        bindings,
                        device,
                        reader,
                        originals,
                        binding,
                        target,
                        plan,
                    )
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                    throw failure
                }
            }
        },
        onFinish = {
            plan.value = null
            onAction {
                choiceFailure.value = null
                try {
                    finishPreviousDavDeviceCalendarDirection(controller, binding, target, plan)
                } catch (failure: CancellationException) {
                    throw failure
                } catch (failure: Exception) {
                    choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                    throw failure
                }
            }
        },
        onConfirm = {
            val reviewed = plan.value
            if (reviewed != null) {
                plan.value = null
                onAction {
                    choiceFailure.value = null
                    try {
                        requestDirection(
                            controller,
                            reviewed,
                            choosing,
                            onProblems,
                        )
                    } catch (failure: CancellationException) {
                        throw failure
                    } catch (failure: Exception) {
                        choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                        throw failure
                    }
                }
            }
        },
        onDismiss = {
            if (!busy) {
                choosing.value = false
                plan.value = null
                choiceFailure.value = null
            }
        },
    )

    // Any kind other than "abort" is treated as rollback when choosing the title, help text and
    // button label.
    recovery.value?.let { kind -> AlertDialog(
        onDismissRequest = { if (!busy) recovery.value = null },
        title = {
            Text(
                tr(
                    if (kind == "abort") "dav_device.direction_abort"
                    else "dav_device.direction_rollback",
                ),
            )
        },
        text = {
            Text(
                tr(
                    if (kind == "abort") "dav_device.direction_abort_help"
                    else "dav_device.direction_rollback_help",
                ),
            )
        },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    recovery.value = null
                    onAction {
                        choiceFailure.value = null
                        try {
                            rollbackDirection(
                                onPermission,
                                onProblems,
                                kind,
                                controller,
                                binding,
                            )
                        } catch (failure: CancellationException) {
                            throw failure
                        } catch (failure: Exception) {
                            choiceFailure.value = davDeviceDirectionFailureLabel(failure)
                            throw failure
                        }
                    }
                },
            ) { Text(tr(
                if (kind == "abort") "dav_device.direction_abort"
                else "dav_device.direction_rollback",
            )) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = { recovery.value = null }) { cancelLabel() }
        },
    ) }
}

@Composable
internal fun DavDeviceCalendarDirectionButtons(
    binding: DavDeviceBinding,
    busy: Boolean,
    onChange: () -> Unit,
    onResume: () -> Unit,
    onRetry: () -> Unit,
    onAbort: () -> Unit,
    onRollback: () -> Unit,
) {
    // ACTIVE shows only the change button. SWITCHING shows the queued change plus whatever
    // recovery buttons davDeviceDirectionActions allows.
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (binding.phase == DavDevicePhase.ACTIVE) TextButton(
            enabled = !busy,
            onClick = onChange,
        ) { changeLabel() }
        if (binding.phase == DavDevicePhase.SWITCHING) {
            // A SWITCHING binding must carry pendingDirection, or checkNotNull throws
            // IllegalStateException during composition.
            val target = checkNotNull(binding.pendingDirection)
            Text(
                tr(
                    "dav_device.direction_queued",
                    "from" to tr(davDeviceDirectionLabel(binding.direction)),
                    "to" to tr(davDeviceDirectionLabel(target)),
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            val actions = davDeviceDirectionActions(binding)
            if (actions.resume) TextButton(enabled = !busy, onClick = onResume) {
                Text(
                    tr(
                        if (actions.unknown) "dav_device.direction_observe"
                        else "dav_device.resume",
                    ),
                )
            }
            if (actions.retry) TextButton(enabled = !busy, onClick = onRetry) { retryLabel() }
            if (actions.abort) TextButton(enabled = !busy, onClick = onAbort) { abortLabel() }
            if (actions.rollback) TextButton(enabled = !busy, onClick = onRollback) { rollbackLabel() }
            // When no action applies, for example with several matching operations or a state
            // outside the listed ones, only the pending text is shown.
            if (!actions.resume && !actions.retry && !actions.abort && !actions.rollback) {
                Text(tr("dav_device.pending"))
            }
        }
    }
}

/** Finishing is offered unless one of the problems is a listed blocking constraint. */
internal fun davDeviceDirectionCanFinish(plan: DavDeviceCalendarDirectionPlan?): Boolean =
    plan != null && !plan.unchangedBaseline && plan.problems.none {
        // substringAfter returns the whole key when the prefix is missing, so only keys under
        // device.calendar.direction. can block. For example, device.calendar.direction.rights
        // yields rights and blocks Finish. A plan with unchangedBaseline set never offers Finish,
        // since it can be confirmed instead.
        it.reasonKey.substringAfter("device.calendar.direction.") in setOf(
            "rights",
            "unavailable",
            "permission_required",
            "container_changed",
            "principal_changed",
        )
    }

/**
 * Confirm needs an idle screen and an allowed target, where a null allowed counts as empty. It
 * also needs a plan with an unchanged baseline, reviewed for exactly this target and this previous
 * direction. A plan left over from another selection, or from before the direction changed,
 * therefore cannot be applied.
 */
internal fun davDeviceDirectionCanApply(
    previous: DavDeviceDirection,
    target: DavDeviceDirection,
    allowed: Set<DavDeviceDirection>?,
    busy: Boolean,
    plan: DavDeviceCalendarDirectionPlan?,
): Boolean = !busy && target in (allowed ?: emptySet()) &&
    plan != null &&
    plan.unchangedBaseline &&
    plan.requested == target &&
    plan.previous == previous

@Composable
internal fun DavDeviceCalendarDirectionDialog(
    previous: DavDeviceDirection,
    target: DavDeviceDirection,
    allowed: Set<DavDeviceDirection>?,
    busy: Boolean,
    plan: DavDeviceCalendarDirectionPlan?,
    failure: String?,
    onTarget: (DavDeviceDirection) -> Unit,
    onCheck: () -> Unit,
    onFinish: () -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back is ignored while busy, matching the disabled dismiss
    // button.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { dialogTitle() },
        text = {
            DavDeviceCalendarDirectionContent(
                previous,
                target,
                allowed,
                busy,
                plan,
                failure,
                onTarget,
                onCheck,
                onFinish,
            )
        },
        confirmButton = {
            TextButton(
                enabled = davDeviceDirectionCanApply(
                    previous,
                    target,
                    allowed,
                    busy,
                    plan,
                ),
                onClick = onConfirm,
            ) { confirmLabel() }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { dismissLabel() }
        },
    )
}

@Composable
internal fun DavDeviceCalendarDirectionContent(
    previous: DavDeviceDirection,
    target: DavDeviceDirection,
    allowed: Set<DavDeviceDirection>?,
    busy: Boolean,
    plan: DavDeviceCalendarDirectionPlan?,
    failure: String?,
    onTarget: (DavDeviceDirection) -> Unit,
    onCheck: () -> Unit,
    onFinish: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("dav_device.direction_help"))
        // The current direction is never offered. A radio button is enabled only when its
        // direction is allowed, so all are disabled while allowed is still null.
        DavDeviceDirection.entries.filterNot { it == previous }.forEach { direction ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = direction == target,
                    enabled = !busy && direction in (allowed ?: emptySet()),
                    onClick = { onTarget(direction) },
                )
                Text(tr(davDeviceDirectionLabel(direction)), modifier = Modifier.weight(1f))
            }
        }
        // all is true on an empty set, so the rights message appears both when allowed is empty
        // and when it holds only the current direction. It does not appear while loading, because
        // null is not equal to true.
        if (!busy && allowed?.all { it == previous } == true) {
            Text(
                tr("dav_device.rights"),
                color = MaterialTheme.colorScheme.error,
            )
        }
        TextButton(
            enabled = !busy && target in (allowed ?: emptySet()),
            onClick = onCheck,
        ) { checkLabel() }
        when {
            // No plan shows nothing. An unchanged baseline shows the ready text, and any other
            // plan lists its problems with an optional Finish.
            plan?.unchangedBaseline == true -> Text(tr("dav_device.direction_ready"))
            plan != null -> {
                // Problems are mapped to labels before distinct, so several reasons with the same
                // label are shown once.
                plan.problems.map {
                    davDeviceCalendarProblemLabel(it.reasonKey)
                }.distinct().forEach { label ->
                    Text(
                        tr(label),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (davDeviceDirectionCanFinish(plan)) {
                    Text(
                        tr("dav_device.direction_finish_help"),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(
                        enabled = !busy,
                        onClick = onFinish,
                    ) { finishLabel() }
                }
            }
        }
        // The failure key comes from davDeviceDirectionFailureLabel and is cleared at the start of
        // every action.
        failure?.let { key ->
            Text(tr(key), color = MaterialTheme.colorScheme.error)
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

/**
 * Problem labels are reported when there are any. With no problems, a complete result reports an
 * empty list and an incomplete one reports only the pending key. For example, zero problems and
 * complete false gives a list containing only dav_device.pending.
 */
internal fun showResult(
    onProblems: (List<String>) -> Unit,
    value: DavDeviceCalendarSyncResult,
) {
    val labels = value.problems.map { davDeviceCalendarProblemLabel(it.reasonKey) }
    onProblems(labels.ifEmpty { if (value.complete) emptyList() else listOf("dav_device.pending") })
}

// The button and dialog labels of the direction settings.
@Composable private fun changeLabel() = Text(tr("contacts.device_direction_change"))
@Composable private fun retryLabel() = Text(tr("common.retry"))
@Composable private fun abortLabel() = Text(tr("dav_device.direction_abort"))
@Composable private fun rollbackLabel() = Text(tr("dav_device.direction_rollback"))
@Composable private fun dialogTitle() = Text(tr("dav_device.direction"))
@Composable private fun checkLabel() = Text(tr("status.checking"))
@Composable private fun finishLabel() = Text(tr("dav_device.resume"))
@Composable private fun confirmLabel() = Text(tr("action.confirm"))
@Composable private fun dismissLabel() = Text(tr("dav_device.cancel"))
@Composable private fun cancelLabel() = Text(tr("dav_device.cancel"))
