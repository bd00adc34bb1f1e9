package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.sameStoredOccurrence
import kotlin.math.roundToInt

internal class CalendarGridEditing(
    private val onDragFinished: (CalendarEvent) -> Unit = {},
) {
    var active by mutableStateOf(false)
    var selection by mutableStateOf<CalendarGridTimeChange?>(null)
    var history by mutableStateOf<List<CalendarGridTimeChange>>(emptyList())
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var dragAnchor by mutableStateOf<CalendarEvent?>(null)
        private set

    val preview: CalendarEvent?
        get() = selection?.proposed?.takeIf { dragAnchor != null && it != dragAnchor }

    fun select(event: CalendarEvent?) {
        selection = event?.let(::CalendarGridTimeChange)
    }

    // Starts only when not busy, no drag is running and the event is the current proposed time.
    fun beginDrag(event: CalendarEvent): Boolean {
        val selected = selection ?: return false
        if (busy || dragAnchor != null || selected.proposed != event) return false
        dragAnchor = event
        return true
    }

    fun drag(mode: CalendarGridDrag, days: Int, minutes: Int) {
        val anchor = dragAnchor ?: return
        selection = selection?.copy(proposed = calendarGridDragTime(anchor, mode, days, minutes))
    }

    fun dragByPixels(mode: CalendarGridDrag, x: Float, y: Float, dayWidth: Float, hourHeight: Float) {
        val anchor = dragAnchor ?: return
        val dayLane = calendarEventUsesAllDayLane(anchor)
        // Timed events move across days only in MOVE mode; resizing a timed event changes minutes
        // only, while all-day events never change minutes.
        val days = if (dayLane || mode == CalendarGridDrag.MOVE) (x / dayWidth).roundToInt() else 0
        // Vertical movement snaps to quarter hours.
        val minutes = if (dayLane) 0 else ((y / hourHeight) * 4f).roundToInt() * 15
        drag(mode, days, minutes)
    }

    // A cancelled drag restores the anchor; otherwise the callback fires only if the drop differs
    // from where the drag began.
    fun endDrag(cancelled: Boolean) {
        val anchor = dragAnchor ?: return
        if (cancelled) selection = selection?.copy(proposed = anchor)
        dragAnchor = null
        if (cancelled) return
        selection?.proposed
            ?.takeIf { it != anchor }
            ?.let(onDragFinished)
    }

    // While a drag runs, the grid shows the selected occurrence at its anchor, and the moved copy
    // comes from preview.
    fun eventInGrid(event: CalendarEvent): CalendarEvent {
        val edit = selection ?: return event
        return if (sameStoredOccurrence(event, edit.original)) {
            dragAnchor ?: edit.proposed
        } else {
            event
        }
    }

    // Drops the newest change, then updates the latest remaining change for this occurrence only
    // if its times match the restored event.
    fun recordUndo(restored: CalendarEvent) {
        val nextHistory = history.dropLast(1)
        val index = nextHistory.indexOfLast { sameStoredOccurrence(it.proposed, restored) }
        val top = nextHistory.getOrNull(index)
        history = if (top != null && top.proposed.startEpochMillis == restored.startEpochMillis &&
            top.proposed.endEpochMillis == restored.endEpochMillis
        ) {
            nextHistory.toMutableList().also { it[index] = top.copy(proposed = restored) }
        } else {
            nextHistory
        }
    }

    // Rebases every stored change onto the new revision so later writes match the stored resource.
    fun advanceResourceRevision(expected: CalendarEvent, revision: String) {
        history = history.map { change ->
            change.copy(proposed = afterGridResourceWrite(change.proposed, expected, revision))
        }
        selection = selection?.let { change ->
            CalendarGridTimeChange(
                original = afterGridResourceWrite(change.original, expected, revision),
                proposed = afterGridResourceWrite(change.proposed, expected, revision),
            )
        }
    }
}
