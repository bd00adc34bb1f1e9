package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMorgaCloudController

/**
 * The user's own calendars on the calendar settings page, one row each (every calendar of the
 * stored accounts and the local MOrga calendars), with the share button that opens
 * [CalendarSourceSharingDialog] (publish the free/busy times, members, time buffers) and the
 * publication's members below.
 */
@Composable
internal fun OwnCalendarPublicationSettings(accounts: List<AccountDraft>) {
    val controller = remember { defaultMorgaCloudController() }
    val store = remember { defaultCalendarEventStore() }
    val reader = remember { defaultCalendarEventReader() }
    val gateway = remember { defaultDeviceCalendarGateway() }
    val revision = remember { mutableStateOf(0) }
    val sharing = remember { mutableStateOf<AccountCalendarOption?>(null) }
    // The local MOrga calendars stand under the placeholder account "@morga.local", keyed by their source id.
    val local by produceState(emptyList<AccountCalendarOption>(), revision.value) {
        value = runCatching {
            calendarFileSources(store.snapshot()).filter { it.canImport }
                .map { AccountCalendarOption("@morga.local", CalendarCollection(it.id, it.name), explicitId = it.id) }
        }.getOrDefault(emptyList())
    }
    val calendars = calendarOptions(accounts) + local
    // The publications' members are read only with a session and an unlocked vault; without them the rows claim nothing.
    val readable by produceState(false, revision.value) { value = controller.loadSavedSession()?.let { controller.isVaultUnlocked(it) } == true }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("team_calendar.publications"), style = MaterialTheme.typography.titleMedium)
        calendars.forEach { calendar ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(calendar.calendar.displayName, Modifier.weight(1f))
                CalendarPublicationShareButton(calendar.calendar.displayName) { sharing.value = calendar }
            }
            if (readable) CalendarShareMemberList(calendar.id, revision.value, publication = true) { fetchCalendarSharing(controller, calendar) }
        }
    }
    sharing.value?.let { calendar ->
        CalendarSourceSharingDialog(
            controller = controller,
            id = calendar.id,
            name = calendar.calendar.displayName,
            deviceScoped = calendar.accountEmail == "@device.local",
            accounts = accounts,
            reader = reader,
            store = store,
            gateway = gateway,
            includeDevice = false,
            onInvite = null,
            onSharingChanged = { revision.value++ },
            onClose = {
                sharing.value = null
                revision.value++
            },
        )
    }
}
