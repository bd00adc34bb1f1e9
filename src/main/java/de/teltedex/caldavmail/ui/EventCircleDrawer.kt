package de.teltedex.caldavmail.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * Draws the event's colour circle: filled when the event is the currently
 * open one, outlined otherwise.
 */
private class EventCircleDrawer(
    private val eventColor: Color,
    private val isCurrent: Boolean
) : (DrawScope) -> Unit {
    /**
     * Sizes are given in dp and converted with the scope's density, so the circle keeps the same
     * physical size on every screen.
     */
    override fun invoke(drawScope: DrawScope) {
        val radius = with(drawScope) { 5.dp.toPx() }
        // Fill for the current event, a 1.5 dp outline otherwise; a stroke is centred on the
        // radius, so half its width lies outside it.
        val style = if (isCurrent) Fill
        else Stroke(width = with(drawScope) { 1.5.dp.toPx() })
        drawScope.drawCircle(
            color = eventColor,
            radius = radius,
            style = style
        )
    }
}
