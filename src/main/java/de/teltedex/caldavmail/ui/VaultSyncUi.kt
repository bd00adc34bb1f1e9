/*
 * Runs vault synchronization in the background of the UI, lets the user settle sync conflicts, and
 * lets a preference be kept on this device only. AutomaticVaultSync merges periodic ticks,
 * explicit sync requests and session changes into one conflated stream and hands it to a
 * collector. The collector shares the composable's remembered state holders for conflict,
 * dismissal, notice and user id. A choice made in the conflict dialog goes into the shared
 * decisions map through chooseConflict, which then emits a new sync request so the choice can be
 * applied. VaultLocalPreference reads and toggles whether one preference is device-only.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot
import de.teltedex.caldavmail.domain.VaultConflictChoice
import de.teltedex.caldavmail.domain.VaultConflictResolution
import de.teltedex.caldavmail.domain.VaultPreference
import de.teltedex.caldavmail.domain.VaultSyncConflict
import de.teltedex.caldavmail.domain.contactTimeZone
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.vaultPreferenceRevision
import de.teltedex.caldavmail.domain.vaultSyncRequests

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

@Composable
fun AutomaticVaultSync(active: Boolean, controller: MorgaCloudController, diagnostics: DiagnosticService, onApplied: (MorgaVaultSnapshot) -> Unit) {
    // Wrapped so the long-lived collector effect, keyed only on active and controller, calls the
    // newest onApplied without restarting.
    val latestOnApplied = rememberUpdatedState(onApplied)
    // The raw state holders are passed to the collector, while the delegated vars below let this
    // composable read and write the same values.
    val noticeState = remember { mutableIntStateOf(0) }
    var notice by noticeState
    val showNoticeState = remember { mutableStateOf(false) }
    var showNotice by showNoticeState
    val conflictState = remember { mutableStateOf<VaultSyncConflict?>(null) }
    var conflict by conflictState
    val dismissedState = remember { mutableStateOf<Pair<String, Long>?>(null) }
    var dismissed by dismissedState
    // A plain map, not snapshot state, so writes cause no recomposition; a later choice for the
    // same conflict key overwrites the earlier one.
    val decisions = remember { mutableMapOf<String, VaultConflictResolution>() }
    val userIdState = remember { mutableStateOf<String?>(null) }
    val focused = LocalWindowInfo.current.isWindowFocused
    // Emits one sync request whenever the window gains focus while active, or becomes active while
    // focused; tryEmit does not suspend.
    LaunchedEffect(active, focused) { if (active && focused) vaultSyncRequests.tryEmit(Unit) }
    LaunchedEffect(active, controller) {
        if (!active) return@LaunchedEffect
        // drop(1) skips the session value delivered on subscription, so only later session changes
        // trigger a sync. conflate collapses triggers that arrive while a sync is running into a
        // single follow-up run. A change of controller cancels this collection and starts a new
        // one.
        merge(vaultSyncPeriodic(), vaultSyncRequests, VaultSyncMappedFlow(morgaCloudSessionChanges.drop(1))).conflate().collect(
            AutomaticVaultSyncCollector(
                controller, decisions, diagnostics, userIdState, dismissedState, conflictState,
                latestOnApplied, showNoticeState, noticeState,
            ),
        )
    }
    // Keyed on the notice counter, so each new notice restarts the 4.5 second timer and extends a
    // visible notice.
    LaunchedEffect(notice) { if (showNotice) { delay(4500); showNotice = false } }
    if (active && showNotice) Popup(alignment = Alignment.BottomCenter) { }
    // Dismissing stores the conflict's key and revision in dismissedState, which the collector
    // also holds, and closes the dialog without recording a decision.
    if (active) conflict?.let { current -> AlertDialog(onDismissRequest = { dismissed = current.key to current.revision; conflict = null }, title = { Text(tr("cloud.vault_conflict_title")) }, text = {
        if (current.deviceTimeZone != null && current.vaultTimeZone != null) {
            val language = LocalMorgaI18n.current.language.code
            val now = currentMorgaEpochMillis()
            Text(tr("settings.user_time_zone_conflict", "local" to contactLabel(language, now, current.deviceTimeZone), "remote" to contactLabel(language, now, current.vaultTimeZone)))
        } else Text(if (current.label == null) tr("cloud.vault_conflict_legacy") else tr("cloud.vault_conflict_item", "name" to if (current.key.startsWith("preference:")) tr(current.label!!) else current.label!!))
    }, confirmButton = { TextButton(onClick = { chooseConflict(decisions, current, { conflict = it }, VaultConflictChoice.DEVICE) }) { Text(tr("cloud.vault_conflict_device")) } }, dismissButton = { TextButton(onClick = { chooseConflict(decisions, current, { conflict = it }, VaultConflictChoice.VAULT) }) { Text(tr("cloud.vault_conflict_vault")) } }) }
}

/**
 * Formats as "label · id" when contactTimeZone finds the zone, and falls back to the bare id when
 * it returns null.
 */
private fun contactLabel(language: String, now: Long, id: String): String {
    val choice = contactTimeZone(id, language, now)
    return choice?.let { "${it.label} · ${it.id}" } ?: id
}

@Composable
fun VaultLocalPreference(key: VaultPreference, label: String? = null) {
    val controller = remember { defaultMorgaCloudController() }
    val revision = vaultPreferenceRevision.collectAsState().value
    val session = morgaCloudSessionChanges.collectAsState().value
    var local by remember(key) { mutableStateOf<Boolean?>(null) }
    val saveFailedState = remember(key) { mutableStateOf(false) }
    var saveFailed by saveFailedState
    val scope = rememberCoroutineScope()
    // Reloads whenever the preference revision, the cloud session or the key changes.
    LaunchedEffect(revision, session, key) { local = controller.localVaultPreferences()?.contains(key) }
    val value = local ?: return
    val description = tr("cloud.vault_device_only")
    Column(Modifier.fillMaxWidth(), Arrangement.Top, Alignment.Start) {
        label?.let { Text(it) }
        if (saveFailed) Text(tr("cloud.vault_device_only_failed"), color = MaterialTheme.colorScheme.error)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(description, style = MaterialTheme.typography.labelSmall)
            Switch(checked = value, onCheckedChange = { next ->
                scope.launch {
                    // stored starts at the displayed value, and local takes whatever it holds
                    // after the helper returns, so the switch keeps the old value unless the
                    // helper writes a new one.
                    val stored = mutableStateOf(value)
                    setVaultLocalPreference(controller, key, next, stored, saveFailedState)
                    local = stored.value
                }
            }, modifier = Modifier.semantics { contentDescription = description })
        }
    }
}

/**
 * The resolution carries the conflict's revision. Clearing the dialog and then emitting a request
 * lets the collector run a sync that uses the stored decision.
 */
private fun chooseConflict(decisions: MutableMap<String, VaultConflictResolution>, current: VaultSyncConflict, setConflict: (VaultSyncConflict?) -> Unit, choice: VaultConflictChoice) {
    decisions[current.key] = VaultConflictResolution(current.key, current.revision, choice)
    setConflict(null)
    vaultSyncRequests.tryEmit(Unit)
}
