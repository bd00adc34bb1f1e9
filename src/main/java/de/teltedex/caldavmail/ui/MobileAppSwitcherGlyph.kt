/*
 * Draws the small line icons of the app switcher on a 22 dp canvas. MobileAppSwitcherGlyph picks
 * one of four drawings by its target section. Each drawing scales every coordinate by the canvas
 * size, so the shapes keep their proportions if GlyphSize changes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.graphics.Color
import de.teltedex.caldavmail.domain.AppSection

internal class MobileAppSwitcherGlyph(
    private val target: AppSection,
) {
    @Composable
    fun Glyph(color: Color) {
        // Any section other than mail, calendar or contacts falls back to the task page.
        when (target) {
            AppSection.MAIL -> MailGlyph(color)
            AppSection.CALENDAR -> CalendarGlyph(color)
            AppSection.CONTACTS -> ContactGlyph(color)
            else -> TasksGlyph(color)
        }
    }
}

private val GlyphSize = 22.dp

/** An envelope: outline and flap. */
@Composable
internal fun MailGlyph(color: Color) {
    Canvas(Modifier.size(GlyphSize)) {
        // The stroke is 9% of the shorter side, about 2 dp at 22 dp, and every glyph derives its
        // line width the same way.
        val stroke = Stroke(width = size.minDimension * 0.09f)
        val top = size.height * 0.2f
        val bottom = size.height * 0.8f
        drawRect(color, Offset(0f, top), Size(size.width, bottom - top), style = stroke)
        val flap = Path().apply {
            moveTo(0f, top)
            // The flap meets in the middle at 55% of the height, below the envelope's vertical
            // centre at 50%, so the V opens downward into the body.
            lineTo(size.width / 2, size.height * 0.55f)
            lineTo(size.width, top)
        }
        drawPath(flap, color, style = stroke)
    }
}

/** A calendar sheet: outline, header bar and two rings. */
@Composable
internal fun CalendarGlyph(color: Color) {
    Canvas(Modifier.size(GlyphSize)) {
        val stroke = Stroke(width = size.minDimension * 0.09f)
        val top = size.height * 0.18f
        drawRect(color, Offset(0f, top), Size(size.width, size.height - top), style = stroke)
        // No stroke style is given, so this 20%-high header bar is drawn filled, from 18% to 38%
        // of the height.
        drawRect(color, Offset(0f, top), Size(size.width, size.height * 0.2f))
        // Each ring runs from the top edge down to 1.6 × 18% ≈ 29% of the height, reaching into
        // the filled header bar.
        drawLine(color, Offset(size.width * 0.3f, 0f), Offset(size.width * 0.3f, top * 1.6f), stroke.width)
        drawLine(color, Offset(size.width * 0.7f, 0f), Offset(size.width * 0.7f, top * 1.6f), stroke.width)
    }
}

/** A person: head and shoulders. */
@Composable
internal fun ContactGlyph(color: Color) {
    Canvas(Modifier.size(GlyphSize)) {
        val stroke = Stroke(width = size.minDimension * 0.09f)
        drawCircle(color, radius = size.minDimension * 0.2f, center = Offset(size.width / 2, size.height * 0.3f), style = stroke)
        // A 180° sweep from 180° draws the upper half of an ellipse whose top sits at 60% of the
        // height. Its centre is at 95%, so the shoulders end just above the bottom.
        drawArc(
            color,
            startAngle = 180f,
            sweepAngle = 180f,
            useCenter = false,
            topLeft = Offset(size.width * 0.1f, size.height * 0.6f),
            size = Size(size.width * 0.8f, size.height * 0.7f),
            style = stroke,
        )
    }
}

/** A note page with three lines. */
@Composable
internal fun TasksGlyph(color: Color) {
    Canvas(Modifier.size(GlyphSize)) {
        val stroke = Stroke(width = size.minDimension * 0.09f)
        drawRect(color, Offset(size.width * 0.15f, 0f), Size(size.width * 0.7f, size.height), style = stroke)
        for (line in 1..3) {
            val y = size.height * (0.2f + 0.2f * line)
            drawLine(color, Offset(size.width * 0.3f, y), Offset(size.width * 0.7f, y), stroke.width)
        }
    }
}
