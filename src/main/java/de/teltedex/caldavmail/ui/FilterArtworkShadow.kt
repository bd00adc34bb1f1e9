/*
 * Draws eight dark tinted copies of a painter's artwork in a ring shifted slightly down, then the
 * content on top, giving an outline shadow.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

// Directions in which a tinted copy of the artwork is drawn to form an outline shadow.
private val filterShadowOffsets = listOf(
    -1f to 0f,
    1f to 0f,
    0f to -1f,
    0f to 1f,
    -0.7f to -0.7f,
    0.7f to -0.7f,
    -0.7f to 0.7f,
    0.7f to 0.7f,
)

internal fun Modifier.filterArtworkShadow(painter: Painter): Modifier =
    drawWithCache {
        // The diagonal entries of 0.7 give 0.875 dp per axis, about 1.24 dp overall, close to the
        // 1.25 dp of the straight offsets.
        val offset = 1.25.dp.toPx()
        // Shifts every copy 1 dp down.
        val yOffset = 1.dp.toPx()
        val shadow = ColorFilter.tint(Color(0x55352E28))
        onDrawWithContent {
            filterShadowOffsets.forEach { (x, y) ->
                translate(x * offset, yOffset + y * offset) {
                    with(painter) {
                        draw(
                            size = this@onDrawWithContent.size,
                            alpha = 1f,
                            colorFilter = shadow,
                        )
                    }
                }
            }
            // Drawn last so the artwork covers the shadow copies.
            drawContent()
        }
    }
