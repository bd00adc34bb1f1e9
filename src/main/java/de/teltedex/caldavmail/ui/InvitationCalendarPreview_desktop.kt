package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MailPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.calendarBaseUid
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

// Desktop side of the invitation preview: the week view of the enlarged preview, its dialog
// controls and the layout helpers of the time excerpt.

/**
 * The scope calendar deliveries and cancellations run in: they go on after the screen that started
 * them is left. The default is one scope for the whole program.
 */
val LocalCalendarCancellationScope = staticCompositionLocalOf<CoroutineScope> { CoroutineScope(SupervisorJob() + Dispatchers.IO) }

/**
 * Reads the selected sources' events of the window from the store, and the stored copies of the
 * invitation (same base UID, any date) among them; a failed read marks the data failed.
 */
internal suspend fun watchInvitationChanges(
    store: CalendarEventStore,
    selected: Set<String>,
    window: CalendarWindow,
    uid: String,
    local: MutableState<InvitationPreviewData>,
) {
    // A failed read still sets ready, so the preview stops waiting and shows the failure with no
    // events.
    local.value = try {
        val events = store.load(selected, window.fromEpochMillis, window.toEpochMillis, false)
        // The stored copies are taken from the whole store, not just the window, so copies on
        // other dates are found. Deleted records and unselected sources are skipped.
        val stored = store.snapshot().records
            .filter { !it.deleted && it.sourceId in selected && calendarBaseUid(it.event) == uid }
            .map { it.event }
        InvitationPreviewData(events = events, ready = true, stored = stored)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        InvitationPreviewData(ready = true, failed = true)
    }
}

/** End of the focused range: the focus plus the day the enlarged preview opens on. */
internal fun invitationPreviewFocusEnd(focusEpochMillis: Long, preferences: MailPreferences): Long =
    calendarDayWindowAt(focusEpochMillis, 1, 0).toEpochMillis

/**
 * Side-by-side columns for overlapping timed events: each event takes the first column free at its
 * start; events of one overlapping cluster share the cluster's column count.
 */
internal fun overlapLayouts(events: List<CalendarEvent>): List<CalendarTimedEventLayout> {
    // Ties on start put the longer event first, so it takes the lower column.
    val sorted = events.sortedWith(compareBy<CalendarEvent> { it.startEpochMillis }.thenByDescending { it.endEpochMillis })
    val result = mutableListOf<CalendarTimedEventLayout>()
    var cluster = mutableListOf<Pair<CalendarEvent, Int>>()
    val columnEnds = mutableListOf<Long>()
    var clusterEnd = Long.MIN_VALUE
    fun flush() {
        // Count is the highest column plus one, for example columns 0, 1, 1 give 2. An empty
        // cluster gives 0.
        val count = (cluster.maxOfOrNull { it.second } ?: -1) + 1
        cluster.forEach { (event, column) -> result += CalendarTimedEventLayout(event, column, count) }
        cluster = mutableListOf()
        // Column ends reset, so the next cluster starts again from column 0.
        columnEnds.clear()
    }
    sorted.forEach { event ->
        if (cluster.isNotEmpty() && event.startEpochMillis >= clusterEnd) flush()
        // Reuses the first column whose last event has ended by this start, otherwise opens a new
        // column.
        val column = columnEnds.indexOfFirst { it <= event.startEpochMillis }.takeIf { it >= 0 } ?: columnEnds.size
        if (column == columnEnds.size) columnEnds += event.endEpochMillis else columnEnds[column] = event.endEpochMillis
        cluster += event to column
        clusterEnd = if (cluster.size == 1) event.endEpochMillis else maxOf(clusterEnd, event.endEpochMillis)
    }
    // The last cluster is flushed here, since no later event triggers it.
    if (cluster.isNotEmpty()) flush()
    return result
}

/** Fill of a timed event block: busy in the calendar colour, free and tentative pale, declined grey. */
internal fun Modifier.calendarTimedEventFill(tint: Color, event: CalendarEvent): Modifier {
    val fill = when {
        // Declined wins over free and tentative.
        event.participationStatus == InvitationAnswer.DECLINED -> Color(0xFFECECEC)
        event.showAs == CalendarShowAs.FREE || event.participationStatus == InvitationAnswer.TENTATIVE -> tint.copy(alpha = 0.25f)
        else -> tint
    }
    return background(fill, RoundedCornerShape(4.dp))
}

/** The design symbols as text glyphs (the desktop has no symbol font); the description is for screen readers. */
private val morgaSymbolGlyphs = mapOf("calendar_view_week" to "\u25A6")

@Composable
internal fun MorgaSymbolIcon(name: String, contentDescription: String?) {
    // An unknown name is shown as its own text. Without a description no semantics are set.
    Text(morgaSymbolGlyphs[name] ?: name, modifier = Modifier.semantics { contentDescription?.let { this.contentDescription = it } })
}

/** Leaves (or enters) the enlarged preview. */
@Composable
internal fun PlatformAdaptiveFullscreenButton(fullscreen: Boolean, enabled: Boolean, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) { Text(tr(if (fullscreen) "common.close" else "invitation.preview_open")) }
}

/** Asks for one date (dd.MM.yyyy); an unreadable date keeps the dialog open. */
@Composable
internal fun SingleDateSelectionDialog(
    initialDate: String,
    title: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    var date by remember(initialDate) { mutableStateOf(initialDate) }
    // The entry counts as valid when it parses as a date at midnight.
    val valid = calendarInputEpochMillis(date, "00:00") != null
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(date, { date = it }, singleLine = true, isError = !valid) },
        confirmButton = { TextButton(enabled = valid, onClick = { onSelect(date); onDismiss() }) { Text(tr("common.ok")) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}

/**
 * The week view of the enlarged invitation preview on the desktop: the week of the focused start
 * with the given temporary events (the invitation, its stored copies and the calendar's events).
 * A double click on an event hands it to [onTemporaryEventSelected]; with
 * [allowTemporarySourceEventEdit] the proposed time (resource "@invitation-time-proposal") is
 * selected with a click and moved or resized by dragging, and the dropped copy goes to
 * [onEventDragEnd]. The visible range is reported through [onEventRange], so the caller loads the
 * events of that week. The desktop grid has no slot selection, so [onCreateEventEnd] is not called
 * here. The permission, cache, inset and cancellation options belong to the touch calendar and
 * have no effect here.
 */
@Composable
internal fun PlatformCalendarView(
    invitationCacheScope: String,
    preferences: MailPreferences,
    permissionGranted: Boolean,
    requestPermissionOnAvailable: Boolean,
    temporaryEvents: List<CalendarEvent>,
    temporaryCalendarId: String,
    allowTemporarySourceEventEdit: Boolean,
    inlineSelectionEnabled: Boolean,
    focusedStartEpochMillis: Long,
    focusedEndEpochMillis: Long,
    showCalendarNavigation: Boolean,
    keepImportedDayRequested: Boolean,
    onEventRange: (Long?, Long?) -> Unit,
    onCreateEventEnd: (Long, Long) -> Unit = { _, _ -> },
    onTemporaryEventSelected: (CalendarEvent) -> Unit,
    onEventDragEnd: (CalendarEvent) -> Unit,
    bottomContentInset: Dp,
    requestEventEdit: CalendarEvent?,
    requestSettings: Int,
    selectionCancellationRevision: Int,
    cancellationScope: CoroutineScope,
) {
    val i18n = LocalMorgaI18n.current
    // Seven-day window at the focused start, recomputed only when that start changes.
    val window = remember(focusedStartEpochMillis) { calendarDayWindowAt(focusedStartEpochMillis, 7, 0) }
    // Reported on first composition and on every window change, so the caller can load the events
    // of the new week.
    LaunchedEffect(window) { onEventRange(window.fromEpochMillis, window.toEpochMillis) }
    val byDay = remember(window, temporaryEvents) { calendarEventsByDay(window, temporaryEvents) }
    // The editing state is created once. The drag callback reads through this updated state, so a
    // new onEventDragEnd is used without recreating it.
    val dragEnd by rememberUpdatedState(onEventDragEnd)
    val gridEditing = remember { CalendarGridEditing(onDragFinished = { dragEnd(it) }) }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(window.rangeLabel, modifier = Modifier.padding(horizontal = 4.dp))
        // Only the proposed-time event is editable, and only when source edits are allowed. Every
        // other event can only be selected.
        CalendarDayGrid(window, byDay, i18n, gridEditing, { allowTemporarySourceEventEdit && it.resourceId == "@invitation-time-proposal" }, Modifier.weight(1f).fillMaxWidth(), onTemporaryEventSelected)
    }
}
