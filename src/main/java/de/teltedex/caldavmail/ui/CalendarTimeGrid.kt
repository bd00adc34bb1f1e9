package de.teltedex.caldavmail.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.sameStoredOccurrence

/** The colours of the grid days: today, Saturday and Sunday (as the calendar preferences give them), and the calendar colours. */
internal data class CalendarGridColors(val today: Color, val saturday: Color, val sunday: Color, val calendars: (String) -> Color)

/**
 * The all-day lane of the visible days: each event spans its days (clipped to the window) in the
 * first lane free on all of them; longer and earlier events are placed first.
 */
internal fun calendarAllDayLayouts(window: CalendarWindow, events: List<CalendarEvent>): List<CalendarAllDayEventLayout> {
    /**
     * One row per lane, one flag per visible day marking it taken. Example with 7 days: A on days
     * -2..3 is clipped to 0..3 in lane 0. B on 2..5 collides on days 2 and 3 and opens lane 1. C
     * on 4..6 fits back into lane 0.
     */
    val lanes = mutableListOf<BooleanArray>()
    /**
     * Events with no day inside the window are dropped. The rest go by start day, and at an equal
     * start the one ending later goes first, so the longer bar takes the lower lane.
     */
    return events.map { it to calendarEventDayRange(it, window) }
        .filter { (_, range) -> range.last >= 0 && range.first < window.dayCount }
        .sortedWith(compareBy<Pair<CalendarEvent, IntRange>> { it.second.first }.thenByDescending { it.second.last })
        .map { (event, range) ->
            val days = range.first.coerceAtLeast(0)..range.last.coerceAtMost(window.dayCount - 1)
            // indexOfFirst gives -1 when every lane is taken on some day. A new lane is then
            // appended, and its index is the size before appending.
            val lane = lanes.indexOfFirst { used -> days.none { used[it] } }.takeIf { it >= 0 }
                ?: lanes.size.also { lanes += BooleanArray(window.dayCount) }
            days.forEach { lanes[lane][it] = true }
            // The end is exclusive: a bar on days 0..3 becomes start 0, end 4.
            CalendarAllDayEventLayout(event, days.first, days.last + 1, lane)
        }
}

private fun calendarDayBackground(kind: CalendarDayKind, colors: CalendarGridColors): Color = when (kind) {
    CalendarDayKind.TODAY -> colors.today
    CalendarDayKind.SATURDAY -> colors.saturday
    CalendarDayKind.SUNDAY -> colors.sunday
    else -> Color.White
}

/** Text on a card: white on a busy card in the calendar colour, dark on a pale one. */
private fun calendarCardText(event: CalendarEvent): Color = when {
    // Declined is tested first, so a declined event stays grey even when it is free or tentative.
    event.participationStatus == InvitationAnswer.DECLINED -> Color(0xFF777777)
    event.showAs == CalendarShowAs.FREE || event.participationStatus == InvitationAnswer.TENTATIVE -> Color(0xFF1D3F66)
    else -> Color.White
}

/**
 * One event card of the grid in its calendar's colour: a click selects it, a double click opens
 * it; the selected card of a writable calendar is moved by its body and resized by its edges.
 */
@Composable
private fun CalendarGridCard(
    stored: CalendarEvent,
    label: String,
    colors: CalendarGridColors,
    gridEditing: CalendarGridEditing,
    canEdit: (CalendarEvent) -> Boolean,
    dayWidthPx: Int,
    hourHeightPx: Int,
    fontSize: Float,
    onOpen: (CalendarEvent) -> Unit,
    modifier: Modifier,
    titlePrefix: String = "",
) {
    // The stored event gives identity: selection, colour, edit check and opening. Title, text
    // colour, fill and drags use the event as the grid shows it.
    val event = gridEditing.eventInGrid(stored)
    // Without a selection the let yields null, so == true turns that into false.
    val selected = gridEditing.selection?.original?.let { stored.sameStoredOccurrence(it) } == true
    val draggable = selected && !gridEditing.busy && canEdit(stored)
    val foreground = calendarCardText(event)
    Box(
        modifier
            .calendarTimedEventFill(colors.calendars(stored.calendarId), event)
            .then(if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.tertiary, RoundedCornerShape(4.dp)) else Modifier)
            .combinedClickable(onClick = { gridEditing.select(stored) }, onDoubleClick = { onOpen(stored) })
            .then(if (draggable) Modifier.calendarGridDrag(gridEditing, event, CalendarGridDrag.MOVE, dayWidthPx, hourHeightPx) else Modifier),
    ) {
        Column {
        Text(titlePrefix + event.title.ifBlank { tr("calendar.version_untitled") }, fontSize = fontSize.sp, color = foreground, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(horizontal = 3.dp))
        if (label.isNotEmpty()) Text(label, fontSize = 9.sp, color = foreground, maxLines = 1, modifier = Modifier.padding(horizontal = 3.dp))
        // While dragging, the card shows the time it will get on the drop.
        gridEditing.preview?.takeIf { selected }?.let { preview ->
            Text("→ " + calendarInputTime(preview.startEpochMillis) + " – " + calendarInputTime(preview.endEpochMillis), fontSize = 9.sp, color = foreground)
        }
        }
        // The handles lie on the card's top and bottom edges, however tall the card and its texts; a selected card's texts keep their place.
        if (draggable) Box(Modifier.align(Alignment.TopStart).fillMaxWidth().height(5.dp).calendarGridDrag(gridEditing, event, CalendarGridDrag.START, dayWidthPx, hourHeightPx))
        if (draggable) Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(5.dp).calendarGridDrag(gridEditing, event, CalendarGridDrag.END, dayWidthPx, hourHeightPx))
    }
}

/**
 * Week and two weeks: the day heads, the all-day lane (more than three lanes fold behind "+n") and
 * the timed events on the hour axis, side by side where they overlap. The body scrolls to the
 * calendar's start hour; a double click on an empty hour starts a new event there.
 */
@Composable
internal fun CalendarWeekTimeGrid(
    window: CalendarWindow,
    events: List<CalendarEvent>,
    undatedTasks: List<CalendarEvent>,
    startHour: Int,
    colors: CalendarGridColors,
    showTimeBuffers: Boolean,
    gridEditing: CalendarGridEditing,
    canEdit: (CalendarEvent) -> Boolean,
    onOpen: (CalendarEvent) -> Unit,
    onNewEvent: (Long) -> Unit,
    onVisibleDay: (Int) -> Unit,
    modifier: Modifier,
) {
    val i18n = LocalMorgaI18n.current
    val hourHeight = 48.dp
    val axisWidth = 44.dp
    val hourHeightPx = with(LocalDensity.current) { hourHeight.roundToPx() }
    val vertical = rememberScrollState()
    // These start at -1 and 0, which no real start hour or pixel height equals.
    val previousStartHour = remember { mutableIntStateOf(-1) }
    val previousHourHeightPx = remember { mutableIntStateOf(0) }
    LaunchedEffect(startHour, hourHeightPx, window.fromEpochMillis) {
        scrollToStartHour(startHour, vertical, hourHeightPx, previousStartHour, previousHourHeightPx)
    }
    val allDay = remember(window, events, undatedTasks) {
        // All-day ranges and undated tasks go to the all-day lane. The timed list drops both
        // groups, so no event of events is drawn twice.
        calendarAllDayLayouts(window, events.filter(calendarAllDayEventRanges) + undatedTasks)
    }
    val timed = remember(window, events, undatedTasks) {
        calendarEventsByDay(window, events.filterNot(calendarAllDayEventRanges).filterNot { it in undatedTasks }).map(::overlapLayouts)
    }
    val lanes = CalendarTimeGridLanes(
        allDayMaximum = (allDay.maxOfOrNull { it.lane } ?: -1) + 1,
        selectedLane = allDay.firstOrNull { layout -> gridEditing.selection?.original?.let { layout.event.sameStoredOccurrence(it) } == true }?.lane,
        showUndated = undatedTasks.isNotEmpty(),
    )
    val allDayExpanded = remember { mutableStateOf(false) }
    LaunchedEffect(lanes.allDayMaximum) { collapseAllDayWhenFew(lanes.allDayMaximum, allDayExpanded) }
    // Collapsed, at least three lanes show, or more if the selected bar lies lower, capped at the
    // total. Example: 5 lanes with the selection in lane 4 show 5; no selection shows 3; only 2
    // lanes show 2.
    val shownLanes = if (allDayExpanded.value) lanes.allDayMaximum else minOf(lanes.allDayMaximum, maxOf(3, (lanes.selectedLane ?: 0) + 1))
    val bodyDays = rememberLazyListState()
    val reportVisibleDay = rememberUpdatedState(onVisibleDay)
    // The effect keys only on the list state. rememberUpdatedState lets it call the newest
    // onVisibleDay without restarting.
    LaunchedEffect(bodyDays) { observeVisibleDay(true, bodyDays, reportVisibleDay) }
    BoxWithConstraints(modifier) {
        // The day count is taken as at least 1, so an empty window does not divide by zero.
        val dayWidth = (maxWidth - axisWidth) / window.dayCount.coerceAtLeast(1)
        val dayWidthPx = with(LocalDensity.current) { dayWidth.roundToPx().coerceAtLeast(1) }
        val fontSize = calendarGridEventFontSize(window.dayCount)
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth()) {
                Box(Modifier.width(axisWidth).clickable(enabled = lanes.allDayMaximum > 3) { allDayExpanded.value = !allDayExpanded.value }) {
                    // Counts the hidden lanes: 6 lanes with 3 shown read "+3".
                    if (lanes.allDayMaximum > 3) Text(if (allDayExpanded.value) "−" else "+${lanes.allDayMaximum - shownLanes}", fontSize = 11.sp)
                }
                for (day in 0 until window.dayCount) {
                    val kind = calendarDayKind(window, day)
                    Text(
                        calendarDayLabel(window, day, i18n.language.code),
                        fontSize = 12.sp,
                        fontWeight = if (kind == CalendarDayKind.TODAY) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.width(dayWidth).background(calendarDayBackground(kind, colors)).padding(4.dp),
                    )
                }
            }
            // The all-day lane: one row a lane, a bar across the days an event covers.
            Box(Modifier.fillMaxWidth().height((22 * shownLanes).dp + 2.dp).border(0.5.dp, Color(0xFFD0D5DD))) {
                allDay.filter { it.lane < shownLanes }.forEach { layout ->
                    CalendarGridCard(
                        layout.event, "", colors, gridEditing, canEdit, dayWidthPx, hourHeightPx, 10f, onOpen,
                        Modifier.offset(x = axisWidth + dayWidth * layout.startPage, y = (22 * layout.lane).dp + 1.dp)
                            .width(dayWidth * (layout.endPageExclusive - layout.startPage) - 2.dp).height(20.dp),
                    )
                }
            }
            // The hour labels and the day columns share one vertical scroll, so they move
            // together.
            Row(Modifier.fillMaxWidth().weight(1f).verticalScroll(vertical)) {
                Column(Modifier.width(axisWidth)) {
                    for (hour in 0 until 24) {
                        Text("%02d:00".format(hour), fontSize = 10.sp, color = Color(0xFF667085), modifier = Modifier.height(hourHeight))
                    }
                }
                // Inside verticalScroll the height is unbounded, so the row is given all 24 hours.
                // The user cannot scroll it sideways, but its state still reports the visible day.
                LazyRow(state = bodyDays, userScrollEnabled = false, modifier = Modifier.height(hourHeight * 24).fillMaxWidth()) {
                    items(window.dayCount) { day ->
                        CalendarTimedDay(
                            window, day, timed.getOrElse(day) { emptyList() }, colors, showTimeBuffers, hourHeight, hourHeightPx,
                            dayWidth, dayWidthPx, fontSize, gridEditing, canEdit, onOpen, onNewEvent,
                        )
                    }
                }
            }
        }
    }
}

/** One day column of the hour axis with its timed events; a double click on a free hour starts a new event. */
@Composable
private fun CalendarTimedDay(
    window: CalendarWindow,
    day: Int,
    layouts: List<CalendarTimedEventLayout>,
    colors: CalendarGridColors,
    showTimeBuffers: Boolean,
    hourHeight: Dp,
    hourHeightPx: Int,
    dayWidth: Dp,
    dayWidthPx: Int,
    fontSize: Float,
    gridEditing: CalendarGridEditing,
    canEdit: (CalendarEvent) -> Boolean,
    onOpen: (CalendarEvent) -> Unit,
    onNewEvent: (Long) -> Unit,
) {
    val dayStart = calendarCellStart(window, day, 0)
    val minuteHeight = hourHeight / 60
    Box(
        Modifier.width(dayWidth).fillMaxHeight().background(calendarDayBackground(calendarDayKind(window, day), colors))
            .border(0.5.dp, Color(0xFFD0D5DD))
            .pointerInput(window, day, hourHeightPx) {
                // The tap's y divided by the hour height, truncated, is the hour. With 96 px an
                // hour, y = 250 gives hour 2 and a new event at 02:00 that day.
                detectTapGestures(onDoubleTap = { offset -> onNewEvent(calendarCellStart(window, day, (offset.y / hourHeightPx).toInt())) })
            },
    ) {
        for (hour in 1 until 24) Box(Modifier.offset(y = hourHeight * hour).fillMaxWidth().height(0.5.dp).background(Color(0xFFE4E7EC)))
        layouts.forEach { layout ->
            val event = layout.event
            // Minutes are clamped to the day, so an event from the day before starts at the top
            // and one past midnight ends at the bottom. The end is at least 20 minutes after the
            // start but never past 24:00: 10:00–10:05 is drawn to 10:20, and 23:50–00:10 to 24:00.
            val startMinutes = ((event.startEpochMillis - dayStart) / 60_000L).coerceIn(0L, 24 * 60L).toInt()
            val endMinutes = ((event.endEpochMillis - dayStart) / 60_000L).coerceIn(minOf(startMinutes + 20L, 24 * 60L), 24 * 60L).toInt()
            // Overlapping events share the day width. The column count is taken as at least 1.
            val columnWidth = dayWidth / layout.columnCount.coerceAtLeast(1)
            // The shown buffer times lie pale before and after the event.
            event.teamTimeBuffers?.takeIf { showTimeBuffers }?.let { buffers ->
                val before = buffers.beforeMinutes ?: 0
                val after = buffers.afterMinutes ?: 0
                val tint = colors.calendars(event.calendarId).copy(alpha = 0.15f)
                // Emitted before the card, so the card is drawn over the band.
                Box(Modifier.offset(columnWidth * layout.column, minuteHeight * (startMinutes - before).coerceAtLeast(0)).width(columnWidth - 2.dp).height(minuteHeight * (endMinutes - startMinutes + before + after)).background(tint))
            }
            CalendarGridCard(
                event, calendarInputTime(event.startEpochMillis) + " – " + calendarInputTime(event.endEpochMillis), colors,
                gridEditing, canEdit, dayWidthPx, hourHeightPx, fontSize, onOpen,
                Modifier.offset(columnWidth * layout.column, minuteHeight * startMinutes).width(columnWidth - 2.dp).height(minuteHeight * (endMinutes - startMinutes)),
            )
        }
    }
}

/** The first item of the month's week list: item 10000 is the current week. */
internal const val CalendarMonthWeekOrigin = 10000

/**
 * The month: weeks scrolling without end (item [CalendarMonthWeekOrigin] is this week), six to the
 * height, each laid out by [calendarWeekLayout] with the undated tasks below the all-day bars; the
 * week whose rows fill the top decides the month shown in the header.
 */
@Composable
internal fun CalendarMonthWeeks(
    listState: LazyListState,
    events: List<CalendarEvent>,
    undatedTasks: List<CalendarEvent>,
    colors: CalendarGridColors,
    monthLabel: MutableState<String>,
    onFocusWeek: (Int) -> Unit,
    gridEditing: CalendarGridEditing,
    onOpen: (CalendarEvent) -> Unit,
    modifier: Modifier,
) {
    val i18n = LocalMorgaI18n.current
    BoxWithConstraints(modifier) {
        val rowHeight = maxHeight / 6
        val rowHeightPx = with(LocalDensity.current) { rowHeight.roundToPx().coerceAtLeast(1) }
        val dayWidth = maxWidth / 7
        val dayWidthPx = with(LocalDensity.current) { dayWidth.roundToPx().coerceAtLeast(1) }
        val laneHeight = 18.dp
        // Bar lanes that fit below the day number, at least one: 110 dp rows give (110 − 20) / 18,
        // so 5 lanes.
        val rowCapacity = ((rowHeight - 20.dp) / laneHeight).toInt().coerceAtLeast(1)
        // The effect restarts only on a new list state, row height or language. It still calls the
        // newest onFocusWeek.
        val focusWeek by rememberUpdatedState(onFocusWeek)
        LaunchedEffect(listState, rowHeightPx, i18n.language.code) {
            syncWeekGridMonth(listState, rowHeightPx, { focusWeek(it) }, 6, i18n.language.code, {}, monthLabel)
        }
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            // Twice the origin gives 10000 weeks before and after this week. Item i is offset by
            // (i − 10000) × 7 days, so item 10001 is next week.
            items(2 * CalendarMonthWeekOrigin) { index ->
                val week = remember(index) { calendarDayWindow(7, (index - CalendarMonthWeekOrigin) * 7) }
                val layout = remember(week, events, undatedTasks, rowCapacity) { calendarWeekLayout(week, 0, events, rowCapacity, undatedTasks) }
                Box(Modifier.fillMaxWidth().height(rowHeight)) {
                    Row(Modifier.fillMaxSize()) {
                        for (day in 0 until 7) {
                            val kind = calendarDayKind(week, day)
                            Column(Modifier.width(dayWidth).fillMaxHeight().background(calendarDayBackground(kind, colors)).border(0.5.dp, Color(0xFFD0D5DD))) {
                                Row {
                                    Text(calendarDayNumber(week, day), fontSize = 12.sp, fontWeight = if (kind == CalendarDayKind.TODAY) FontWeight.Bold else FontWeight.Normal, modifier = Modifier.padding(horizontal = 4.dp))
                                    // A day whose number reads "1" also shows the month label.
                                    if (calendarDayNumber(week, day) == "1") Text(calendarMonthLabel(week, day, i18n.language.code), fontSize = 11.sp, color = Color(0xFF667085))
                                    layout.hiddenByDay[day].takeIf { it > 0 }?.let { Text("+$it", fontSize = 11.sp, modifier = Modifier.padding(start = 4.dp)) }
                                }
                            }
                        }
                    }
                    layout.bars.forEach { bar ->
                        val label = if (bar.event.allDay || bar.spansDays || bar.event in undatedTasks) "" else calendarInputTime(bar.event.startEpochMillis) + " "
                        // The time label belongs to the card's text; the selection keeps the event as read. The month has no
                        // drag rule: a click selects, a double click opens, times and days change in the week view or the editor.
                        CalendarGridCard(
                            bar.event, "", colors, gridEditing, { false }, dayWidthPx, rowHeightPx, 10f, onOpen,
                            Modifier.offset(dayWidth * bar.days.first, 18.dp + laneHeight * bar.lane).width(dayWidth * (bar.days.last - bar.days.first + 1) - 2.dp).height(laneHeight - 2.dp),
                            titlePrefix = label,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The year: its twelve months, each with its weekday heads and day numbers; a day with events is
 * marked in the colour of its first calendars, and a click on it opens that week.
 */
@Composable
internal fun CalendarYearGrid(
    window: CalendarWindow,
    events: List<CalendarEvent>,
    colors: CalendarGridColors,
    onOpenDay: (Long) -> Unit,
    modifier: Modifier,
) {
    val i18n = LocalMorgaI18n.current
    val byDate = remember(window, events) {
        // Keyed by the date text from calendarInputDate, the same key the month grid days carry as
        // date.
        calendarEventsByDay(window, events).mapIndexed { day, dayEvents -> calendarInputDate(calendarCellStart(window, day, 0)) to dayEvents }.toMap()
    }
    // The year of the window is the one of its middle day (the window starts on the Monday before 1 January).
    val year = calendarInputDate(calendarCellStart(window, window.dayCount / 2, 0)).takeLast(4)
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (quarter in 0 until 4) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (column in 0 until 3) {
                    // Quarter and column give the month index 0 to 11: quarter 2, column 1 is
                    // index 7.
                    val grid = remember(year, quarter, column, i18n.language.code) { calendarMonthGrid("01.01.$year", quarter * 3 + column, i18n.language.code) }
                    Column(Modifier.weight(1f)) {
                        Text(grid.label, style = MaterialTheme.typography.titleSmall)
                        Row { grid.weekdayLabels.forEach { Text(it, fontSize = 10.sp, color = Color(0xFF667085), modifier = Modifier.weight(1f)) } }
                        grid.days.chunked(7).forEach { week ->
                            Row {
                                week.forEach { day ->
                                    val dayEvents = if (day.inCurrentMonth) byDate[day.date].orEmpty() else emptyList()
                                    Column(
                                        Modifier.weight(1f).background(if (day.inCurrentMonth) calendarDayBackground(day.kind, colors) else Color.White)
                                            .clickable(enabled = day.inCurrentMonth) { calendarInputEpochMillis(day.date, "00:00")?.let(onOpenDay) },
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        Text(
                                            day.dayOfMonth.toString(),
                                            fontSize = 11.sp,
                                            fontWeight = if (dayEvents.isNotEmpty()) FontWeight.Bold else FontWeight.Normal,
                                            color = if (day.inCurrentMonth) Color(0xFF101828) else Color(0xFFD0D5DD),
                                        )
                                        Row(Modifier.height(5.dp), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                                            // One dot per event, at most three, so two events of
                                            // one calendar show two dots of the same colour.
                                            dayEvents.take(3).forEach { Box(Modifier.size(4.dp).background(colors.calendars(it.calendarId), CircleShape)) }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
