package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.UserTimeZoneSetting
import de.teltedex.caldavmail.domain.contactTimeZone
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.detectedUserTimeZoneId
import de.teltedex.caldavmail.domain.isConfirmed
import de.teltedex.caldavmail.domain.userTimeZoneChanges

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun UserTimeZoneSummary(setting: UserTimeZoneSetting) {
    val language = LocalMorgaI18n.current.language.code
    // The label is resolved again when the setting or the UI language changes. The offset uses the
    // time of that resolution.
    val selected = remember(setting, language) {
        contactTimeZone(setting.id, language, currentMorgaEpochMillis())
    }
    Text(
        when {
            // The order matters. An unreadable value is reported before its confirmation state,
            // and the zone is resolved only for a confirmed setting.
            setting.unreadable -> tr("settings.user_time_zone_unreadable")
            !setting.isConfirmed -> tr("settings.user_time_zone_unconfirmed")
            selected == null -> tr("settings.user_time_zone_unavailable", "id" to setting.id)
            else -> selected.label + " · " + selected.id + " · " + selected.offset
        },
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
internal fun UserTimeZoneSettings() {
    val store = remember { defaultPreferencesStore() }
    val revision by userTimeZoneChanges.collectAsState()
    var setting by remember { mutableStateOf<UserTimeZoneSetting?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var choosing by remember { mutableStateOf(false) }

    // Reloads whenever the stored user time zone changes.
    LaunchedEffect(revision) {
        try {
            setting = store.load().userTimeZone
            error = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = safeUiError(e)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(tr("settings.user_time_zone"), style = MaterialTheme.typography.titleMedium)
        Text(tr("settings.user_time_zone_help"), style = MaterialTheme.typography.bodySmall)
        // The progress bar shows only while loading without an error. Unit is there so the elvis
        // expression has a value when an error is shown instead.
        setting?.let { UserTimeZoneSummary(it) }
            ?: if (error == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else Unit
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Disabled while loading (setting is null) and when the stored value is unreadable, so the
        // dialog never saves over it.
        OutlinedButton(onClick = { choosing = true }, enabled = setting?.unreadable == false) {
            Text(
                if (setting?.isConfirmed == true) tr("settings.user_time_zone_change")
                else tr("settings.user_time_zone_setup")
            )
        }
    }

    // The dialog also needs a loaded setting, so choosing has no effect until one is available.
    if (choosing) {
        setting?.let { UserTimeZoneDialog(it, onDismiss = { choosing = false }) }
    }
}

@Composable
internal fun UserTimeZoneOnboarding(setting: UserTimeZoneSetting, ready: Boolean) {
    var dismissed by remember { mutableStateOf(false) }
    // A fixed language is enough here, because only whether the zone resolves matters, not its
    // label.
    val available = remember(setting) {
        contactTimeZone(setting.id, "en", currentMorgaEpochMillis()) != null
    }
    // The dialog is shown only once the caller reports ready. It shows while the zone is
    // unconfirmed, or confirmed but not resolvable, and stays closed for this composition after it
    // is dismissed.
    if (ready && !dismissed && !setting.unreadable && (!setting.isConfirmed || !available)) {
        UserTimeZoneDialog(setting, onDismiss = { dismissed = true })
    }
}

@Composable
internal fun UserTimeZoneSelectionContent(
    setting: UserTimeZoneSetting,
    selectedId: String,
    zones: List<ContactTimeZoneChoice>?,
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    onSelect: (String) -> Unit,
) {
    val language = LocalMorgaI18n.current.language.code
    val proposal = remember { detectedUserTimeZoneId() }
    val selected = remember(selectedId, language) {
        contactTimeZone(selectedId, language, currentMorgaEpochMillis())
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("settings.user_time_zone_help"))
        // The device proposal hint is shown only during first setup. A null proposal means no
        // device zone was detected.
        if (!setting.isConfirmed) {
            Text(
                if (proposal == null) tr("settings.user_time_zone_no_device")
                else tr("settings.user_time_zone_device_proposal"),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // A blank selection shows nothing, not the message for an unavailable zone.
        if (selectedId.isNotBlank()) {
            Text(
                selected?.let { it.label + " · " + it.id + " · " + it.offset }
                    ?: tr("settings.user_time_zone_unavailable", "id" to selectedId),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        proposal?.let {
            TextButton(onClick = { onSelect(it) }, enabled = enabled) {
                Text(tr("settings.user_time_zone_use_device", "id" to it))
            }
        }
        ContactTimeZoneChoices(
            zones = zones,
            query = query,
            onQuery = onQuery,
            enabled = enabled,
            hintKey = "settings.user_time_zone_picker_help",
            onSelect = { onSelect(it.id) },
        )
    }
}

@Composable
internal fun UserTimeZoneDialogContent(
    setting: UserTimeZoneSetting,
    selectedId: String,
    zones: List<ContactTimeZoneChoice>?,
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    error: String?,
    onSelect: (String) -> Unit,
) {
    // The height is capped and the content scrolls, so a long zone list fits inside the dialog.
    Column(
        Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        UserTimeZoneSelectionContent(
            setting,
            selectedId,
            zones,
            query,
            onQuery,
            enabled,
            onSelect,
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // A disabled dialog means a save is running, so progress is shown below any error.
        if (!enabled) LinearProgressIndicator(Modifier.fillMaxWidth())
    }
}

@Composable
private fun UserTimeZoneDialog(setting: UserTimeZoneSetting, onDismiss: () -> Unit) {
    val language = LocalMorgaI18n.current.language.code
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val store = remember { defaultPreferencesStore() }
    // One timestamp is taken when the dialog opens, so the zone list and the selected zone show
    // offsets for the same instant.
    val now = remember { currentMorgaEpochMillis() }
    // Keyed on the setting, so a new setting resets the choice. A confirmed zone is preselected.
    // Otherwise the device zone is proposed, and blank means nothing is chosen, which keeps Save
    // disabled.
    val selectedIdState = remember(setting) {
        mutableStateOf(if (setting.isConfirmed) setting.id else detectedUserTimeZoneId() ?: "")
    }
    var selectedId by selectedIdState
    var query by remember { mutableStateOf("") }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // The list stays null while loading. It is built off the main thread and rebuilt when the
    // language changes.
    val zones by produceState<List<ContactTimeZoneChoice>?>(null, language) {
        value = withContext(Dispatchers.Default) { loadTimeZoneChoices(language, now) }
    }
    val selected = remember(selectedId, language) {
        contactTimeZone(selectedId, language, now)
    }
    // Dismissing is ignored while a save is running, so the save cannot outlive the dialog that
    // shows its result.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy && selected != null && !setting.unreadable,
                onClick = {
                    busy = true
                    error = ""
                    // Saved only while the stored setting is still the one the dialog opened with;
                    // a change saved elsewhere meanwhile is reported instead of overwritten.
                    scope.launch {
                        confirmUserTimeZoneSelection(store, setting, onDismiss, i18n, selectedIdState, errorState, busyState)
                    }
                },
            ) { Text(tr("calendar.save")) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) { Text(tr("general.cancel")) }
        },
        title = { Text(tr("settings.user_time_zone")) },
        text = {
            UserTimeZoneDialogContent(
                setting = setting,
                selectedId = selectedId,
                zones = zones,
                query = query,
                onQuery = { query = it },
                enabled = !busy,
                error = error.ifEmpty { null },
                onSelect = { selectedId = it },
            )
        },
    )
}
