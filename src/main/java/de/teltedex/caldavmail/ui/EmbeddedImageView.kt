/*
 * Draws a ready Image as a Swing text view, scaled down to the container width and never enlarged.
 * A null image takes no space and paints nothing. Sizing uses scale() and painting also narrows to
 * the allocated bounds. The element maps to one position, its start offset, and model offsets
 * outside it are rejected.
 */
package de.teltedex.caldavmail.ui

import java.awt.Graphics
import java.awt.Image
import java.awt.Shape
import javax.swing.text.BadLocationException
import javax.swing.text.Element
import javax.swing.text.Position
import javax.swing.text.View
import kotlin.math.roundToInt

internal class EmbeddedImageView(element: Element, private val embeddedImage: Image?) : View(element) {
    private fun scale(): Float {
        val image = embeddedImage ?: return 1f
        // Falls back to 720 when there is no container and never goes below 120.
        val available = (container?.width ?: 720).coerceAtLeast(120)
        // For a 1440-wide image in a 720-wide container the scale is 0.5. Widths of zero or less
        // count as 1.
        return minOf(1f, available.toFloat() / image.getWidth(null).coerceAtLeast(1))
    }

    override fun getPreferredSpan(axis: Int): Float {
        val image = embeddedImage ?: return 0f
        val scale = scale()
        return if (axis == X_AXIS) {
            image.getWidth(null) * scale
        } else {
            image.getHeight(null) * scale
        }
    }

    override fun paint(graphics: Graphics, allocation: Shape) {
        val image = embeddedImage ?: return
        val bounds = allocation.bounds
        // Shrinks further if the layout allocated less width than preferred.
        val scale = minOf(scale(), bounds.width.toFloat() / image.getWidth(null).coerceAtLeast(1))
        // Each side is at least one pixel.
        val width = (image.getWidth(null) * scale).roundToInt().coerceAtLeast(1)
        val height = (image.getHeight(null) * scale).roundToInt().coerceAtLeast(1)
        graphics.drawImage(image, bounds.x, bounds.y, width, height, null)
    }

    @Throws(BadLocationException::class)
    override fun modelToView(position: Int, allocation: Shape, bias: Position.Bias): Shape {
        // Offsets from the start through the end are accepted, and each of them maps to the whole
        // allocation.
        if (position < startOffset || position > endOffset) {
            throw BadLocationException("Invalid image position", position)
        }
        return allocation
    }

    override fun viewToModel(x: Float, y: Float, allocation: Shape, biasReturn: Array<Position.Bias>): Int {
        // Any point maps to the start offset.
        biasReturn[0] = Position.Bias.Forward
        return startOffset
    }
}
