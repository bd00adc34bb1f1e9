/*
 * Draws a day column of 24 hour slots with a tint, a border and hour dividers, reports taps as an
 * hour index, and overlays a marker on one hour. Lines use the pixel height and the marker uses
 * the Dp height, so both must match.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun CalendarTouchHourSlots(
    hourHeight: Dp,
    hourHeightPx: Int,
    tint: Color,
    divider: Color,
    markedHour: Int?,
    onHour: (Int) -> Unit,
    marker: @Composable () -> Unit,
) {
    // Gesture detection restarts only when hourHeightPx changes, so this state lets it still call
    // the latest onHour.
    val onHourState = rememberUpdatedState(onHour)
    Box(
        Modifier
            .fillMaxSize()
            .drawBehind {
                drawRect(tint)
                val line = 0.5.dp.toPx()
                drawRect(divider, style = Stroke(line * 2f))
                // Inner dividers only, since the border covers the edges; with hourHeightPx 60,
                // hour 2's line sits at y=120.
                for (hour in 1..23) {
                    val y = (hour * hourHeightPx).toFloat()
                    drawLine(divider, Offset(0f, y), Offset(size.width, y), line * 2f)
                }
            }
            .pointerInput(hourHeightPx) {
                // Map the tapped y position to the hour slot under it
                detectTapGestures { point ->
                    val hour = (point.y / hourHeightPx).toInt()
                    // Taps at or below 24 slots give hour 24 or more and are ignored.
                    if (point.y >= 0f && hour in 0..23) onHourState.value(hour)
                }
            },
    ) {
        // A null markedHour shows no marker.
        markedHour?.let { hour ->
            Box(Modifier.offset(y = hourHeight * hour).fillMaxWidth().height(hourHeight)) { marker() }
        }
    }
}
