package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarMutationQueue
import de.teltedex.caldavmail.domain.CalendarRecurrenceScope
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.newCalendarRecordId
import de.teltedex.caldavmail.domain.scheduleCalendarMutationSync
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
    val name = selectedTarget.calendar.displayName
    return when (selectedTarget.accountEmail) {
        "@morga.local" -> eventStore.upsert(
            selectedTarget.id, name,
            event.copy(uid = event.uid.ifBlank { newCalendarRecordId() }, origin = CalendarEventOrigin.MORGA_LOCAL),
            true, true,
        )
        "@device.local" -> {
            val saved = deviceCalendarGateway.save(selectedTarget.calendar, event)
            unlockedCopies(selectedTarget.calendar, saved)
            eventStore.upsert(selectedTarget.id, name, saved, selectedTarget.id in preferences.syncedDeviceCalendarIds, true)
        }
        else -> {
            val account = accounts.firstOrNull { it.accountKey().equals(selectedTarget.accountEmail, ignoreCase = true) }
                ?: error("Das Kalenderkonto ${selectedTarget.accountEmail} wurde nicht gefunden.")
            val queued = mutationQueue.enqueueSave(account.accountKey(), selectedTarget.calendar, selectedTarget.id, event)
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
    copies[event.uid] = event
}

/** Team calendar files are fetched from the cloud, so the event carries its attachments' content. */
internal suspend fun prepareCalendarEventFiles(cloudController: MorgaCloudController, event: CalendarEvent): CalendarEvent =
    if (event.attachments.none { it.teamFile != null }) event
    else event.copy(
        attachments = event.attachments.map {
            cloudController.loadTeamCalendarAttachment(event.calendarId.removePrefix("team-calendar:"), it)
        },
    )

/**
 * Saves the editor's event: a new or changed event is queued for its calendar (the old copy is
 * queued for deletion when it changes calendar) and the queue is sent at once.
 */
internal suspend fun saveCalendarEditorEvent(
    option: AccountCalendarOption,
    originalOption: AccountCalendarOption?,
    original: CalendarEvent?,
    edit: CalendarEventEdit,
    accounts: List<AccountDraft>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    deviceCalendarGateway: DeviceCalendarGateway,
    preferences: MailPreferences,
): CalendarEvent {
    check(option.calendar.isWritable) { "Dieser Kalender ist schreibgeschützt." }
    val changesCalendar = original != null && original.calendarId != option.id
    val base = original ?: CalendarEvent(
        "", option.id, "", "", "", edit.startEpochMillis, edit.endEpochMillis, "", edit.senderAccountEmail, emptyList(), 0,
    )
    val updated = base.copy(
        calendarId = option.id,
        title = edit.title.trim(),
        description = edit.description.trim(),
        location = edit.location.trim(),
        startEpochMillis = edit.startEpochMillis,
        endEpochMillis = edit.endEpochMillis,
        organizer = original?.organizer?.takeIf { it.isNotBlank() } ?: edit.senderAccountEmail,
        attendees = edit.attendees.distinctBy { it.lowercase() },
        optionalAttendees = edit.optionalAttendees.filter { optional ->
            edit.attendees.any { attendee -> attendee.equals(optional, ignoreCase = true) }
        }.toSet(),
        sequence = if (original == null) 0 else original.sequence + 1,
        recurrenceRule = edit.recurrenceRule,
        reminderMinutes = edit.reminderMinutes,
        attachments = edit.attachments,
        showAs = edit.showAs,
        teamTimeBuffers = edit.timeBuffers.takeIf { option.accountEmail != "@morga.local" && option.accountEmail != "@device.local" },
        resourceId = if (changesCalendar) "" else original?.resourceId.orEmpty(),
        etag = if (changesCalendar) "" else original?.etag.orEmpty(),
        uid = if (changesCalendar) "" else base.uid,
        allDay = edit.allDay,
        timeZoneId = edit.allDayTimeZoneId ?: original?.timeZoneId ?: edit.planningTimeZoneId,
    )
    val saved = persistCalendarEvent(deviceCalendarGateway, accounts, mutationQueue, eventStore, preferences, option, updated)
    if (changesCalendar && originalOption != null) {
        val oldAccount = accounts.firstOrNull { it.accountKey().equals(originalOption.accountEmail, ignoreCase = true) }
            ?: error("Das bisherige Kalenderkonto wurde nicht gefunden.")
        mutationQueue.enqueueDelete(oldAccount.accountKey(), originalOption.calendar, originalOption.id, requireNotNull(original))
        eventStore.delete(originalOption.id, original, false)
    }
    scheduleCalendarMutationSync()
    return saved
}

/**
 * Deletes the editor's event: one occurrence of a series is excluded on the server; a single event
 * or a whole series is queued for deletion and leaves the store at once.
 */
internal suspend fun deleteCalendarEditorEvent(
    option: AccountCalendarOption,
    event: CalendarEvent,
    scope: CalendarRecurrenceScope,
    calendars: List<Pair<AccountDraft, CalendarCollection>>,
    mutationQueue: CalendarMutationQueue,
    eventStore: CalendarEventStore,
    reader: AccountCalendarEventReader,
) {
    if (!event.recurrenceId.isNullOrBlank() && scope == CalendarRecurrenceScope.INSTANCE) {
        removeGridEvent(calendars, eventStore, reader, event, true)
        return
    }
    mutationQueue.enqueueDelete(option.accountEmail, option.calendar, option.id, event)
    eventStore.delete(option.id, event, false)
    scheduleCalendarMutationSync()
}

private val recurrenceUntilDate = DateTimeFormatter.ofPattern("yyyyMMdd")

/** The RRULE of the editor's recurrence, for a series starting at [startEpochMillis]. */
internal fun calendarRecurrenceRule(state: CalendarRecurrenceEditorState, startEpochMillis: Long, allDay: Boolean): String {
    val start = Instant.ofEpochMilli(startEpochMillis).atZone(ZoneId.of(currentPlanningTimeZoneId()))
    val weekday = start.dayOfWeek.name.take(2)
    val parts = mutableListOf("FREQ=${state.frequency.ruleValue}")
    if (state.interval > 1) parts += "INTERVAL=${state.interval}"
    if (state.frequency == CalendarRecurrenceFrequency.WEEKLY && state.weekdays.isNotEmpty()) {
        parts += "BYDAY=" + DayOfWeek.entries.map { it.name.take(2) }.filter { it in state.weekdays }.joinToString(",")
    }
    if (state.frequency == CalendarRecurrenceFrequency.MONTHLY) parts += when (state.monthlyPattern) {
        CalendarMonthlyPattern.DAY_OF_MONTH -> "BYMONTHDAY=${start.dayOfMonth}"
        CalendarMonthlyPattern.NTH_WEEKDAY -> "BYDAY=${(start.dayOfMonth + 6) / 7}$weekday"
        CalendarMonthlyPattern.LAST_WEEKDAY -> "BYDAY=-1$weekday"
        CalendarMonthlyPattern.LAST_DAY -> "BYMONTHDAY=-1"
    }
    when (state.end) {
        CalendarRecurrenceEnd.FOREVER -> Unit
        CalendarRecurrenceEnd.COUNT -> parts += "COUNT=${state.count.coerceAtLeast(1)}"
        CalendarRecurrenceEnd.UNTIL -> {
            val until = requireNotNull(calendarDatePickerMillis(state.untilDate)) { state.untilDate }
            val date = Instant.ofEpochMilli(until).atZone(ZoneId.of("UTC")).toLocalDate().format(recurrenceUntilDate)
            parts += "UNTIL=" + if (allDay) date else "${date}T235959Z"
        }
    }
    return parts.joinToString(";")
}

/** The editor's recurrence for a stored rule (or a weekly one on the start's weekday for none). */
internal fun calendarRecurrenceEditorState(rule: String?, startEpochMillis: Long): CalendarRecurrenceEditorState {
    val values = rule.orEmpty().split(';').mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 } }
        .associate { (name, value) -> name.uppercase() to value }
    val weekday = Instant.ofEpochMilli(startEpochMillis).atZone(ZoneId.of(currentPlanningTimeZoneId())).dayOfWeek.name.take(2)
    val frequency = CalendarRecurrenceFrequency.entries.firstOrNull { it.ruleValue == values["FREQ"] } ?: CalendarRecurrenceFrequency.WEEKLY
    val byDay = values["BYDAY"].orEmpty()
    val until = values["UNTIL"]?.take(8)?.let { runCatching { LocalDate.parse(it, recurrenceUntilDate) }.getOrNull() }
    return CalendarRecurrenceEditorState(
        frequency = frequency,
        interval = values["INTERVAL"]?.toIntOrNull() ?: 1,
        weekdays = if (frequency == CalendarRecurrenceFrequency.WEEKLY && byDay.isNotBlank()) byDay.split(',').toSet() else setOf(weekday),
        monthlyPattern = when {
            values["BYMONTHDAY"] == "-1" -> CalendarMonthlyPattern.LAST_DAY
            byDay.startsWith("-1") -> CalendarMonthlyPattern.LAST_WEEKDAY
            byDay.firstOrNull()?.isDigit() == true -> CalendarMonthlyPattern.NTH_WEEKDAY
            else -> CalendarMonthlyPattern.DAY_OF_MONTH
        },
        end = when {
            until != null -> CalendarRecurrenceEnd.UNTIL
            values["COUNT"] != null -> CalendarRecurrenceEnd.COUNT
            else -> CalendarRecurrenceEnd.FOREVER
        },
        untilDate = until?.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")).orEmpty(),
        count = values["COUNT"]?.toIntOrNull() ?: 10,
    )
}
