/*
 * Provides the calendar's desktop navigation controls: chips that pick the visible period, a bar
 * with step buttons and a spring-loaded drag thumb, and a modifier that turns wheel or trackpad
 * scrolling into single steps. The thumb's displacement is kept as a fraction from -1 to 1. It
 * sets the direction and repeat rate of a looping nudge effect, and it returns to centre when the
 * drag ends. The step, nudge and wheel callbacks receive only a sign, -1 or 1, and moving the
 * calendar is left to the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.delay

/**
 * Counts months from currentMonth to a 1-based month that lies yearOffset years away, for example
 * yearOffset 1, month 3, currentMonth 11 gives 12 + 2 - 10 = 4.
 */
internal fun desktopCalendarMonthOffset(
    yearOffset: Int,
    month: Int,
    currentMonth: Int,
): Int = yearOffset * 12 + (month - 1) - (currentMonth - 1)

@Composable
internal fun DesktopCalendarPeriodSelector(
    period: DesktopCalendarPeriod,
    onChange: (DesktopCalendarPeriod) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        // One chip is shown per enum entry, in declaration order, and the exhaustive when below
        // needs a label for any entry added.
        DesktopCalendarPeriod.entries.forEach { option ->
            val label = when (option) {
                DesktopCalendarPeriod.WEEK -> tr("calendar.one_week")
                DesktopCalendarPeriod.TWO_WEEKS -> tr("calendar.weeks_count", "count" to 2)
                DesktopCalendarPeriod.MONTH -> tr("calendar.one_month")
                DesktopCalendarPeriod.YEAR -> tr("calendar.one_year")
            }
            FilterChip(
                selected = period == option,
                onClick = { onChange(option) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
internal fun DesktopCalendarScrollBar(
    period: DesktopCalendarPeriod,
    enabled: Boolean,
    onStep: (Int) -> Unit,
    onNudge: suspend (Int) -> Unit,
) {
    val previous = tr("calendar.scroll_previous")
    val next = tr("calendar.scroll_next")
    val title = tr("calendar.scroll_drag")
    // Lets the running loop call the newest onNudge without restarting the effect when the caller
    // passes a new lambda.
    val shiftCalendar by rememberUpdatedState(onNudge)
    // Keyed on period, so a period change drops any drag in progress and re-centres the thumb.
    var dragging by remember(period) { mutableStateOf(false) }
    var displacement by remember(period) { mutableFloatStateOf(0f) }
    // While dragging, snap keeps the thumb under the pointer, and after release spring animates it
    // back to zero.
    val thumbOffset by animateFloatAsState(displacement, if (dragging) snap() else spring())
    // Displacement below 0.04 of the travel counts as centre. Because direction only takes -1, 0
    // or 1, the effect restarts when the drag crosses the dead zone or flips side, not on every
    // pixel.
    val direction = if (enabled && dragging && abs(displacement) >= 0.04f) sign(displacement).toInt() else 0
    // Keeps nudging while the thumb is held off centre; the further out, the shorter the pause.
    LaunchedEffect(period, direction) {
        if (direction != 0) {
            while (true) {
                shiftCalendar(direction)
                val fastest = if (period.kind == CalendarRangeKind.DAYS) 75 else 190
                // The pause is fastest plus (1 - |displacement|) times 300 ms, and it reads the
                // current displacement on each pass. For a DAYS period at 0.5 this gives 75 + 150
                // = 225 ms, and at the edge 75 ms. The loop is cancelled when direction goes back
                // to 0.
                delay((fastest + (1f - abs(displacement)) * 300).toLong())
            }
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(onClick = { onStep(-1) }, enabled = enabled, modifier = Modifier.semantics { contentDescription = previous }) {
            Icon(Icons.Default.ChevronLeft, contentDescription = null)
        }
        BoxWithConstraints(
            Modifier.weight(1f).height(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            val fullHandleWidth = 42.dp
            val handleWidth = minOf(fullHandleWidth, maxWidth)
            // Travel is half the free width, so the thumb can reach either end from centre.
            // coerceAtLeast(1f) keeps the divisor nonzero when the handle fills the whole width.
            val travelPixels = with(LocalDensity.current) {
                ((maxWidth - handleWidth) / 2).toPx()
            }.coerceAtLeast(1f)
            // Converts dragged pixels to a fraction of travel and clamps it, for example 30 px
            // over a 100 px travel adds 0.3.
            val dragState = rememberDraggableState { pixels ->
                displacement = (displacement + pixels / travelPixels).coerceIn(-1f, 1f)
            }
            Box(Modifier.fillMaxWidth().height(4.dp).background(MorgaAppearance.line, CircleShape))
            // On drag stop, displacement is reset to 0, which sets direction to 0 and cancels the
            // nudge loop. The thumb then springs back to centre.
            Box(
                Modifier
                    .offset { IntOffset((thumbOffset * travelPixels).roundToInt(), 0) }
                    .size(handleWidth, 28.dp)
                    .draggable(
                        state = dragState,
                        orientation = Orientation.Horizontal,
                        enabled = enabled,
                        startDragImmediately = false,
                        onDragStarted = { dragging = true },
                        onDragStopped = {
                            dragging = false
                            displacement = 0f
                        },
                    )
                    .semantics { contentDescription = title },
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.fillMaxWidth().height(10.dp).background(MorgaAppearance.blue.copy(alpha = if (enabled) 1f else 0.35f), CircleShape),
                )
            }
        }
        IconButton(onClick = { onStep(1) }, enabled = enabled, modifier = Modifier.semantics { contentDescription = next }) {
            Icon(Icons.Default.ChevronRight, contentDescription = null)
        }
    }
}

/**
 * When disabled, the receiver is returned unchanged. Otherwise the handler restarts whenever the
 * flag or the callback changes.
 */
internal fun Modifier.desktopCalendarWheel(
    enabled: Boolean,
    verticalWheelChangesPeriod: Boolean,
    onScroll: (Int) -> Unit,
) = if (!enabled) this else pointerInput(verticalWheelChangesPeriod, onScroll) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass reads the scroll before descendants see it in later passes.
            val event = awaitPointerEvent(PointerEventPass.Initial)
            if (event.type != PointerEventType.Scroll) continue
            val change = event.changes.firstOrNull() ?: continue
            val delta = change.scrollDelta
            // A horizontal delta takes priority. A vertical delta counts only when the flag is set
            // or Shift is held, and otherwise the event is left unconsumed for others.
            val action = when {
                delta.x != 0f -> delta.x
                verticalWheelChangesPeriod || event.keyboardModifiers.isShiftPressed -> delta.y
                else -> 0f
            }
            if (action != 0f) {
                // Only the sign is passed on, so each event is one step whatever its size, and
                // changes are consumed only when a step is taken.
                onScroll(sign(action).toInt())
                event.changes.forEach { it.consume() }
            }
        }
    }
}
