/*
 * Lets the user choose which mail accounts may add note reminders, and gives other screens the
 * stored choice. A private composable loads the preference from the default preferences store into
 * a state holding either a value or a failed flag. It reloads each time the
 * notesAccountAvailabilityChanges flow emits a new revision. The settings section shows checkboxes
 * from that state. Each toggle reads the store again, changes one account and saves the result.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.NotesAccountAvailability
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.loadNotesAccountAvailability
import de.teltedex.caldavmail.domain.notesAccountAvailabilityChanges
import de.teltedex.caldavmail.domain.saveNotesAccountAvailability

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

/**
 * Returns a state that is either loaded, failed, or still empty before the first load finishes;
 * callers tell these apart by checking value and failed.
 */
@Composable
private fun rememberNotesAccountAvailabilityState(): NotesAccountAvailabilityState {
    val store = remember { defaultPreferencesStore() }
    // The revision is a key of the LaunchedEffect below, so each new emission cancels any running
    // load and starts a new one.
    val revision by notesAccountAvailabilityChanges.collectAsState()
    val availability = remember { mutableStateOf(NotesAccountAvailabilityState()) }
    // The load runs inside the effect's coroutine, so leaving the composition cancels it.
    LaunchedEffect(store, revision) {
        try {
            val loaded = store.loadNotesAccountAvailability()
            availability.value = NotesAccountAvailabilityState(value = loaded)
        } catch (e: CancellationException) {
            // Rethrown so cancellation by a newer revision or by leaving the composition ends the
            // coroutine instead of being shown as a load failure.
            throw e
        } catch (_: Exception) {
            // The failed state is built from defaults, so a value loaded earlier is dropped rather
            // than kept alongside the error.
            availability.value = NotesAccountAvailabilityState(
                failed = true,
            )
        }
    }
    return availability.value
}

/**
 * Loads the note-account availability preference; null until it has been loaded.
 */
@Composable
fun rememberNotesAccountAvailability(): NotesAccountAvailability? =
    rememberNotesAccountAvailabilityState().value

/**
 * Filters the note reminder accounts by the stored availability; empty while no availability is known.
 */
@Composable
fun rememberAvailableNoteAccounts(
    accounts: List<AccountDraft>,
    availability: NotesAccountAvailability?,
): Map<String, String> = remember(accounts, availability) {
    // A null availability makes the safe call null, and orEmpty turns that into an empty map, so
    // callers get no accounts until loading succeeds.
    availability?.filterAccounts(noteReminderAccounts(accounts)).orEmpty()
}

/**
 * Settings section that assigns which configured mail accounts may add note reminders.
 */
@Composable
fun NotesAccountSettings(accounts: List<AccountDraft>) {
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    val availabilityState = rememberNotesAccountAvailabilityState()
    val availability = availabilityState.value
    // A map from account key to display label, rebuilt only when the accounts list changes.
    val mailAccounts = remember(accounts) { noteReminderAccounts(accounts) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }

    SettingsDisclosure("settings.notes_account_assignment") {
        Column(Modifier.fillMaxWidth()) {
            Text(tr("settings.notes_account_help"), style = MaterialTheme.typography.bodySmall)
            // A save error and a load error show the same message.
            if (error || availabilityState.failed) {
                Text(
                    tr("settings.notes_account_error"),
                    color = MaterialTheme.colorScheme.error,
                )
            }
            // The loading text appears only while nothing is loaded and the load has not failed,
            // so a failure shows the error alone.
            if (availability == null && !availabilityState.failed) {
                Text(tr("common.loading"), style = MaterialTheme.typography.bodySmall)
            }
            if (mailAccounts.isEmpty()) {
                Text(tr("menu.no_accounts"), style = MaterialTheme.typography.bodySmall)
            }
            // Checkboxes appear only after a successful load, and each one reads its checked state
            // from the loaded snapshot. A tick therefore changes only after the effect above
            // reloads.
            availability?.let { saved ->
                mailAccounts.forEach { (accountKey, label) ->
                    NotesAccountCheckbox(
                        label = label,
                        checked = saved.isAvailable(accountKey),
                        enabled = !saving,
                        onChange = { enabled ->
                            saving = true
                            error = false
                            scope.launch {
                                try {
                                    // The save is built from a fresh read of the store, not from
                                    // the snapshot, so changes stored for other accounts since
                                    // that snapshot are not overwritten.
                                    val current = store.loadNotesAccountAvailability()
                                    store.saveNotesAccountAvailability(
                                        current.withAvailable(accountKey, enabled),
                                    )
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    error = true
                                } finally {
                                    // Runs on success, on failure and on cancellation, so the
                                    // checkboxes are enabled again in every case.
                                    saving = false
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun NotesAccountCheckbox(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // The whole row is the toggle target and carries the checkbox role, so tapping the label also
    // toggles.
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = onChange,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null onCheckedChange leaves the inner Checkbox showing state only, so each tap is
        // handled once, by the row.
        Checkbox(checked = checked, onCheckedChange = null, enabled = enabled)
        Text(label)
    }
}
