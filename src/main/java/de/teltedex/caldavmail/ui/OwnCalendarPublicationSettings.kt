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
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.calendarSelectionId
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
    val sharing = remember { mutableStateOf<CalendarFileSource?>(null) }
    val local by produceState(emptyList<CalendarFileSource>(), revision.value) {
        value = runCatching { calendarFileSources(store.snapshot()).filter { it.canImport } }.getOrDefault(emptyList())
    }
    val calendars = accounts.flatMap { account ->
        account.calendarCollections.map { CalendarFileSource(calendarSelectionId(account.accountKey(), it.url), it.displayName, true) }
    } + local
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(tr("team_calendar.publications"), style = MaterialTheme.typography.titleMedium)
        calendars.forEach { calendar ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(calendar.name, Modifier.weight(1f))
                CalendarPublicationShareButton(calendar.name) { sharing.value = calendar }
            }
            CalendarShareMemberList(calendar.id, revision.value, publication = true) {
                controller.calendarPublicationSharing(calendar.id, false)
            }
        }
    }
    sharing.value?.let { calendar ->
        CalendarSourceSharingDialog(
            controller = controller,
            id = calendar.id,
            name = calendar.name,
            deviceScoped = false,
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
