/*
 * Supplies the app's colour palette and the drawing code for its symbols and for a gold highlight
 * on the leading edge of active items. MorgaSymbol first asks MobileSymbolArtwork for platform
 * artwork, which exists only for SETTINGS and FILTER. When none is found it draws on a Canvas
 * through drawMorgaSymbol, which works on a 24-unit grid. Most strokes go through drawPolyline,
 * which turns flat lists of x,y values into paths. activeLeadingEdge paints over the finished
 * content and mirrors itself for right-to-left layouts.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

object MorgaAppearance {
    val ink = Color(0xFF102F4C)
    val headerBlue = Color(0xFF1F6DC8)
    val blue = Color(0xFF175BC1)
    val cyan = Color(0xFF19BCE5)
    val gold = Color(0xFFF2CA6B)
    val paper = Color(0xFFFFFCF5)
    val background = Color(0xFFF2F5F9)
    val line = Color(0xFFDCE3EC)
    val selected = Color(0xFFEAF2FF)
    val muted = Color(0xFF50647B)
    val danger = Color(0xFFAB3038)
}

/**
 * Returns the modifier unchanged when inactive. Otherwise each clamp keeps the band inside small
 * rows. For example, at 2 px per dp in a 200x48 row: thickness = min(6, 50) = 6, radius = min(20,
 * 24, 66.7) = 20, and startX = min(56, 130) = 56.
 */
internal fun Modifier.activeLeadingEdge(active: Boolean): Modifier {
    if (!active) return this
    // The content is drawn first so the band lies on top of it.
    return drawWithContent {
        drawContent()
        val thickness = 3.dp.toPx().coerceAtMost(size.width / 4f)
        val radius = 10.dp.toPx().coerceAtMost(size.height / 2f).coerceAtMost(size.width / 3f)
        val startX = 28.dp.toPx().coerceAtMost(size.width * 0.65f)
        val height = size.height
        val border =
            Path().apply {
                // The outer edge runs from startX along the top, rounds the corner, goes down the
                // left side and along the bottom back to startX.
                moveTo(startX, 0f)
                lineTo(radius, 0f)
                quadraticBezierTo(0f, 0f, 0f, radius)
                lineTo(0f, height - radius)
                quadraticBezierTo(0f, height, radius, height)
                lineTo(startX, height)
                // The return path runs inset by thickness and curves back toward startX at both
                // ends. The filled shape is therefore a band one thickness wide that tapers into
                // the top and bottom edges.
                cubicTo(startX * 0.6f, height, radius + thickness, height - thickness, radius, height - thickness)
                quadraticBezierTo(thickness, height - thickness, thickness, height - radius)
                lineTo(thickness, radius)
                quadraticBezierTo(thickness, thickness, radius, thickness)
                cubicTo(radius + thickness, thickness, startX * 0.6f, 0f, startX, 0f)
                close()
            }
        val mirror = layoutDirection == LayoutDirection.Rtl
        // In right-to-left layouts, scaling by -1 around the centre moves the band to the right
        // edge. The gradient is drawn inside the same transform, so it mirrors too and still fades
        // toward the interior.
        withTransform({ if (mirror) scale(-1f, 1f, Offset(size.width / 2f, size.height / 2f)) }) {
            // The gold stays opaque up to 28% of startX and fades to fully transparent at startX.
            drawPath(
                border,
                Brush.horizontalGradient(
                    0f to MorgaAppearance.gold,
                    0.28f to MorgaAppearance.gold,
                    0.65f to MorgaAppearance.gold.copy(alpha = 0.55f),
                    1f to MorgaAppearance.gold.copy(alpha = 0f),
                    startX = 0f,
                    endX = startX,
                ),
            )
        }
    }
}

@Composable
internal fun EditPencil(
    color: Color = LocalContentColor.current,
) {
    // Semantics are cleared so accessibility services skip the glyph, and the colour defaults to
    // the current content colour.
    Text(
        text = "✎",
        modifier = Modifier.clearAndSetSemantics { },
        color = color,
        style = MaterialTheme.typography.titleLarge,
    )
}

/**
 * Emits three sibling nodes with no layout of its own, so their arrangement comes from the
 * caller's container.
 */
@Composable
internal fun EditButtonLabel(label: String) {
    EditPencil()
    Spacer(Modifier.width(6.dp))
    Text(label)
}

/**
 * Platform artwork, when found, is shown as is and ignores color. Otherwise the symbol is drawn
 * with color.
 */
@Composable
internal fun MorgaSymbol(
    icon: MorgaIcon,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // A true result means an Image was already emitted, so returning here keeps the Canvas from
    // drawing a second copy.
    if (MobileSymbolArtwork(icon, modifier.size(24.dp), shadow = false)) return
    Canvas(modifier.size(24.dp)) { drawMorgaSymbol(icon, color) }
}

@Composable
internal fun SidebarFilterSymbol(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Tries the artwork with a shadow first. If that fails, MorgaSymbol repeats the artwork lookup
    // without a shadow before falling back to the canvas symbol.
    if (MobileSymbolArtwork(MorgaIcon.FILTER, modifier.size(24.dp), shadow = true)) return
    MorgaSymbol(MorgaIcon.FILTER, color, modifier)
}

/**
 * Returns true only when it has emitted an Image. Other icons, or a null painter, return false and
 * emit nothing. The image has no content description, so accessibility services treat it as
 * decorative.
 */
@Composable
internal fun MobileSymbolArtwork(
    icon: MorgaIcon,
    modifier: Modifier,
    shadow: Boolean = false,
): Boolean {
    val artwork =
        when (icon) {
            MorgaIcon.SETTINGS -> MobileActionArtwork.SETTINGS
            MorgaIcon.FILTER -> MobileActionArtwork.FILTER
            else -> return false
        }
    val painter = platformMobileActionPainter(artwork) ?: return false
    Image(
        painter = painter,
        contentDescription = null,
        modifier = if (shadow) modifier.filterArtworkShadow(painter) else modifier,
    )
    return true
}

// Symbols are designed on a 24x24 grid and scaled to the available size.
internal fun DrawScope.drawMorgaSymbol(icon: MorgaIcon, color: Color) {
    // Coordinates below are in 24x24 units, scaled from the origin to the real size. Stroke width
    // scales with them: at 48x48 the factor is 2 and the 1.7 stroke becomes 3.4 px. A size that is
    // not square stretches the symbol.
    withTransform({ scale(size.width / 24f, size.height / 24f, Offset.Zero) }) {
    val s = Stroke(width = 1.7f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (icon) {
        MorgaIcon.SETTINGS -> {
            // Leaves a gap of 3 units on each side of the knob so the circle of radius 2.4 sits in
            // it. For slider(6f, 8f), the lines run from x 3 to 5 and from 11 to 21, with the knob
            // at 8.
            fun slider(y: Float, knob: Float) {
                drawPolyline(color, s, 3f, y, knob - 3f, y)
                drawPolyline(color, s, knob + 3f, y, 21f, y)
                drawCircle(color, 2.4f, center = Offset(knob, y), style = s)
            }
            slider(6f, 8f)
            slider(12f, 16f)
            slider(18f, 10f)
        }
        // The points end where they began, because drawPolyline never closes its path.
        MorgaIcon.FILTER -> drawPolyline(color, s, 3f, 4f, 21f, 4f, 14f, 12f, 14f, 20f, 10f, 18f, 10f, 12f, 3f, 4f)
        MorgaIcon.MAP_PIN -> { val pin = Path().apply {
            moveTo(12f, 22f); cubicTo(10f, 19f, 5f, 14.5f, 5f, 9.5f)
            cubicTo(5f, .5f, 19f, .5f, 19f, 9.5f); cubicTo(19f, 14.5f, 14f, 19f, 12f, 22f); close()
        }
            drawPath(pin, color, style = s); drawCircle(color, 2.5f, center = Offset(12f, 9.5f), style = s) }
        MorgaIcon.PHONE -> drawPolyline(color, s, 4f, 3f, 8f, 3f, 10f, 8f, 7f, 10f, 9f, 14f, 13f, 17f, 16f, 14f, 21f, 16f, 21f, 20f, 19f, 21f, 14f, 21f, 9f, 18f, 5f, 14f, 3f, 9f, 3f, 5f, 4f, 3f)
        MorgaIcon.SELECT -> { drawRoundRect(color, Offset(4f, 4f), Size(16f, 16f), style = s, cornerRadius = CornerRadius(2f, 2f)); drawPolyline(color, s, 7f, 12f, 11f, 16f, 18f, 8f) }
        MorgaIcon.REFRESH -> {
            // Sweeps 300 degrees from a start of 48 degrees, leaving a 60-degree gap. The short
            // polyline draws an arrowhead at one end of the arc.
            drawArc(color, 48f, 300f, false, Offset(5f, 5f), Size(14f, 14f), style = s)
            drawPolyline(color, s, 14.5f, 9.5f, 18.8f, 10.5f, 19.8f, 6.2f)
        }
        MorgaIcon.SEARCH -> { drawCircle(color, 6f, center = Offset(10f, 10f), style = s); drawPolyline(color, s, 15f, 15f, 21f, 21f) }
        MorgaIcon.CLOSE -> { drawPolyline(color, s, 6f, 6f, 18f, 18f); drawPolyline(color, s, 18f, 6f, 6f, 18f) }
        // This path is left open, so the clip's loop ends without joining its start.
        MorgaIcon.ATTACHMENT -> drawPath(Path().apply { moveTo(9f, 14f); lineTo(15.5f, 7.5f); cubicTo(18f, 5f, 21.5f, 8.5f, 19f, 11f); lineTo(10f, 20f); cubicTo(6f, 24f, 1f, 18.5f, 5f, 14.5f); lineTo(15.5f, 4f); cubicTo(19.5f, 0f, 25f, 5.5f, 21f, 9.5f) }, color, style = s)
        MorgaIcon.SHARE -> {
            drawPolyline(color, s, 8f, 10.5f, 15.5f, 6f)
            drawPolyline(color, s, 8f, 13.5f, 15.5f, 18f)
            drawCircle(color, 2.75f, center = Offset(5.5f, 12f), style = s)
            drawCircle(color, 2.75f, center = Offset(18f, 4.5f), style = s)
            drawCircle(color, 2.75f, center = Offset(18f, 19.5f), style = s)
        }
        MorgaIcon.FOLDER -> drawPolyline(color, s, 3f, 7f, 3f, 20f, 21f, 20f, 21f, 7f, 12f, 7f, 10f, 4f, 3f, 4f, 3f, 7f)
        MorgaIcon.MOVE_TO_FOLDER -> { drawPolyline(color, s, 6f, 9.5f, 6f, 5f, 12f, 5f, 15f, 8f, 22f, 8f, 22f, 21f, 6f, 21f, 6f, 17.5f); drawPolyline(color, s, 2f, 13.5f, 16f, 13.5f)
            drawPolyline(color, s, 12.5f, 10f, 16f, 13.5f, 12.5f, 17f) }
        MorgaIcon.COPY_TO_FOLDER -> { drawPolyline(color, s, 7f, 6f, 7f, 2f, 13f, 2f, 16f, 5f, 22f, 5f, 22f, 16f, 20f, 16f)
            drawPolyline(color, s, 2f, 9f, 8f, 9f, 11f, 12f, 17f, 12f, 17f, 22f, 2f, 22f, 2f, 9f) }
        MorgaIcon.DELETE -> { drawPolyline(color, s, 4f, 6f, 20f, 6f); drawPolyline(color, s, 9f, 3f, 15f, 3f); drawPolyline(color, s, 6f, 6f, 7f, 21f, 17f, 21f, 18f, 6f)
            drawPolyline(color, s, 10f, 10f, 10f, 17f); drawPolyline(color, s, 14f, 10f, 14f, 17f) }
        MorgaIcon.MAIL -> { drawRoundRect(color, Offset(3f, 5f), Size(18f, 14f), style = s, cornerRadius = CornerRadius(2f, 2f)); drawPolyline(color, s, 3f, 6f, 12f, 13f, 21f, 6f) }
        MorgaIcon.CALENDAR -> { drawRoundRect(color, Offset(4f, 5f), Size(16f, 16f), style = s, cornerRadius = CornerRadius(2f, 2f)); drawPolyline(color, s, 4f, 10f, 20f, 10f)
            // These three dots have no stroke style, so they are drawn filled.
            drawPolyline(color, s, 8f, 3f, 8f, 7f); drawPolyline(color, s, 16f, 3f, 16f, 7f); listOf(8f, 13f, 17f).forEach { drawCircle(color, 1f, center = Offset(it, 15f)) } }
        MorgaIcon.NOTES_TASKS -> {
            drawRoundRect(color, Offset(2.5f, 3f), Size(11.5f, 18f), style = s, cornerRadius = CornerRadius(2f, 2f))
            drawPolyline(color, s, 6f, 8f, 10.5f, 8f)
            drawPolyline(color, s, 6f, 12f, 10.5f, 12f)
            drawPolyline(color, s, 6f, 16f, 10.5f, 16f)
            drawCircle(color, 3.6f, center = Offset(18.7f, 6f), style = s)
            drawPolyline(color, s, 18.7f, 4.3f, 18.7f, 6f, 20f, 6.8f)
            drawPolyline(color, s, 16.5f, 18.3f, 18.5f, 20.4f, 22.2f, 16f)
        }
    }
    }
}

/**
 * Reads points as x,y pairs and joins them with straight lines without closing the path. It needs
 * at least two values and an even count, or the indexing goes past the end of the array and
 * throws.
 */
private fun DrawScope.drawPolyline(
    color: Color,
    stroke: Stroke,
    vararg points: Float,
) {
    val path = Path().apply {
        moveTo(points[0], points[1])
        var index = 2
        while (index < points.size) {
            lineTo(points[index], points[index + 1])
            index += 2
        }
    }
    drawPath(path, color, style = stroke)
}
