package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceDirection
import de.teltedex.caldavmail.domain.DavDevicePhase
import de.teltedex.caldavmail.domain.davCalendarUnfinishedContainerCreation

@Composable
fun DavDeviceCalendarControls(
    binding: DavDeviceBinding?,
    direction: DavDeviceDirection,
    ready: Boolean,
    busy: Boolean,
    problems: List<String>,
    onDirection: (DavDeviceDirection) -> Unit,
    onToggle: (Boolean) -> Unit,
    onSync: () -> Unit,
    onResume: () -> Unit,
    directionActions: @Composable () -> Unit = {}
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(tr("dav_device.enable"), modifier = Modifier.weight(1f))
            // A detached binding shows as off and the switch is disabled, so it cannot be toggled
            // from here; it is also locked while not ready or busy.
            Switch(
                checked = binding != null && binding.phase != DavDevicePhase.DETACHED,
                onCheckedChange = onToggle,
                enabled = ready && !busy && binding?.phase != DavDevicePhase.DETACHED
            )
        }
        // Direction can only be chosen before a binding exists; afterwards the binding's own
        // direction is shown read-only and the direction parameter is ignored.
        if (binding == null) {
            Text(tr("dav_device.direction"), style = MaterialTheme.typography.labelLarge)
            DavDeviceDirection.entries.forEach { value ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = direction == value, onClick = { onDirection(value) }, enabled = ready && !busy)
                    Text(tr(davDeviceDirectionLabel(value)), style = MaterialTheme.typography.bodySmall)
                }
            }
        } else {
            Text(tr(davDeviceDirectionLabel(binding.direction)), style = MaterialTheme.typography.bodySmall)
            // SWITCHING offers no action, and any phase other than DETACHED, ACTIVE or SWITCHING
            // offers resume.
            if (binding.phase == DavDevicePhase.DETACHED) {
                Text(tr("dav_device.detached"), style = MaterialTheme.typography.bodySmall)
            } else if (binding.phase == DavDevicePhase.ACTIVE) {
                TextButton(onClick = onSync, enabled = !busy) { Text(tr("dav_device.sync")) }
            } else if (binding.phase != DavDevicePhase.SWITCHING) {
                TextButton(onClick = onResume, enabled = !busy) { Text(tr("dav_device.resume")) }
            }
            // This warning shows in every phase, even alongside the detached notice.
            if (davCalendarUnfinishedContainerCreation(binding)) {
                Text(tr("dav_device.reconnect_partial_creation"), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            directionActions()
        }
        // Because && binds tighter than ||, the bar shows whenever busy, or while not ready and no
        // problem has been reported yet.
        if (!ready && problems.isEmpty() || busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Duplicate problem keys are shown once.
        problems.distinct().forEach { Text(tr(it), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
}
