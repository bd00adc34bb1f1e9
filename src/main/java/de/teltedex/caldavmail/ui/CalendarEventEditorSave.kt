package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.newCalendarRecordId
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The account calendars as the calendar's own options (id: account key and calendar URL). */
internal fun List<Pair<AccountDraft, CalendarCollection>>.accountCalendarOptions(): List<AccountCalendarOption> =
    map { (account, calendar) -> AccountCalendarOption(account.accountKey(), calendar) }

/**
 * Writes an event into the chosen calendar the way of its kind: a MOrga calendar in the local
 * store, a device calendar on the device, an account calendar through the mutation queue (the
 * store shows the queued copy until the queue has sent it and stored the server's copy).
 */
internal suspend fun persistCalendarEvent(
    deviceCalendarGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    preferences: MailPreferences,
    selectedTarget: AccountCalendarOption,
    event: CalendarEvent,
    unlockedCopies: suspend (CalendarCollection, CalendarEvent) -> Unit = { _, _ -> },
): CalendarEvent {
    // The account email field selects the kind of calendar: "@morga.local" and "@device.local" are
    // fixed keys, and any other value is an account key.
    val name = selectedTarget.calendar.displayName
    return when (selectedTarget.accountEmail) {
        "@morga.local" -> eventStore.upsert(
            selectedTarget.id, name,
            event.copy(uid = event.uid.ifBlank { newCalendarRecordId() }, origin = CalendarEventOrigin.MORGA_LOCAL),
            true, true,
        )
        "@device.local" -> {
            // The copy the device returns is the one handed on and stored, not the edited event.
            val saved = deviceCalendarGateway.save(selectedTarget.calendar, event)
            unlockedCopies(selectedTarget.calendar, saved)
            // The third argument follows the same rule as syncCalendarEventToCloud: true only for
            // a device calendar the user syncs.
            eventStore.upsert(selectedTarget.id, name, saved, selectedTarget.id in preferences.syncedDeviceCalendarIds, true)
        }
        else -> {
            // Account keys are compared ignoring case; if no account matches, this throws before
            // anything is queued or stored.
            val account = accounts.firstOrNull { it.accountKey().equals(selectedTarget.accountEmail, ignoreCase = true) }
                ?: error("Das Kalenderkonto ${selectedTarget.accountEmail} wurde nicht gefunden.")
            val queued = mutationQueue.enqueueSave(account.accountKey(), selectedTarget.calendar, selectedTarget.id, event)
            // Account calendars never go to the cloud, so the store keeps the queued copy with
            // false.
            eventStore.upsert(selectedTarget.id, name, queued, false, true)
        }
    }
}

/** A copy written to a device calendar is kept as confirmed until its whole copy step is done. */
internal fun confirmDeviceCopyUpdate(
    copies: MutableMap<String, CalendarEvent>,
    event: CalendarEvent,
    deviceCalendarGateway: DeviceCalendarGateway,
) {
    // Copies are keyed by UID, so a later copy of the same event replaces the earlier one.
    copies[event.uid] = event
}

/** Team calendar files are fetched from the cloud, so the event carries its attachments' content. */
internal suspend fun prepareCalendarEventFiles(cloudController: MorgaCloudController, event: CalendarEvent): CalendarEvent =
    if (event.attachments.none { it.teamFile != null }) event
    else event.copy(
        attachments = event.attachments.map {
            // Once any attachment has a team file, every attachment passes through the loader; a
            // calendar id without the "team-calendar:" prefix is passed on unchanged.
            cloudController.loadTeamCalendarAttachment(event.calendarId.removePrefix("team-calendar:"), it)
        },
    )

/**
 * Deletes an event from its calendar the way of its kind, the counterpart of [persistCalendarEvent]:
 * from the local store for a MOrga calendar, on the device for a device calendar, through the
 * mutation queue for an account calendar (the store drops it at once).
 */
internal suspend fun removeCalendarEvent(
    deviceCalendarGateway: DeviceCalendarGateway,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    preferences: MailPreferences,
    option: AccountCalendarOption,
    event: CalendarEvent,
) {
    when (option.accountEmail) {
        "@morga.local" -> eventStore.delete(option.id, event, true)
        "@device.local" -> {
            deviceCalendarGateway.delete(option.calendar, event)
            // The device delete runs first; if it throws, the store still holds the event.
            eventStore.delete(option.id, event, option.id in preferences.syncedDeviceCalendarIds)
        }
        else -> {
            val account = accounts.firstOrNull { it.accountKey().equals(option.accountEmail, ignoreCase = true) }
                ?: error("Das Kalenderkonto ${option.accountEmail} wurde nicht gefunden.")
            mutationQueue.enqueueDelete(account.accountKey(), option.calendar, option.id, event)
            // The store drops the event as soon as the delete is queued, not when the server
            // confirms it.
            eventStore.delete(option.id, event, false)
        }
    }
}

/** Whether a change in this calendar goes to the MOrga cloud: a local MOrga calendar or a synced device calendar. */
internal fun syncCalendarEventToCloud(preferences: MailPreferences, option: AccountCalendarOption): Boolean =
    option.accountEmail == "@morga.local" ||
        (option.accountEmail == "@device.local" && option.id in preferences.syncedDeviceCalendarIds)

/**
 * The basic date form without separators that RFC 5545 uses for UNTIL, e.g. 20250131.
 */
private val recurrenceUntilDate = DateTimeFormatter.ofPattern("yyyyMMdd")

/**
 * The RRULE of the editor's recurrence, for a series starting at [startEpochMillis]; a weekly
 * series without chosen weekdays repeats on the start's weekday.
 */
internal fun calendarRecurrenceRule(state: CalendarRecurrenceEditorState, startEpochMillis: Long, allDay: Boolean): String {
    // Weekday and day of month come from the planning time zone, so a start late on Sunday in UTC
    // can already be Monday there.
    val start = Instant.ofEpochMilli(startEpochMillis).atZone(ZoneId.of(currentPlanningTimeZoneId()))
    // The first two letters of the enum name give the RFC 5545 day code: MONDAY becomes "MO".
    val weekday = start.dayOfWeek.name.take(2)
    val parts = mutableListOf("FREQ=${state.frequency.ruleValue}")
    if (state.interval > 1) parts += "INTERVAL=${state.interval}"
    if (state.frequency == CalendarRecurrenceFrequency.WEEKLY) {
        // Days come out in enum order, Monday to Sunday, whatever the selection order was, and
        // codes outside MO..SU are dropped; {"FR","MO"} gives "BYDAY=MO,FR".
        parts += "BYDAY=" + DayOfWeek.entries.map { it.name.take(2) }.filter { it in state.weekdays.ifEmpty { setOf(weekday) } }.joinToString(",")
    }
    if (state.frequency == CalendarRecurrenceFrequency.MONTHLY) parts += when (state.monthlyPattern) {
        CalendarMonthlyPattern.DAY_OF_MONTH -> "BYMONTHDAY=${start.dayOfMonth}"
        // The weekday's occurrence in the month: day 15 gives (15+6)/7 = 3, so a Wednesday start
        // gives "3WE", and days 1 to 7 give 1.
        CalendarMonthlyPattern.NTH_WEEKDAY -> "BYDAY=${(start.dayOfMonth + 6) / 7}$weekday"
        CalendarMonthlyPattern.LAST_WEEKDAY -> "BYDAY=-1$weekday"
        CalendarMonthlyPattern.LAST_DAY -> "BYMONTHDAY=-1"
    }
    when (state.end) {
        CalendarRecurrenceEnd.FOREVER -> Unit
        // A count below 1 is written as 1.
        CalendarRecurrenceEnd.COUNT -> parts += "COUNT=${state.count.coerceAtLeast(1)}"
        CalendarRecurrenceEnd.UNTIL -> {
            // A date the picker cannot read throws IllegalArgumentException with the entered text
            // as its message.
            val until = requireNotNull(calendarDatePickerMillis(state.untilDate)) { state.untilDate }
            val date = Instant.ofEpochMilli(until).atZone(ZoneId.of("UTC")).toLocalDate().format(recurrenceUntilDate)
            // An all-day series ends with the DATE value; a timed one ends at 23:59:59 UTC on that
            // date.
            parts += "UNTIL=" + if (allDay) date else "${date}T235959Z"
        }
    }
    // The order of the parts is FREQ, INTERVAL, BYDAY or BYMONTHDAY, then COUNT or UNTIL.
    return parts.joinToString(";")
}

/** The editor's recurrence for a stored rule (or a weekly one on the start's weekday for none: no weekdays chosen). */
internal fun calendarRecurrenceEditorState(rule: String?): CalendarRecurrenceEditorState {
    // A part without "=" is dropped; names are uppercased and values kept as written; for a
    // repeated name the last one wins; a null rule gives an empty map.
    val values = rule.orEmpty().split(';').mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 } }
        .associate { (name, value) -> name.uppercase() to value }
    // A missing or unknown FREQ falls back to weekly.
    val frequency = CalendarRecurrenceFrequency.entries.firstOrNull { it.ruleValue == values["FREQ"] } ?: CalendarRecurrenceFrequency.WEEKLY
    val byDay = values["BYDAY"].orEmpty()
    // Only the first 8 characters are read, so both the DATE and the DATE-TIME form of UNTIL
    // parse; an unreadable value counts as no UNTIL.
    val until = values["UNTIL"]?.take(8)?.let { runCatching { LocalDate.parse(it, recurrenceUntilDate) }.getOrNull() }
    return CalendarRecurrenceEditorState(
        frequency = frequency,
        interval = values["INTERVAL"]?.toIntOrNull() ?: 1,
        weekdays = if (frequency == CalendarRecurrenceFrequency.WEEKLY && byDay.isNotBlank()) byDay.split(',').toSet() else emptySet(),
        monthlyPattern = when {
            // The monthly pattern is derived whatever the frequency; the checks run in this order,
            // so "BYMONTHDAY=-1" wins over any BYDAY, and "-1" is checked before a leading digit
            // such as "2TU".
            values["BYMONTHDAY"] == "-1" -> CalendarMonthlyPattern.LAST_DAY
            byDay.startsWith("-1") -> CalendarMonthlyPattern.LAST_WEEKDAY
            byDay.firstOrNull()?.isDigit() == true -> CalendarMonthlyPattern.NTH_WEEKDAY
            else -> CalendarMonthlyPattern.DAY_OF_MONTH
        },
        end = when {
            // When a rule has both UNTIL and COUNT, UNTIL wins.
            until != null -> CalendarRecurrenceEnd.UNTIL
            values["COUNT"] != null -> CalendarRecurrenceEnd.COUNT
            else -> CalendarRecurrenceEnd.FOREVER
        },
        untilDate = until?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")).orEmpty(),
        count = values["COUNT"]?.toIntOrNull() ?: 10,
    )
}
