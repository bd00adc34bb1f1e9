/*
 * Design-prototype screen pieces: a translation helper, a bordered action button, a canvas painter
 * for DesignIcon glyphs, and the entry composable that owns the chosen language.
 * MorgaDesignPrototype keeps the language in remembered state and provides a matching MorgaI18n
 * and the ink content colour. It then hands the same state holder to DesignRoot, so a language
 * change flows back up and rebuilds the translations. DesignAction draws its icon through
 * DesignGlyph and takes its selected-state wording from designText.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.MorgaLanguage

/**
 * Adds the "design." namespace to the key before calling tr, so "selected" is looked up as
 * "design.selected". It is composable because tr is.
 */
@Composable
internal fun designText(key: String): String = tr("design.${key}")

/**
 * A clickable Surface whose fill, border, text colour and weight follow the flags in a fixed
 * precedence. With iconOnly the label is not drawn but is still the accessibility description.
 */
@Composable

private fun DesignAction(

    label: String,

    icon: DesignIcon? = null,

    active: Boolean = false,

    primary: Boolean = false,

    danger: Boolean = false,

    iconOnly: Boolean = false,

    enabled: Boolean = true,

    modifier: Modifier = Modifier,

    onClick: () -> Unit

) {

    // Remembered across recompositions and updated by onFocusChanged. It only affects the border,
    // making it thicker and blue while the button has focus.
    val focused = remember { mutableStateOf(false) }

    // Resolved here in composable scope because the semantics block below is not composable and
    // cannot call designText.
    val selectedDescription = designText("selected")

    // Checks run top to bottom, so disabled overrides everything: enabled = false with primary =
    // true still gives muted text. Primary wins over danger, because danger has no fill of its
    // own.
    val foreground = when {

        !enabled -> MorgaDesign.muted

        primary -> Color.White

        danger -> MorgaDesign.danger

        else -> MorgaDesign.ink

    }

    // Surface receives onClick and enabled together, so a disabled button ignores clicks as well
    // as looking muted.
    Surface(

        onClick = onClick,

        enabled = enabled,

        modifier = modifier

            .onFocusChanged { focused.value = it.isFocused }

            .semantics {

                // Set for every variant, so an icon-only button still has a spoken name.
                contentDescription = label

                // Only the active state is announced; inactive buttons get no state description.
                if (active) stateDescription = selectedDescription

                role = Role.Button

            },

        shape = MorgaDesign.control,

        color = when {
            // Fill precedence is disabled, then primary, then active. An enabled primary button
            // stays blue even when active, and danger never changes the fill.
            !enabled -> MorgaDesign.background
            primary -> MorgaDesign.blue
            active -> MorgaDesign.selected
            else -> Color.White
        },

        border = BorderStroke(

            width = if (active || focused.value) 2.dp else 1.dp,

            color = when {
                // Active gold wins over focus blue, but both make the border 2dp. For example,
                // focused and active gives a 2dp gold border, and focused only gives a 2dp blue
                // one.
                active -> MorgaDesign.gold
                focused.value -> MorgaDesign.blue
                else -> MorgaDesign.line
            }

        )

    ) {

        // One content lambda is shared so the same children render inside either the Box or the
        // Row layout below.
        val content: @Composable () -> Unit = {

            if (icon != null) DesignGlyph(icon, foreground, Modifier.size(17.dp))

            if (icon != null && !iconOnly) {

                // The gap appears only when an icon and a label are both shown.
                Spacer(Modifier.width(7.dp))

            }

            if (!iconOnly) {

                // Single line with ellipsis, so long labels are cut rather than wrapping the
                // button; bold when active, semibold otherwise.
                Text(

                    label,

                    color = foreground,

                    fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,

                    maxLines = 1,

                    overflow = TextOverflow.Ellipsis,

                    style = MaterialTheme.typography.labelLarge

                )

            }

        }

        // Icon-only uses an even 9dp padding on all sides, giving a square target; text buttons
        // get wider 12dp horizontal padding.
        if (iconOnly) {

            Box(

                modifier = Modifier.padding(9.dp),

                contentAlignment = Alignment.Center

            ) { content() }

        } else {

            Row(

                modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),

                verticalAlignment = Alignment.CenterVertically

            ) { content() }

        }

    }

}

/**
 * Paints one DesignIcon on a Canvas using the given colour; every stroke derives from a 2dp pixel
 * width.
 */
@Composable
private fun DesignGlyph(icon: DesignIcon, color: Color = MorgaDesign.ink, modifier: Modifier = Modifier) {

    Canvas(modifier = modifier.size(22.dp)) {

        // Mail, Calendar, Search, Segmented, Close, Maximize and Restore use coordinates on a
        // 24-unit grid that is scaled to the canvas. Language, Sun, Moon and
        // Help scale by width and height.
        val stroke = 2.dp.toPx()

        // Read once from the draw scope. Branches that don't use the 24-unit grid position
        // everything as fractions of these.
        val width = size.width
        val height = size.height
        when (icon) {

            // Inside the scale, one unit equals width / 24 pixels horizontally, so a 24-unit line
            // spans the full width.
            DesignIcon.Mail -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                // Divides the pixel stroke by the scale so it draws back at 2dp. Example: a
                // 44px-wide canvas with a 4px stroke gives 4 * 24 / 44 ≈ 2.18 units, which is 4px
                // after scaling. Only width is used, so on a non-square canvas the scale differs
                // vertically.
                val stroke = stroke * 24f / width

                // Flap drawn as a V from the top corners down to the centre point (12, 13).
                val envelope = Path().apply {

                    moveTo(3f, 7f)

                    lineTo(12f, 13f)

                    lineTo(21f, 7f)

                }

                // Envelope body covering x 2..22 and y 5..19 of the grid.
                drawRect(

                    color = color,

                    topLeft = androidx.compose.ui.geometry.Offset(2f, 5f),

                    size = Size(20f, 14f),

                    style = Stroke(stroke)

                )

                drawPath(envelope, color, style = Stroke(stroke, cap = StrokeCap.Round))

            }

            DesignIcon.Calendar -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                val stroke = stroke * 24f / width

                drawRoundRect(

                    color = color,

                    topLeft = androidx.compose.ui.geometry.Offset(3f, 5f),

                    size = Size(18f, 16f),

                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(3f, 3f),

                    style = Stroke(stroke)

                )

                // Header divider at y = 10 across the full body width.
                drawLine(color, androidx.compose.ui.geometry.Offset(3f, 10f), androidx.compose.ui.geometry.Offset(21f, 10f), stroke)

                // This ring and the next stick up from y 3 to 7, crossing the body's top edge at y
                // = 5.
                drawLine(color, androidx.compose.ui.geometry.Offset(8f, 3f), androidx.compose.ui.geometry.Offset(8f, 7f), stroke, StrokeCap.Round)

                drawLine(color, androidx.compose.ui.geometry.Offset(16f, 3f), androidx.compose.ui.geometry.Offset(16f, 7f), stroke, StrokeCap.Round)

            }

            // Lens centred at (10, 10) with radius 7.
            DesignIcon.Search -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                val stroke = stroke * 24f / width

                drawCircle(

                    color = color,

                    radius = 7f,

                    center = androidx.compose.ui.geometry.Offset(10f, 10f),

                    style = Stroke(stroke)

                )

                // The handle starts at (15.5, 15.5), about 7.8 units from the lens centre, so it
                // begins just outside the circle's radius of 7.
                drawLine(color, androidx.compose.ui.geometry.Offset(15.5f, 15.5f), androidx.compose.ui.geometry.Offset(21f, 21f), stroke, StrokeCap.Round)

            }

            // Delegates with the unscaled pixel stroke, since no grid scale is applied on this
            // branch.
            DesignIcon.Svg -> drawDesignSvgGlyph(color, stroke)

            DesignIcon.Segmented -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                val stroke = stroke * 24f / width

                drawRoundRect(

                    color = color,

                    topLeft = androidx.compose.ui.geometry.Offset(3f, 5f),

                    size = Size(18f, 14f),

                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(4f, 4f),

                    style = Stroke(stroke)

                )

                // This divider and the next, at x = 9 and x = 15, split the box into three
                // segments.
                drawLine(color, androidx.compose.ui.geometry.Offset(9f, 5f), androidx.compose.ui.geometry.Offset(9f, 19f), stroke)

                drawLine(color, androidx.compose.ui.geometry.Offset(15f, 5f), androidx.compose.ui.geometry.Offset(15f, 19f), stroke)

            }

            // Branch drawn in fractions of width and height rather than on the grid.
            DesignIcon.Language -> {

                drawCircle(color, radius = width * .42f, center = Offset(width / 2f, height / 2f), style = Stroke(stroke))

                drawLine(color, Offset(width * .18f, height * .40f), Offset(width * .82f, height * .40f), stroke, StrokeCap.Round)

                drawLine(color, Offset(width * .18f, height * .60f), Offset(width * .82f, height * .60f), stroke, StrokeCap.Round)

                // A full 360° arc in a narrow oval gives a vertical ellipse inside the outer
                // circle.
                drawArc(color, 0f, 360f, false, Offset(width * .30f, height * .12f), Size(width * .40f, height * .76f), style = Stroke(stroke))

                drawLine(

                    color,

                    Offset(width * .52f, height * .30f),

                    Offset(width * .82f, height * .30f),

                    stroke,

                    StrokeCap.Round

                )

                drawLine(

                    color,

                    Offset(width * .70f, height * .30f),

                    Offset(width * .52f, height * .76f),

                    stroke,

                    StrokeCap.Round

                )

            }

            DesignIcon.Sun -> {

                drawCircle(color, radius = width * .17f, center = Offset(width / 2f, height / 2f), style = Stroke(stroke))

                // Eight rays spaced 2π / 8 = 45° apart. Each runs from 0.32 to 0.43 of the size
                // out from the centre. Index 2 gives angle π/2, cosine 0 and sine 1, so that ray
                // points straight down, because y grows downward.
                repeat(8) { index ->

                    val angle = Math.PI * 2.0 * index / 8.0

                    val cosine = kotlin.math.cos(angle).toFloat()

                     val sine = kotlin.math.sin(angle).toFloat()

                    drawLine(color, Offset(width / 2f + cosine * width * .32f, height / 2f + sine * height * .32f), Offset(width / 2f + cosine * width * .43f, height / 2f + sine * height * .43f), stroke, StrokeCap.Round)

                }

            }

            DesignIcon.Moon -> {

                // Two open arcs over offset ovals; each sweep leaves a gap, so the outline is not
                // closed.
                drawArc(color, 20f, 319.6f, false, Offset(width * .16f, height * .12f), Size(width * .64f, height * .76f), style = Stroke(stroke))

                drawArc(color, 38f, 264f, false, Offset(width * .26f, height * .10f), Size(width * .68f, height * .78f), style = Stroke(stroke))

            }

            DesignIcon.Help -> {

                drawCircle(

                    color,

                    radius = width * .42f,

                    center = Offset(width / 2f, height / 2f),

                    style = Stroke(stroke)

                )

                // Open 230° arc starting at 205°, forming the hook at the top of the mark.
                drawArc(color, 205f, 230f, false, Offset(width * .34f, height * .28f), Size(width * .32f, height * .32f), style = Stroke(stroke, cap = StrokeCap.Round))

                // Start and end are the same point, so the round cap alone draws a dot whose
                // diameter is stroke + 2dp, which is 4dp.
                drawLine(

                    color,

                    Offset(width * .52f, height * .68f),

                    Offset(width * .52f, height * .68f),

                    stroke + 2.dp.toPx(),

                    StrokeCap.Round

                )

            }

            // The two diagonals cross at the grid centre (12, 12).
            DesignIcon.Close -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                val stroke = stroke * 24f / width

                drawLine(
                    color = color,
                    start = Offset(7f, 7f),
                    end = Offset(17f, 17f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )
                drawLine(
                    color = color,
                    start = Offset(17f, 7f),
                    end = Offset(7f, 17f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round
                )

            }

            // A 5..19 box with an arrow from (13, 11) to its top-right corner (19, 5). The
            // arrowhead is formed by the two short lines along the top and right edges.
            DesignIcon.Maximize -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                val stroke = stroke * 24f / width
                drawRoundRect(

                    color = color,

                    topLeft = Offset(5f, 5f),

                    size = Size(14f, 14f),

                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(2f, 2f),

                    style = Stroke(stroke)

                )

                drawLine(

                    color = color,

                    start = Offset(13f, 11f),

                    end = Offset(19f, 5f),

                    strokeWidth = stroke,

                    cap = StrokeCap.Round

                )

                drawLine(

                    color = color,

                    start = Offset(15f, 5f),

                    end = Offset(19f, 5f),

                    strokeWidth = stroke,

                    cap = StrokeCap.Round

                )

                drawLine(

                    color = color,

                    start = Offset(19f, 5f),

                    end = Offset(19f, 9f),

                    strokeWidth = stroke,

                    cap = StrokeCap.Round

                )

            }

            // Front square at x 7..19, y 9..21, overlapped by a back square at x 10..20, y 4..14.
            DesignIcon.Restore -> scale(width / 24f, height / 24f, pivot = Offset.Zero) {
                val stroke = stroke * 24f / width

                drawRoundRect(

                    color = color,

                    topLeft = Offset(7f, 9f),

                    size = Size(12f, 12f),

                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(2f, 2f),

                    style = Stroke(stroke)

                )

                drawRoundRect(

                    color = color,

                    topLeft = Offset(10f, 4f),

                    size = Size(10f, 10f),

                    cornerRadius = androidx.compose.ui.geometry.CornerRadius(2f, 2f),

                    style = Stroke(stroke)

                )

            }

        }

    }

}

/**
 * Entry point: holds the language, supplies translations and the default content colour, and
 * delegates all layout to DesignRoot.
 */
@Composable
fun MorgaDesignPrototype(desktop: Boolean, brandIcon: Painter? = null, onPopOut: ((Boolean) -> Unit)? = null, initialCompose: Boolean = false) {

    // Starts in GERMAN; remembered so the choice survives recomposition.
    val languageState = remember { mutableStateOf(MorgaLanguage.GERMAN) }

    val language = languageState.value

    // Keyed on language, so a new MorgaI18n is built only when the language actually changes.
    val i18n = remember(language) { MorgaI18n(languageState.value) }

    CompositionLocalProvider(LocalMorgaI18n provides i18n, LocalContentColor provides MorgaDesign.ink) {

        // Passes the state holder itself rather than its value, so DesignRoot can switch the
        // language and trigger the rebuild above.
        DesignRoot(desktop, onPopOut, initialCompose, brandIcon, languageState)

    }

}
