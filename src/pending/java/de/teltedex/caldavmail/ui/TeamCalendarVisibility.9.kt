package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer

// Adds a tentative time-buffer copy of the event, mapped back to its source; empty ranges are skipped.
private fun MutableMap<CalendarEvent, CalendarEvent>.addSegment(
    source: CalendarEvent,
    titleFor: (CalendarEvent) -> String,
    side: String,
    startTime: Long,
    endTime: Long
) {
    // Zero-length and inverted ranges produce no segment, e.g. a buffer whose start equals its end
    // is dropped.
    if (startTime >= endTime) return
    // The side suffix gives each buffer copy a uid distinct from its source and from the other
    // side's copy; the map value lets each copy be traced back to the original event.
    put(
        source.copy(
            uid = "${source.uid}#morga-time-buffer-$side",
            title = titleFor(source),
            startTime = startTime,
            endTime = endTime,
            showAs = CalendarShowAs.TENTATIVE,
            invitationAnswer = InvitationAnswer.TENTATIVE
        ),
        source
    )
}

private fun Modifier.calendarVisibilityDescription(description: String): Modifier {
    return semantics {
        // Gives screen readers a spoken label for the element this modifier is applied to.
        this.contentDescription = description
    }
}

// Eye outline with pupil; struck through when the calendar is hidden.
private fun DrawScope.drawCalendarVisibilityIcon(color: Color, visible: Boolean) {
    // One stroke width is shared by the outline and the slash, e.g. 21.dp wide gives about 1.6.dp.
    val stroke = size.width * 0.075f
    drawOval(
        color = color,
        topLeft = Offset(size.width * 0.08f, size.height * 0.23f),
        size = Size(size.width * 0.84f, size.height * 0.54f),
        style = Stroke(width = stroke)
    )
    // With no center given, the pupil sits at the canvas center.
    drawCircle(color = color, radius = size.width * 0.12f)
    if (!visible) {
        drawLine(
            color = color,
            start = Offset(size.width * 0.12f, size.height * 0.12f),
            end = Offset(size.width * 0.88f, size.height * 0.88f),
            strokeWidth = stroke
        )
    }
}

@Composable
private fun CalendarVisibilityIcon(visible: Boolean) {
    val iconColor = if (visible) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    // Keyed on color and visibility, the same draw lambda is kept across recompositions until
    // either changes.
    val drawIcon: DrawScope.() -> Unit = remember(iconColor, visible) {
        { drawCalendarVisibilityIcon(iconColor, visible) }
    }
    Canvas(modifier = Modifier.size(21.dp), onDraw = drawIcon)
}

@Composable
private fun RowScope.TeamAndSharedCalendarSettingsRefreshLabel(busy: MutableState<Boolean>) {
    Text(tr(if (busy.value) "team_calendar.loading_calendars" else "team_calendar.refresh_calendars"))
}
