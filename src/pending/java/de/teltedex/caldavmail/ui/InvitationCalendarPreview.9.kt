package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.MailPreferences
import kotlin.math.ceil

/** Draws hour rows and the timed events that overlap an invitation's time range. */
@Composable
fun InvitationTimeExcerpt(
    invitation: CalendarEvent,
    events: List<CalendarEvent>,
    preferences: MailPreferences,
) {
    val proposedFrom = invitation.startEpochMillis
    val proposedTo = invitation.endEpochMillis
    // Strict comparisons keep only events that truly overlap the invitation, so an event ending
    // exactly at its start is left out.
    val timed = events.filter { !it.isAllDay && it.startEpochMillis < proposedTo && it.endEpochMillis > proposedFrom }
    // The shown range is widened to include overlapping events but never narrower than the
    // invitation.
    val from = (timed.minOfOrNull { it.startEpochMillis } ?: proposedFrom).coerceAtMost(proposedFrom)
    val to = (timed.maxOfOrNull { it.endEpochMillis } ?: proposedTo).coerceAtLeast(proposedTo)
    // At least 1 ms, so a zero-length invitation cannot cause division by zero below.
    val duration = (to - from).coerceAtLeast(1L)
    val layouts = overlapLayouts(timed)
    val colors = preferences.calendarColors
    BoxWithConstraints {
        // Width left for event blocks next to the 54 dp hour label column.
        val available = (maxWidth - 54.dp).coerceAtLeast(1.dp)
        val h = maxHeight
        // Rounded up to whole hours. For example, 90 minutes is 5.4E6 ms, or 1.5 hours, which
        // gives 2. The loop then draws 3 dividers.
        val rows = ceil(duration / 3.6E06).toInt()
        // One labelled divider per hour of the shown range.
        for (row in 0..rows) {
            // Capped at 1.0 so the last divider sits at the bottom and is labelled with the range
            // end.
            val fraction = (row * 3.6E06 / duration).coerceAtMost(1.0).toFloat()
            Row(
                modifier = Modifier
                    .offset(y = (h * fraction).coerceAtMost((h - 18.dp).coerceAtLeast(0.dp)))
                    .fillMaxWidth(),
            ) {
                Text(
                    calendarInputTime(from + (duration * fraction).toLong()),
                    modifier = Modifier.width(52.dp),
                    fontSize = 11.sp,
                )
                HorizontalDivider(Modifier.weight(1f))
            }
        }
        for (layout in layouts) {
            val event = layout.event
            val start = ((event.startEpochMillis.coerceAtLeast(from) - from).toFloat() / duration).coerceIn(0f, 1f)
            // Never below start, so the block height cannot turn negative.
            val end = ((event.endEpochMillis.coerceAtMost(to) - from).toFloat() / duration).coerceIn(start, 1f)
            val tint = calendarColor(event.calendarId, colors)
            // Capped so an 18 dp minimum block still fits inside the box.
            val top = (h * start).coerceAtMost((h - 18.dp).coerceAtLeast(0.dp))
            Column(
                modifier = Modifier
                    .offset(54.dp + available * layout.column / layout.columnCount, top)
                    .width(available / layout.columnCount)
                    .height((h * end - top).coerceAtLeast(18.dp))
                    .calendarTimedEventFill(tint, event)
                    .padding(3.dp)
                    .semantics { contentDescription = event.title },
            ) {
                Text(
                    event.title,
                    color = if (
                        event.showAs == CalendarShowAs.BUSY &&
                        event.participationStatus != InvitationAnswer.TENTATIVE &&
                        tint.luminance() < 0.4f
                    ) Color.White else Color(0xFF122A3A),
                    fontSize = 11.sp,
                    lineHeight = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}
