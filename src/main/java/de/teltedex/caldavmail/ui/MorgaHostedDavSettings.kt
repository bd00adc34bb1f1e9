/*
 * Renders the hosted DAV part of the settings. It loads the saved cloud session again each time
 * `morgaCloudSessionChanges` emits a new revision. A plan without Plus sees only the gate;
 * otherwise it lists the collections the plan can share, an unlock field, the app passwords and a
 * create form. The unlock flag, snapshot, created credential and pending revoke are remembered per
 * user id, so another user starts with them empty. Each action goes to `runHostedDavWork` with the
 * shared `busy` and `error` states, and the buttons stay disabled while `busy` is true.
 * `synchronize` runs once per user and plan and again on refresh: it reloads, and only after an
 * unlock does it sync and reload again.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaDavCreatedCredential
import de.teltedex.caldavmail.domain.MorgaDavCredential
import de.teltedex.caldavmail.domain.MorgaDavScope
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.MorgaOwnedCollection
import de.teltedex.caldavmail.domain.accountAccessIncludesPlus
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.isHostedDavAvailable
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import kotlinx.coroutines.launch

/**
 * The cloud's own DAV access (CalDAV/CardDAV for other programs) in the MORGA settings tab: the
 * plan gate, the collections the plan opens with their DAV state, and the app passwords (create,
 * show once, revoke) over the reload, creation and revoke actions.
 */
@Composable
internal fun MorgaHostedDavSettings() {
    // Remembered so every recomposition talks to the same controller instance.
    val controller = remember { defaultMorgaCloudController() }
    val revision by morgaCloudSessionChanges.collectAsState()
    // The producer restarts whenever `revision` changes, so a sign-in or sign-out elsewhere
    // replaces the session; until the first load finishes the value is null.
    val session by produceState<MorgaCloudSession?>(null, revision) { value = controller.loadSavedSession() }
    // With no session yet, or none saved, the section composes nothing at all.
    val current = session ?: return
    val scope = rememberCoroutineScope()
    // The states keyed on `current.userId` are dropped when the user changes; the ones below
    // without a key survive a user switch.
    val davUnlocked = remember(current.userId) { mutableStateOf(false) }
    val snapshot = remember(current.userId) { mutableStateOf<MorgaHostedDavSettingsSnapshot?>(null) }
    val created = remember(current.userId) { mutableStateOf<MorgaDavCreatedCredential?>(null) }
    val revoke = remember(current.userId) { mutableStateOf<MorgaDavCredential?>(null) }
    val creating = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val label = remember { mutableStateOf("") }
    val selection = remember { mutableStateOf<MorgaOwnedCollection?>(null) }
    val selectionName = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("hosted_dav.settings_title"), style = MaterialTheme.typography.titleMedium)
        // Hosted DAV is a Plus feature ("plus" and "abo"); other plans see the gate only.
        if (!accountAccessIncludesPlus(current.accountPlan)) {
            Text(tr("hosted_dav.plan_required"))
            return@Column
        }
        // Built again on each composition around the same remembered states, so every call writes
        // into the state the UI reads.
        val reload = HostedDavReloadAction(controller, current.userId, davUnlocked, snapshot)
        // The local calendars and address books go to the cloud first, which registers them in the
        // owned inventory; then the collections shared over DAV are synchronized and the list reloads.
        val synchronize: suspend () -> Unit = {
            reload()
            if (davUnlocked.value) {
                // `LoadedHostedDavSnapshot` reads through `checkNotNull`, so these two calls rely
                // on `reload()` having put a snapshot into `snapshot`.
                syncAllHostedDavData(current.userId, controller, davUnlocked, LoadedHostedDavSnapshot(snapshot))
                syncSelectedAndReload(controller, current.userId, davUnlocked, LoadedHostedDavSnapshot(snapshot))
            }
        }
        // The gate above returns first, so this effect only starts for a Plus plan; a change of
        // user or plan restarts it.
        LaunchedEffect(current.userId, current.accountPlan) { runHostedDavWork(scope, busy, error, synchronize) }
        snapshot.value?.let { settings ->
            // Every collection the plan could share is listed, shared over DAV or not, so its switch can turn it on.
            val collections = settings.inventory.collections.filter {
                // Asking with `davEnabled = true` tests whether the collection could be shared
                // under this plan, so an unshared collection still gets its switch.
                !it.deleted && it.copy(davEnabled = true).isHostedDavAvailable(current.accountPlan)
            }
            collections.forEach { collection ->
                val name = settings.names[collection.id] ?: collection.displayName ?: collection.id
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("$name – ${tr(if (collection.davEnabled) "hosted_dav.shared" else "hosted_dav.not_shared")}", Modifier.weight(1f))
                    // Shares the collection over DAV or stops it; a collection just shared is synchronized.
                    Switch(
                        checked = collection.davEnabled,
                        onCheckedChange = {
                            selection.value = collection
                            selectionName.value = name
                            runHostedDavWork(scope, busy, error) {
                                // `selection` and `selectionName` are set before the work starts,
                                // so the action can read which collection was switched.
                                runHostedDavSelection(controller, collection, selectionName, selection, current.userId, davUnlocked, snapshot)
                            }
                        },
                        enabled = !busy.value,
                    )
                }
            }
            // Without the vault on this device a collection's DAV key opens with the vault password.
            if (!davUnlocked.value && collections.isNotEmpty()) {
                // Remembered inside this block, so the typed password is forgotten as soon as the
                // field leaves composition after an unlock.
                val password = remember { mutableStateOf("") }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        label = { Text(tr("cloud.unlock_vault")) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            runHostedDavWork(scope, busy, error) {
                                // The enclosing check makes `collections` non-empty, so `first()`
                                // cannot throw; a shared collection is preferred, otherwise the
                                // first listed one is used.
                                runHostedDavUnlock(controller, collections.firstOrNull { it.davEnabled } ?: collections.first(),
                                    password.value, current.userId, davUnlocked, snapshot)
                                // Cleared only after `runHostedDavUnlock` returns; if it throws,
                                // this line is skipped and the typed password stays.
                                password.value = ""
                            }
                        },
                        enabled = !busy.value && password.value.isNotEmpty(),
                    ) { Text(tr("cloud.unlock_vault")) }
                }
            }
            settings.access.credentials.forEach { credential ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Scopes are joined with the default ", " separator, each shown by display
                    // name or, failing that, by collection id.
                    val scopes = credential.scopes.joinToString { it.displayName ?: it.collectionId }
                    Text(
                        if (credential.revoked) "${credential.label} ($scopes) – ${tr("hosted_dav.revoked")}"
                        else "${credential.label} ($scopes)",
                        Modifier.weight(1f),
                    )
                    // A revoked credential stays listed with its mark, but it gets no revoke
                    // button.
                    if (!credential.revoked) {
                        TextButton(
                            onClick = {
                                revoke.value = credential
                                runHostedDavWork(scope, busy, error) {
                                    revokeHostedDavCredential(controller, credential, revoke, current.userId, davUnlocked, snapshot)
                                }
                            },
                            enabled = !busy.value,
                        ) { Text(tr("hosted_dav.revoke")) }
                    }
                }
            }
            // A new app password gets every collection shared over DAV, writable.
            val scopes = collections.filter { it.davEnabled }.map { MorgaDavScope(it.id, true) }
            // The label is typed here; the create button below trims it before use.
            OutlinedTextField(
                value = label.value,
                onValueChange = { label.value = it },
                label = { Text(tr("hosted_dav.credential_label")) },
                singleLine = true,
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            )
            // Stays disabled until the label has non-blank text and at least one collection is
            // shared, since otherwise `scopes` would be empty.
            OutlinedButton(
                onClick = {
                    creating.value = true
                    runHostedDavWork(scope, busy, error) {
                        // `creating` is set to true before the call, and the label field is
                        // emptied only when the call returns without an exception.
                        createHostedDavCredential(
                            controller, label.value.trim(), scopes, created, creating, current.userId, davUnlocked, snapshot,
                        )
                        label.value = ""
                    }
                },
                enabled = !busy.value && label.value.isNotBlank() && scopes.isNotEmpty(),
            ) { Text(tr("hosted_dav.create_credential")) }
        }
        created.value?.let {
            // The new username and password are put into the translated text; they stay visible
            // until the close button clears them.
            Text(tr("hosted_dav.created", "username" to it.username, "password" to it.password))
            // Closing the shown password reloads the settings (the password is shown only once).
            TextButton(onClick = {
                val close = HostedDavCreateAction(created, snapshot, controller, current.userId, davUnlocked, scope, busy, error)
                scope.launch { close(this) }
            }) { Text(tr("hosted_dav.close")) }
        }
        // Refresh runs the same `synchronize` as the launch effect: it reloads, and it syncs only
        // once DAV is unlocked.
        TextButton(onClick = { runHostedDavWork(scope, busy, error, synchronize) }, enabled = !busy.value) {
            Text(tr("hosted_dav.refresh"))
        }
        // Shows the last failure that `runHostedDavWork` recorded in `error`.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}

/** The section's snapshot state as the non-empty state the sync actions write their reload into. */
private class LoadedHostedDavSnapshot(
    private val target: MutableState<MorgaHostedDavSettingsSnapshot?>,
) : MutableState<MorgaHostedDavSettingsSnapshot> {
    /**
     * Reading while the wrapped state holds null throws `IllegalStateException`; writing goes
     * straight through to the wrapped state.
     */
    override var value: MorgaHostedDavSettingsSnapshot
        get() = checkNotNull(target.value)
        set(loaded) { target.value = loaded }
    /**
     * `component1` and `component2` support destructuring; they return the current value and a
     * setter that writes through `value`.
     */
    override fun component1(): MorgaHostedDavSettingsSnapshot = value
    override fun component2(): (MorgaHostedDavSettingsSnapshot) -> Unit = { value = it }
}
