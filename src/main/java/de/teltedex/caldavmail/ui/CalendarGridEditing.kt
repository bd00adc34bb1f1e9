/*
 * Keeps the drag-and-drop edit state of the calendar grid and turns pointer drags into new event
 * times. The calendarGridDrag modifier feeds accumulated pixel offsets to CalendarGridEditing.
 * CalendarGridEditing anchors the event when the drag begins and recomputes the proposed event
 * from that anchor through calendarGridDragTime, or through calendarGridDragDayBar for the all-day
 * lane. A drag that finishes with a changed time goes to onDragFinished; saveGridDrop then writes
 * it, records it in history and may mail attendees. After server writes, advanceResourceRevision
 * and afterGridResourceWrite move the etag of matching copies forward.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.TeamCalendarGridCommit
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.gridInvitationRecipients
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import de.teltedex.caldavmail.domain.supportsMail
import kotlin.math.roundToInt

/**
 * Compose state for one grid's edits: selection pairs the event as loaded with its proposed time,
 * dragAnchor is non-null only while a drag is underway, and history keeps the saved changes that
 * recordUndo walks back.
 */
internal class CalendarGridEditing(
    private val onDragFinished: (CalendarEvent) -> Unit = {},
) {
    var active by mutableStateOf(false)
    var selection by mutableStateOf<CalendarGridTimeChange?>(null)
    var history by mutableStateOf<List<CalendarGridTimeChange>>(emptyList())
    // While true, beginDrag refuses to start a drag.
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var dragAnchor by mutableStateOf<CalendarEvent?>(null)
        private set

    // Set only during a drag and only once the proposal differs from the anchor, so a drag that
    // has not moved yet shows no preview.
    val preview: CalendarEvent?
        get() = selection?.proposed?.takeIf { dragAnchor != null && it != dragAnchor }

    // Null clears the selection; a drag anchor, if any, is left as it is.
    fun select(event: CalendarEvent?) {
        selection = event?.let(::CalendarGridTimeChange)
    }

    // Starts a drag only on the currently proposed version of the selected event, when not busy
    // and no drag is underway; the anchor keeps the pre-drag event, so every later step is
    // computed from it and not from the previous step.
    fun beginDrag(event: CalendarEvent): Boolean {
        val selected = selection ?: return false
        if (busy || dragAnchor != null || selected.proposed != event) return false
        dragAnchor = event
        return true
    }

    // Does nothing outside a drag; days and minutes are totals since beginDrag, applied to the
    // anchor.
    fun drag(mode: CalendarGridDrag, days: Int, minutes: Int) {
        val anchor = dragAnchor ?: return
        selection = selection?.copy(proposed = calendarGridDragTime(anchor, mode, days, minutes))
    }

    fun dragByPixels(mode: CalendarGridDrag, x: Float, y: Float, dayWidth: Float, hourHeight: Float) {
        val anchor = dragAnchor ?: return
        val dayLane = calendarEventUsesAllDayLane(anchor)
        // Timed events change day only when moved, so resizing start or end keeps the day.
        // Example: x = 250 with dayWidth 100 gives 2.5, rounded to 3 days.
        val days = if (dayLane || mode == CalendarGridDrag.MOVE) (x / dayWidth).roundToInt() else 0
        // Vertical movement snaps to quarter hours.
        val minutes = if (dayLane) 0 else ((y / hourHeight) * 4f).roundToInt() * 15
        // Example: y = 50 with hourHeight 60 is 3.33 quarters, rounded to 3, so 45 minutes; the
        // all-day lane ignores y.
        drag(mode, days, minutes)
    }

    // A cancel puts the anchor back as the proposal. The anchor is cleared before onDragFinished
    // runs, and the callback is skipped when the event ends where it started.
    fun endDrag(cancelled: Boolean) {
        val anchor = dragAnchor ?: return
        if (cancelled) selection = selection?.copy(proposed = anchor)
        dragAnchor = null
        if (cancelled) return
        selection?.proposed
            ?.takeIf { it != anchor }
            ?.let(onDragFinished)
    }

    // The selected occurrence is drawn at its anchor while dragged, with the moved copy shown as
    // preview, and at its proposed time otherwise; all other events pass through unchanged.
    fun eventInGrid(event: CalendarEvent): CalendarEvent {
        val edit = selection ?: return event
        return if (event.sameStoredOccurrence(edit.original)) {
            dragAnchor ?: edit.proposed
        } else {
            event
        }
    }

    // Called after an undo restored the newest history entry. That entry is dropped; the latest
    // remaining change of the same occurrence takes restored as its proposal when the times match.
    // Example: with A→B and B→C, undoing to B drops B→C and replaces the first entry's B with
    // restored. With no earlier change of that occurrence, the history just shrinks.
    fun recordUndo(restored: CalendarEvent) {
        val nextHistory = history.dropLast(1)
        val index = nextHistory.indexOfLast { it.proposed.sameStoredOccurrence(restored) }
        val top = nextHistory.getOrNull(index)
        history = if (top != null && top.proposed.startEpochMillis == restored.startEpochMillis &&
            top.proposed.endEpochMillis == restored.endEpochMillis
        ) {
            nextHistory.toMutableList().also { it[index] = top.copy(proposed = restored) }
        } else {
            nextHistory
        }
    }

    // After a write that replaced expected with a new revision, every history and selection copy
    // of that exact version gets the new etag; other events and versions stay as they are.
    fun advanceResourceRevision(expected: CalendarEvent, revision: String) {
        history = history.map { change ->
            change.copy(proposed = change.proposed.afterGridResourceWrite(expected, revision))
        }
        selection = selection?.let { change ->
            CalendarGridTimeChange(
                original = change.original.afterGridResourceWrite(expected, revision),
                proposed = change.proposed.afterGridResourceWrite(expected, revision),
            )
        }
    }
}

/**
 * Returns the first mail-capable account whose address matches the organizer, ignoring case; a
 * blank organizer or no match gives null.
 */
internal fun CalendarEvent.gridOrganizerAccount(accounts: List<AccountDraft>): AccountDraft? {
    val email = organizer.takeIf { it.isNotBlank() } ?: return null

    return accounts.firstOrNull {
        it.supportsMail() && it.emailAddress.equals(email, ignoreCase = true)
    }
}

/**
 * Who hears of a change to this event: the organizer's account (see [gridOrganizerAccount]) and
 * the attendees besides it; null when the user does not organize it or nobody else is invited.
 */
internal fun CalendarEvent.gridUpdateRecipients(accounts: List<AccountDraft>): Pair<AccountDraft, List<String>>? {
    val account = gridOrganizerAccount(accounts) ?: return null
    // The organizer's own address is dropped, compared without case.
    val recipients = gridInvitationRecipients().filterNot { it.equals(account.emailAddress, ignoreCase = true) }
    return (account to recipients).takeIf { recipients.isNotEmpty() }
}

/**
 * Writes a grid drop as [choice] says: CANCEL puts the event back where it was; SAVE_ONLY writes the
 * new time to the server (one occurrence of a series as an override) and the store; SEND_UPDATE
 * then also mails the update to the attendees from the organizer's account (a failed mail is shown
 * in [calendarMailError] and leaves the save). Returns the saved event, null on CANCEL.
 */
internal suspend fun saveGridDrop(
    choice: CalendarGridUpdateChoice,
    original: CalendarEvent,
    moved: CalendarEvent,
    gridEditing: CalendarGridEditing,
    calendars: List<Pair<AccountDraft, CalendarCollection>>,
    store: CalendarEventStore,
    reader: AccountCalendarEventReader,
    accounts: List<AccountDraft>,
    messageSender: AccountMessageSender,
    calendarMailNotices: MutableState<Set<String>>,
    calendarMailError: MutableState<String?>,
    mailFailureText: String,
    teamCommit: TeamGridCommit? = null,
): CalendarEvent? {
    // Cancel only resets the selection to the original and writes nothing.
    if (choice == CalendarGridUpdateChoice.CANCEL) {
        gridEditing.select(original)
        return null
    }
    // Team calendars, recognised by the id prefix, go through teamCommit, which is told whether to
    // send the update; when the commit returns no event, the moved one is used.
    val saved = if (teamCommit != null && original.calendarId.startsWith("team-calendar:")) {
        teamCommit(original, moved, choice == CalendarGridUpdateChoice.SEND_UPDATE).event ?: moved
    } else {
        // first throws when no configured calendar has the event's id. Events without a recurrence
        // id are saved whole, occurrences are edited through editGridOccurrence, and the server
        // result is upserted into the store.
        val (account, calendar) = calendars.first { AccountCalendarOption(it.first.accountKey(), it.second).id == original.calendarId }
        (if (original.recurrenceId.isNullOrBlank()) reader.save(account, calendar, moved)
        else reader.editGridOccurrence(account, original, moved)).also { store.upsert(original.calendarId, calendar.displayName, it, false, false) }
    }
    // History and selection take the saved event before any mail is sent, so a failed mail still
    // leaves the save selected and undoable.
    gridEditing.history = gridEditing.history + CalendarGridTimeChange(original, saved)
    gridEditing.select(saved)
    // Recipients come from the original event. With no recipients, or any choice other than
    // SEND_UPDATE, the function returns here without mail.
    val (sender, recipients) = original.gridUpdateRecipients(accounts)?.takeIf { choice == CalendarGridUpdateChoice.SEND_UPDATE } ?: return saved
    sendCalendarMailAfterSave(calendarMailError, mailFailureText) {
        showCalendarMailDelivery(calendarMailNotices, messageSender.sendCalendarUpdate(sender, saved, recipients))
    }
    return saved
}

/**
 * Writes a team event's grid edit to the cloud (`MorgaCloudController.commitTeamCalendarGridEdit`: the expected
 * event, the proposal or null to delete it, whether the update is sent) and shows the commit in the team workspace.
 */
internal typealias TeamGridCommit = suspend (CalendarEvent, CalendarEvent?, Boolean) -> TeamCalendarGridCommit

/**
 * Only a copy of the exact version that was written (same calendar, resource and etag) takes the
 * new etag; anything else comes back unchanged.
 */
internal fun CalendarEvent.afterGridResourceWrite(
    expected: CalendarEvent,
    revision: String,
): CalendarEvent {
    return if (
        calendarId == expected.calendarId &&
        resourceId == expected.resourceId &&
        etag == expected.etag
    ) copy(etag = revision) else this
}

/**
 * Returns the card's start minute within its day and its drawn length in minutes.
 */
internal fun calendarGridCardMinutes(event: CalendarEvent): Pair<Int, Int> {
    fun minuteOfDay(stamp: Long): Int {
        // calendarInputTime gives an hour:minute text, which is split at the colon into minutes.
        val time = calendarInputTime(stamp)
        return time.substringBefore(':').toInt() * 60 + time.substringAfter(':').toInt()
    }

    val startMinute = minuteOfDay(event.startEpochMillis)
    val maxDuration = 24 * 60 - startMinute
    // Events that end on a later display day are drawn to midnight.
    val endMinute =
        if (
            event.displayStartDate() == event.displayEndDate()
        ) minuteOfDay(event.endEpochMillis) else 24 * 60
    val visualMinutes = endMinute - startMinute
    // A zero or negative span on the card falls back to the real length.
    val actualMinutes = if (visualMinutes > 0) {
        visualMinutes
    } else {
        ((event.endEpochMillis - event.startEpochMillis) / 60_000).toInt()
    }
    // At least 20 minutes so short events stay visible, but never past midnight. Example: 09:00 to
    // 09:05 gives (540, 20); a start at 23:50 gives maxDuration 10, so 10.
    val durationMinutes = actualMinutes
        .coerceIn(minOf(20, maxDuration), maxDuration)

    return startMinute to durationMinutes
}

/**
 * Lets the element drag event in mode; the gesture restarts whenever editing, event, mode or a
 * size changes.
 */
internal fun Modifier.calendarGridDrag(
    editing: CalendarGridEditing,
    event: CalendarEvent,
    mode: CalendarGridDrag,
    dayWidthPx: Int,
    hourHeightPx: Int,
): Modifier {
    return pointerInput(editing, event, mode, dayWidthPx, hourHeightPx) {
        // accumulated is the total offset since drag start, which is what dragByPixels expects;
        // active is true only for a drag that beginDrag accepted.
        var accumulated = Offset.Zero
        var active = false

        fun finish(cancelled: Boolean) {
            // The guard makes finish act once per drag, whether it is reached from end, cancel or
            // the finally block.
            if (!active) return
            active = false
            editing.endDrag(cancelled)
        }

        try {
            detectDragGestures(
                onDragStart = {
                    accumulated = Offset.Zero
                    active = editing.beginDrag(event)
                },
                onDragEnd = { finish(cancelled = false) },
                onDragCancel = { finish(cancelled = true) },
                onDrag = { change, dragAmount ->
                    if (active) {
                        // Consuming marks the change as taken for other pointer handlers.
                        change.consume()
                        accumulated += dragAmount
                        editing.dragByPixels(
                            mode,
                            accumulated.x,
                            accumulated.y,
                            dayWidthPx.toFloat(),
                            hourHeightPx.toFloat(),
                        )
                    }
                },
            )
        } finally {
            // When the gesture coroutine ends without onDragEnd, for example after a key change,
            // an open drag is cancelled so the anchor does not stay set.
            finish(cancelled = true)
        }
    }
}

/**
 * Moves or resizes a timed event within its display day; days are used only by MOVE. All-day lane
 * events go to calendarGridDragDayBar.
 */
internal fun calendarGridDragTime(
    event: CalendarEvent,
    mode: CalendarGridDrag,
    days: Int,
    minutes: Int,
): CalendarEvent {
    if (calendarEventUsesAllDayLane(event)) {
        return calendarGridDragDayBar(event, mode, days)
    }
    val durationMillis = (event.endEpochMillis - event.startEpochMillis).coerceAtLeast(0)
    // Resizing keeps at least the current length clamped to 1 to 15 minutes: 5 minutes stays 5, 2
    // hours gives 15, and 0 gives 1.
    val minimumDuration = durationMillis.coerceAtLeast(60_000).coerceAtMost(15 * 60_000)
    val offsetMillis = minutes.toLong() * 60_000
    // Midnight to midnight of the event's display start date bounds START and END.
    val dayStart = requireNotNull(calendarInputEpochMillis(event.displayStartDate(), "00:00"))
    val dayEnd = shiftCalendarDays(dayStart, 1, "")
    return when (mode) {
        // The event keeps its length and is clamped inside the target day. Example: a one-hour
        // event at 22:30 moved 120 minutes would start at 00:30, so it stops at 23:00; an event
        // longer than a day is pinned to midnight.
        CalendarGridDrag.MOVE -> {
            val movedDayStart = shiftCalendarDays(dayStart, days.toLong(), "")
            val movedDayEnd = shiftCalendarDays(movedDayStart, 1, "")
            val newStart = (shiftCalendarDays(event.startEpochMillis, days.toLong(), "") + offsetMillis)
                .coerceIn(
                    movedDayStart,
                    (movedDayEnd - durationMillis).coerceAtLeast(movedDayStart),
                )
            event.copy(
                startEpochMillis = newStart,
                endEpochMillis = newStart + durationMillis,
            )
        }
        // The start stays between midnight and the end minus the minimum length.
        CalendarGridDrag.START -> event.copy(
            startEpochMillis = (event.startEpochMillis + offsetMillis)
                .coerceIn(dayStart, (event.endEpochMillis - minimumDuration).coerceAtLeast(dayStart)),
        )
        // The end stays between the start plus the minimum length and the next midnight.
        CalendarGridDrag.END -> event.copy(
            endEpochMillis = (event.endEpochMillis + offsetMillis)
                .coerceIn((event.startEpochMillis + minimumDuration).coerceAtMost(dayEnd), dayEnd),
        )
    }
}

/**
 * Shifts all-day lane events by whole days; a zero shift returns the event unchanged.
 */
private fun calendarGridDragDayBar(
    event: CalendarEvent,
    mode: CalendarGridDrag,
    days: Int,
): CalendarEvent {
    if (days == 0) return event
    // All-day events shift in their own zone; others use an empty zone id.
    val timeZoneId = event.timeZoneId.takeIf { event.allDay }.orEmpty()
    val oldStart = event.startEpochMillis
    val oldEnd = event.endEpochMillis
    // Timed events keep a minimum length between one and fifteen minutes.
    val minimumDuration = (oldEnd - oldStart).coerceIn(60_000, 15 * 60_000)
    fun shift(epochMillis: Long, offset: Int): Long {
        val shifted = shiftCalendarDays(epochMillis, offset.toLong(), timeZoneId)
        // All-day boundaries are snapped to midnight of the shifted date.
        return if (event.allDay) {
            requireNotNull(calendarInputEpochMillis(calendarInputDate(shifted, timeZoneId), "00:00", timeZoneId))
        } else {
            shifted
        }
    }
    return when (mode) {
        CalendarGridDrag.MOVE -> {
            val newStart = shift(oldStart, days)
            val movedEnd = shift(oldEnd, days)
            // If the moved end is not after the start, all-day events get one day and timed ones
            // get the minimum length.
            val endFallback = if (event.allDay) shift(newStart, 1) else newStart + minimumDuration
            event.copy(
                startEpochMillis = newStart,
                endEpochMillis = if (movedEnd > newStart) movedEnd else endFallback,
            )
        }
        CalendarGridDrag.START -> {
            // The start may not pass one day before the end for all-day events, or the end minus
            // the minimum for timed ones.
            val latestStart = if (event.allDay) {
                shift(oldEnd, -1)
            } else {
                oldEnd - minimumDuration
            }
            event.copy(
                startEpochMillis = shift(oldStart, days).coerceAtMost(latestStart),
            )
        }
        CalendarGridDrag.END -> {
            // Likewise, the end stays at least a day, or the minimum, after the start.
            val earliestEnd = if (event.allDay) {
                shift(oldStart, 1)
            } else {
                oldStart + minimumDuration
            }
            event.copy(
                endEpochMillis = shift(oldEnd, days).coerceAtLeast(earliestEnd),
            )
        }
    }
}
