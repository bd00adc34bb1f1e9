/*
 * Renders a fixed set of line icons in Compose. One composable opens a Canvas, maps a 24 by 24
 * coordinate space onto the size its modifier gives, and branches on the icon to issue stroke and
 * fill calls in that space. All stroked shapes share one round-capped stroke and a local polyline
 * helper, so each branch lists only coordinates.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.unit.dp

// Draws the glyph of a design icon onto a canvas, scaled to a 24 unit grid.
@Composable
fun DesignGlyph(icon: DesignIcon, color: Color = MorgaDesign.ink, modifier: Modifier = Modifier.size(22.dp)) {
    Canvas(modifier = modifier) {
        // Width and height are scaled separately with the pivot at the origin, so a non-square
        // size stretches the icon. At the default 22 dp, one grid unit is 22/24 dp, about 0.92 dp.
        scale(size.width / 24f, size.height / 24f, pivot = androidx.compose.ui.geometry.Offset.Zero) {
            // The width is given in grid units and scales with the drawing, so at 22 dp it renders
            // near 1.56 dp.
            val stroke = Stroke(1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
            // Strokes a polyline through the given x/y pairs.
            fun path(vararg points: Float) {
                val polyline = Path()
                // Callers pass an even count of at least two values. The first pair starts the
                // line and each later pair adds a segment, so path(3f, 6f, 12f, 13f, 21f, 6f)
                // gives two segments.
                polyline.moveTo(points[0], points[1])
                for (i in 2 until points.size step 2) polyline.lineTo(points[i], points[i + 1])
                drawPath(polyline, color, style = stroke)
            }
            when (icon) {
                DesignIcon.Mail -> {
                    drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(3f, 5f), size = androidx.compose.ui.geometry.Size(18f, 14f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2f), style = stroke)
                    // The flap runs from the top corners down to the center at (12, 13), over the
                    // rectangle outline.
                    path(3f, 6f, 12f, 13f, 21f, 6f)
                }
                DesignIcon.Calendar -> {
                    drawRoundRect(color, topLeft = androidx.compose.ui.geometry.Offset(4f, 5f), size = androidx.compose.ui.geometry.Size(16f, 16f), cornerRadius = androidx.compose.ui.geometry.CornerRadius(2f), style = stroke)
                    path(4f, 10f, 20f, 10f)
                    path(8f, 3f, 8f, 7f)
                    path(16f, 3f, 16f, 7f)
                    // Filled dots at y 15 sit below the header line at y 10.
                    listOf(8f, 13f, 17f).forEach { x -> drawCircle(color, radius = 1f, center = androidx.compose.ui.geometry.Offset(x, 15f)) }
                }
                // One polyline that returns to its start (3, 7) rather than closing the path. The
                // tab rises from (12, 7) to (10, 4).
                DesignIcon.Folder -> path(3f, 7f, 3f, 20f, 21f, 20f, 21f, 7f, 12f, 7f, 10f, 4f, 3f, 4f, 3f, 7f)
                DesignIcon.Settings -> {
                    listOf(6f, 12f, 18f).forEach { y -> path(3f, y, 21f, y) }
                    // Each knob first fills a paper-colored disc to hide the slider line beneath,
                    // then strokes its ring. The order matters because a later draw covers an
                    // earlier one.
                    drawCircle(MorgaDesign.paper, radius = 2.4f, center = androidx.compose.ui.geometry.Offset(8f, 6f))
                    drawCircle(color, radius = 2.4f, center = androidx.compose.ui.geometry.Offset(8f, 6f), style = stroke)
                    drawCircle(MorgaDesign.paper, radius = 2.4f, center = androidx.compose.ui.geometry.Offset(16f, 12f))
                    drawCircle(color, radius = 2.4f, center = androidx.compose.ui.geometry.Offset(16f, 12f), style = stroke)
                    drawCircle(MorgaDesign.paper, radius = 2.4f, center = androidx.compose.ui.geometry.Offset(10f, 18f))
                    drawCircle(color, radius = 2.4f, center = androidx.compose.ui.geometry.Offset(10f, 18f), style = stroke)
                }
                DesignIcon.New -> {
                    path(12f, 4f, 12f, 20f)
                    path(4f, 12f, 20f, 12f)
                }
                DesignIcon.Search -> {
                    // The lens edge reaches about (14.2, 14.2), so the handle starting at (15, 15)
                    // leaves a small gap.
                    drawCircle(color, radius = 6f, center = androidx.compose.ui.geometry.Offset(10f, 10f), style = stroke)
                    path(15f, 15f, 21f, 21f)
                }
                DesignIcon.Back -> path(14f, 5f, 7f, 12f, 14f, 19f)
                DesignIcon.Chevron -> path(9f, 5f, 16f, 12f, 9f, 19f)
                DesignIcon.Check -> path(4f, 12f, 10f, 18f, 21f, 6f)
                DesignIcon.Reply -> {
                    path(10f, 5f, 3f, 11f, 10f, 17f)
                    path(4f, 11f, 13f, 11f, 19f, 15f, 21f, 20f)
                }
                DesignIcon.Forward -> {
                    path(14f, 5f, 21f, 11f, 14f, 17f)
                    path(20f, 11f, 6f, 11f)
                }
                DesignIcon.Trash -> {
                    path(4f, 6f, 20f, 6f)
                    path(9f, 3f, 15f, 3f)
                    // The body narrows from 12 units wide at the top to 10 at the bottom.
                    path(6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f)
                    path(10f, 10f, 10f, 17f)
                    path(14f, 10f, 14f, 17f)
                }
                // Unlike the other icons, these three dots are filled, not stroked.
                DesignIcon.More -> listOf(5f, 12f, 19f).forEach { x -> drawCircle(color, radius = 1.5f, center = androidx.compose.ui.geometry.Offset(x, 12f)) }
            }
        }
    }
}
