package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.isMorgaLocalCalendarSource
import de.teltedex.caldavmail.domain.morgaCalendarIsVisible
import de.teltedex.caldavmail.domain.updateMorgaCalendarVisibility
import kotlinx.coroutines.launch

/**
 * The calendars of the list, each as an [AccountCalendarOption]: the CalDAV calendars of the
 * accounts, the local MOrga calendars (their source id as the option's id), the device calendars
 * and the contact-dates and notes-tasks calendars.
 */
internal fun calendarListOptions(
    accounts: List<AccountDraft>,
    localSources: List<CalendarFileSource>,
    deviceCalendars: List<CalendarCollection>,
    contactDatesName: String,
    tasksName: String,
): List<AccountCalendarOption> =
    calendarOptions(accounts).filter { it.calendar.url.startsWith("https://") } +
        localSources.map { AccountCalendarOption("@morga.local", CalendarCollection(it.id, it.name, locallyOwned = true), it.id) } +
        deviceCalendars.map { AccountCalendarOption("@device.local", it) } +
        AccountCalendarOption("", CalendarCollection(ContactDateCalendarId, contactDatesName), ContactDateCalendarId) +
        AccountCalendarOption("", CalendarCollection(TaskCalendarId, tasksName), TaskCalendarId)

/** A CalDAV calendar of an account (not a local MOrga, device, contact-dates or notes calendar). */
private fun AccountCalendarOption.isAccountCalendar(): Boolean =
    accountEmail.isNotEmpty() && !id.isMorgaLocalCalendarSource() && accountEmail != "@device.local"

/**
 * Whether the calendar shows in the grid, by the visible ids of the preferences: a local MOrga
 * calendar unless hidden, a CalDAV calendar of an account as its account lists it until the list
 * hides it (marked "<id>:hidden" like a local one), the others when selected.
 */
internal fun calendarListVisible(option: AccountCalendarOption, selected: List<String>): Boolean =
    if (option.isAccountCalendar()) {
        "${option.id}:hidden" !in selected && (option.calendar.isVisible || option.id in selected)
    } else {
        morgaCalendarIsVisible(option.id, selected)
    }

/** The visible ids with [option] shown or hidden. */
internal fun calendarListVisibility(selected: List<String>, option: AccountCalendarOption, visible: Boolean): List<String> =
    if (option.isAccountCalendar()) {
        selected - option.id - "${option.id}:hidden" + (if (visible) option.id else "${option.id}:hidden")
    } else {
        updateMorgaCalendarVisibility(selected, option.id, visible)
    }

/** The grid colour of a calendar: the one chosen in the preferences, else the default. */
internal fun calendarListColor(id: String, colors: Map<String, String>): Color =
    colors[id]?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000 or it) }
        ?: if (isTaskCalendar(id)) Color(0xFF6852A3) else calendarColor(id)

/**
 * The calendar list beside the grid: a calendar is shown or hidden, marked as favourite and
 * coloured; the local MOrga calendars are made and renamed here and synced with the cloud. The
 * visible and favourite ids and the colours are kept in the preferences as Settings → Calendar keeps
 * them.
 */
@Composable
internal fun CalendarListPanel(
    options: List<AccountCalendarOption>,
    preferences: MailPreferences,
    onPreferences: (MailPreferences) -> Unit,
    modifier: Modifier = Modifier,
) {
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    val store = remember { de.teltedex.caldavmail.domain.defaultCalendarEventStore() }
    val controller = remember { defaultMorgaCloudController() }
    val status = remember { mutableStateOf("") }
    val favoriteNames = rememberCalendarFavoriteNames()
    var newName by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var details by remember { mutableStateOf<String?>(null) }
    var coloring by remember { mutableStateOf<AccountCalendarOption?>(null) }
    // The latest preferences, so that changes made in a row's coroutine build on each other.
    val current = remember { mutableStateOf(preferences) }
    current.value = preferences
    fun setVisible(option: AccountCalendarOption, visible: Boolean) {
        onPreferences(current.value.copy(selectedCalendarIds = calendarListVisibility(current.value.selectedCalendarIds, option, visible)).also { current.value = it })
    }
    Column(modifier.verticalScroll(rememberScrollState()).padding(end = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(tr("calendar.calendars"), style = MaterialTheme.typography.titleSmall)
        // Favourites first, each group in the list's order.
        options.sortedBy { it.id !in preferences.favoriteCalendarIds }.forEach { option ->
            val visible = calendarListVisible(option, preferences.selectedCalendarIds)
            val favorite = option.id in preferences.favoriteCalendarIds
            val name = favoriteNames[option.id]?.takeIf { favorite && it.isNotBlank() } ?: option.calendar.displayName
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = visible, onCheckedChange = { on ->
                    if (option.accountEmail == "@device.local" && on) {
                        scope.launch { runCatching { ToggleCalendarVisibility(defaultDeviceCalendarGateway(), option)() } }
                    }
                    setVisible(option, on)
                })
                Box(Modifier.size(12.dp).background(calendarListColor(option.id, preferences.calendarColors), CircleShape).clickable { coloring = option })
                Text(
                    name,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f).padding(start = 6.dp).clickable { details = option.id.takeIf { it != details } },
                )
                TextButton(onClick = {
                    val changed = current.value.copy(favoriteCalendarIds = current.value.favoriteCalendarIds - option.id + listOfNotNull(option.id.takeIf { !favorite }))
                    current.value = changed
                    onPreferences(changed)
                    // A favourite is listed under its name; leaving the favourites drops that name.
                    scope.launch { runCatching { saveCalendarFavorite(option.id, if (favorite) "" else favoriteNames[option.id]?.takeIf { it.isNotBlank() } ?: option.calendar.displayName) } }
                }) { Text(if (favorite) "★" else "☆") }
            }
            if (details == option.id) {
                val local = option.id.isMorgaLocalCalendarSource()
                CalendarSourceDetails(
                    sourceName = option.calendar.displayName,
                    staleText = "",
                    favoriteName = favoriteNames[option.id].orEmpty(),
                    onRenameCalendar = if (local) ({ renamed ->
                        scope.launch {
                            busy = true
                            renameAndSyncCalendar(store, option, renamed, controller, status)
                            busy = false
                        }
                    }) else null,
                    renameEnabled = !busy,
                    onSaveFavoriteName = { favoriteName -> scope.launch { runCatching { saveFavoriteCalendarName(option, favoriteName) } } },
                )
                // A device calendar can be removed from the device (draws nothing for other calendars).
                DeviceCalendarRemovalControls(option.calendar) { details = null }
            }
        }
        // A new local MOrga calendar: made in the store, shown, then synced.
        OutlinedTextField(
            value = newName,
            onValueChange = { if (it.length <= 120 && '\n' !in it) newName = it },
            label = { Text(tr("team_calendar.calendar_name")) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        TextButton(
            enabled = !busy && newName.isNotBlank(),
            onClick = {
                val name = newName.trim()
                busy = true
                scope.launch {
                    createAndSyncCalendar(store, name, { id, on -> setVisible(AccountCalendarOption("@morga.local", CalendarCollection(id, name), id), on) }, i18n, controller, status)
                    newName = ""
                    busy = false
                }
            },
        ) { Text(tr("team_calendar.create_calendar")) }
        if (status.value.isNotBlank()) Text(status.value, style = MaterialTheme.typography.bodySmall)
    }
    coloring?.let { option ->
        val default = calendarColorHex(calendarListColor(option.id, emptyMap()))
        CalendarColorPickerDialog(
            calendarName = option.calendar.displayName,
            currentColor = preferences.calendarColors[option.id] ?: default,
            defaultColor = default,
            onDismiss = { coloring = null },
            onColor = { hex ->
                onPreferences(current.value.copy(calendarColors = current.value.calendarColors + (option.id to hex)).also { current.value = it })
                coloring = null
            },
        )
    }
}
