package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavMirror
import de.teltedex.caldavmail.domain.DavMirrorKind
import de.teltedex.caldavmail.domain.DavMirrorTarget
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.addressBookRevision
import de.teltedex.caldavmail.domain.davMirrorRevision
import de.teltedex.caldavmail.domain.defaultDeviceAddressBook
import de.teltedex.caldavmail.domain.hiddenDavMirrors
import de.teltedex.caldavmail.domain.hiddenTarget
import de.teltedex.caldavmail.domain.contactMirrors
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import de.teltedex.caldavmail.domain.setDavMirrorHidden
import kotlin.Pair
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RedundantCalendarSettings(
    gateway: DeviceCalendarGateway,
    direct: List<Pair<String, CalendarCollection>>
) = SettingsDisclosure("dav.redundant_calendars") {
    val revision by davMirrorRevision.collectAsState()
    // Mirrors are loaded again when the gateway, the direct collections or the mirror revision
    // changes. An empty list is shown until the first load finishes.
    val mirrors = produceState(emptyList<DavMirror>(), gateway, direct, revision) {
        loadCalendarMirrors(direct, gateway)
    }
    RedundantDavSettings(DavMirrorKind.CALENDAR, mirrors.value)
}

@Composable
fun RedundantContactSettings() {
    // Without a device address book there is nothing to show.
    val device = remember { defaultDeviceAddressBook() } ?: return
    SettingsDisclosure("dav.redundant_books") {
        val scope = rememberCoroutineScope()
        val requesting = remember { mutableStateOf(false) }
        val permissionRevision = remember { mutableIntStateOf(0) }
        // Permission is checked again whenever the revision is bumped after a request, because
        // Compose cannot observe that state on its own.
        val hasAccess = remember(permissionRevision.intValue) { device.hasLinkedReadPermission() }
        val account = morgaCloudSessionChanges.collectAsState()
        val books = addressBookRevision.collectAsState()
        val revision = davMirrorRevision.collectAsState()
        // Each key here covers an input the contact mirrors depend on: account session, address
        // books, access and mirror revision. A change to any of them triggers a reload.
        val mirrors = produceState(
            emptyList<DavMirror>(), device, account.value, books.value, hasAccess, revision.value
        ) { value = contactMirrors(hasAccess, device) }
        RedundantDavSettings(DavMirrorKind.CONTACTS, mirrors.value)
        if (!hasAccess) {
            Text(tr("contacts.linked_source_permission"), style = MaterialTheme.typography.bodySmall)
            OutlinedButton(
                { requesting.value = true
                  scope.launch { requestContactAccess(device, permissionRevision, requesting) } },
                enabled = !requesting.value
            ) { Text(tr("contacts.request_linked_source_permission")) }
        }
    }
}

@Composable
private fun RedundantDavSettings(kind: DavMirrorKind, mirrors: List<DavMirror>) {
    val scope = rememberCoroutineScope()
    val revision by davMirrorRevision.collectAsState()
    // Hidden entries are reloaded whenever the mirror revision changes, so a completed save shows
    // up in the list.
    val hidden = produceState(emptyMap<String, String>(), kind, revision) {
        value = hiddenDavMirrors(kind)
    }
    val calendar = kind == DavMirrorKind.CALENDAR
    val pending = remember { mutableStateOf<DavMirror?>(null) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    fun save(mirror: DavMirror, target: DavMirrorTarget?) {
        // Only one save may run at a time. Every button that calls this is also disabled while
        // saving, so a second tap cannot start a concurrent write.
        if (saving.value) return
        saving.value = true
        error.value = null
        scope.launch {
            // The dialog is cleared only after a successful write. On failure it stays open, and
            // the error text inside the dialog shows what went wrong.
            try { setDavMirrorHidden(kind, mirror.key, target); pending.value = null }
            catch (error: CancellationException) { throw error }
            catch (e: Exception) { error.value = safeUiError(e) }
            finally { saving.value = false }
        }
    }
    // A mirror with no targets is still listed while it is hidden, so it can be restored.
    // Otherwise it would disappear with no way to undo the hiding.
    val entries = mirrors.filter { it.targets.isNotEmpty() || hidden.value.containsKey(it.key) }
    @Composable fun rows(rows: List<DavMirror>) = rows.forEachIndexed { index, mirror ->
        if (!calendar && index > 0) SettingsItemDivider()
        val target = mirror.hiddenTarget(hidden.value)
        val row = @Composable {
            SettingsSourceActionRow(
                content = {
                    Text(mirror.name)
                    if (target != null) {
                        Text(tr("dav.mirror_hidden"), style = MaterialTheme.typography.bodySmall)
                        SelectionContainer { Text(target.url, style = MaterialTheme.typography.bodySmall) }
                    }
                },
                action = {
                    Column(horizontalAlignment = Alignment.End) {
                        // Hide is offered only when nothing is hidden yet and there is at least
                        // one target to choose in the dialog.
                        if (target == null && mirror.targets.isNotEmpty()) {
                            OutlinedButton({ pending.value = mirror }, enabled = !saving.value) { Text(tr("dav.mirror_hide")) }
                        }
                        // Restore depends only on the stored hidden key, not on whether a target
                        // could be resolved for it.
                        if (mirror.key in hidden.value) {
                            OutlinedButton({ save(mirror, null) }, enabled = !saving.value) { Text(tr("dav.mirror_restore")) }
                        }
                    }
                })
        }
        if (calendar) CalendarSettingsEntry { row() } else row()
    }
    Column(Modifier.fillMaxWidth().widthIn(max = 760.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr(if (calendar) "dav.redundant_calendars_help" else "dav.redundant_books_help"),
            style = MaterialTheme.typography.bodySmall)
        // Automatic mirrors come first. Manual ones go into a separate disclosure, which is shown
        // only when at least one exists.
        rows(entries.filterNot { it.manual })
        entries.filter { it.manual }.takeIf { it.isNotEmpty() }?.let {
            SettingsDisclosure("dav.mirror_manual_books") { rows(it) }
        }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    pending.value?.let { selected ->
        val current = mirrors.firstOrNull { it.key == selected.key }
        // Dismissing the dialog is ignored while a save is running, so the dialog cannot close
        // before the result arrives.
        AlertDialog({ if (!saving.value) pending.value = null },
            confirmButton = { TextButton({ pending.value = null }, enabled = !saving.value) { Text(tr("common.cancel")) } },
            title = { Text(selected.name) },
            text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(tr(if (calendar) "dav.confirm_calendar_mirror" else "dav.confirm_contact_mirror"))
                current?.targets.orEmpty().forEach { target ->
                    Text(target.name)
                    SelectionContainer { Text(target.url, style = MaterialTheme.typography.bodySmall) }
                    TextButton({ save(selected, target) }, enabled = !saving.value) { Text(tr("dav.mirror_hide_confirm")) }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
    }
}

// The contact mirrors of the device sources, checked against the local and the cloud account's
// address books; nothing without read access.
private suspend fun contactMirrors(hasAccess: Boolean, device: DeviceAddressBook): List<DavMirror> {
    if (!hasAccess) return emptyList()
    val account = defaultMorgaCloudSessionStore().load()?.userId?.let { defaultAddressBookRepository(it) }
    val repositories = listOfNotNull(defaultAddressBookRepository(), account).distinct()
    return device.contactMirrors(device.writableSources(), repositories, hiddenDavMirrors(DavMirrorKind.CONTACTS), offerManualReview = true)
}

// Asks for contact access; the revision is bumped afterwards so the access is read again.
private suspend fun requestContactAccess(device: DeviceAddressBook, permissionRevision: MutableIntState, requesting: MutableState<Boolean>) {
    try {
        device.requestPermission()
    } finally {
        requesting.value = false
        permissionRevision.intValue++
    }
}
