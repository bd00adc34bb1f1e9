/*
 * Shows a remove action for a device calendar and runs removal in two steps. The button checks or
 * requests calendar permission and asks the gateway to review the calendar; a returned target
 * opens a confirmation dialog whose confirm removes the calendar and notifies the caller. Both
 * steps share one busy flag and one failure key, so only one gateway action runs at a time. An
 * error from either step shows under the button, and also in the dialog while it is open.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarRemovalException
import de.teltedex.caldavmail.domain.DeviceCalendarRemovalFailure
import de.teltedex.caldavmail.domain.DeviceCalendarRemovalTarget
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.deviceCalendarAddress
import de.teltedex.caldavmail.domain.isMorgaDavCalendarType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun DeviceCalendarRemovalControls(
    calendar: CalendarCollection,
    onRemoved: () -> Unit
) {
    // Nothing is rendered when the calendar has no device address or when isMorgaDavCalendarType
    // accepts its source type; a null source type is checked as an empty string.
    if (deviceCalendarAddress(calendar.url) == null ||
        isMorgaDavCalendarType(calendar.sourceType.orEmpty())
    ) return

    val gateway = remember { defaultDeviceCalendarGateway() }
    val scope = rememberCoroutineScope()
    // Keying this state on calendar.url resets target, busy and failure when another calendar is
    // shown, so an open dialog is not carried over.
    var target by remember(calendar.url) {
        mutableStateOf<DeviceCalendarRemovalTarget?>(null)
    }
    var busy by remember(calendar.url) { mutableStateOf(false) }
    var failure by remember(calendar.url) { mutableStateOf<String?>(null) }
    // The launched coroutine reads this holder, so it calls the newest onRemoved even if the
    // caller recomposed during removal.
    val currentOnRemoved by rememberUpdatedState(onRemoved)

    // Runs one gateway action at a time; a failure is shown as a translated label.
    fun run(action: suspend () -> Unit) {
        // Setting busy before launching means a second tap in the same frame already sees the
        // guard and is ignored.
        if (busy) return
        busy = true
        failure = null
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation, for example when the control leaves composition and its scope is
                // cancelled, is rethrown instead of being shown as a failure.
                throw cancelled
            } catch (error: Exception) {
                failure = deviceCalendarRemovalFailureLabel(error)
            } finally {
                // The flag is cleared after success, failure and cancellation alike, which
                // re-enables the button and dialog.
                busy = false
            }
        }
    }

    Column(Modifier.fillMaxWidth()) {
        TextButton(
            onClick = {
                run {
                    // Permission is requested only when not already held; a refused request
                    // becomes a PERMISSION failure, shown as "dav_device.permission".
                    if (!gateway.hasPermission() && !gateway.requestPermission()) {
                        throw DeviceCalendarRemovalException(
                            DeviceCalendarRemovalFailure.PERMISSION
                        )
                    }
                    // A non-null target opens the confirmation dialog below.
                    target = gateway.reviewRemoval(calendar)
                }
            },
            enabled = !busy
        ) {
            Text(tr("device_calendar.remove_action"))
        }
        if (busy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        failure?.let {
            Text(
                tr(it),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    target?.let { selected ->
        DeviceCalendarRemovalConfirmation(
            target = selected,
            busy = busy,
            onDismiss = { if (!busy) target = null },
            onConfirm = {
                run {
                    // The target is cleared and onRemoved called only after removal returns; if it
                    // throws, the dialog stays open and shows the failure.
                    gateway.removeCalendar(selected)
                    target = null
                    currentOnRemoved()
                }
            },
            failure = failure
        )
    }
}

@Composable
internal fun DeviceCalendarRemovalConfirmation(
    target: DeviceCalendarRemovalTarget,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    failure: String? = null
) {
    // While busy, outside taps are ignored and both buttons are disabled, so the dialog cannot
    // close mid-removal.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !busy) {
                Text(tr("action.delete"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy) {
                Text(tr("action.cancel"))
            }
        },
        title = {
            Text(tr("device_calendar.remove_title"))
        },
        text = {
            Column {
                Text(
                    tr(
                        "device_calendar.remove_confirm",
                        "name" to target.calendar.displayName,
                        "account" to target.accountName.ifBlank {
                            tr("dav_device.account_unavailable")
                        }
                    )
                )
                // Calendars managed by an account get an extra translated notice.
                if (target.managedByAccount) {
                    Text(tr("device_calendar.remove_external"))
                }
                failure?.let {
                    Text(tr(it), color = MaterialTheme.colorScheme.error)
                }
            }
        }
    )
}

/**
 * Maps an error to a translation key: only a DeviceCalendarRemovalException with a listed reason
 * gets its own key. Any other exception, such as an IOException, falls to
 * "device_calendar.remove_unconfirmed".
 */
internal fun deviceCalendarRemovalFailureLabel(error: Exception): String =
    when ((error as? DeviceCalendarRemovalException)?.reason) {
        DeviceCalendarRemovalFailure.UNSUPPORTED ->
            "device_calendar.remove_unsupported"
        DeviceCalendarRemovalFailure.PERMISSION -> "dav_device.permission"
        DeviceCalendarRemovalFailure.CHANGED -> "device_calendar.remove_changed"
        DeviceCalendarRemovalFailure.REJECTED -> "device_calendar.remove_rejected"
        else -> "device_calendar.remove_unconfirmed"
    }
