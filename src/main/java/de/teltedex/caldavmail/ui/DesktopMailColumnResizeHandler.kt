/*
 * Runs a horizontal drag gesture that resizes one mail column. It starts from the column's current
 * width in latestWidths and adds each drag step in dp. The result is rounded, clamped to 72..1200,
 * and reported through resizePreview. Releasing commits the last preview through resize and then
 * clears the preview with null. Cancelling or interrupting the gesture only clears the preview.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt

internal class DesktopMailColumnResizeHandler(
    private val column: DesktopMailColumn,
    latestWidthsState: State<Map<DesktopMailColumn, Int>>,
    resizeState: State<(DesktopMailColumn, Int) -> Unit>,
    resizePreviewState: State<(DesktopMailColumn, Int?) -> Unit>,
    private val density: Density
) : PointerInputEventHandler {
    private val latestWidths by latestWidthsState
    private val resize by resizeState
    private val resizePreview by resizePreviewState

    override suspend fun PointerInputScope.invoke() {
        var dragX = 0f
        var previewWidth = 0
        var isResizing = false

        // onDragStart needs the column to be present in latestWidths, because Map.getValue throws
        // otherwise.
        try {
            // dragX keeps the unclamped position. Starting at 100 and dragging -50 dp gives a
            // width of 72; dragging +10 dp back still gives 72, because dragX is only 60.
            detectHorizontalDragGestures(
                onDragStart = {
                    previewWidth = latestWidths.getValue(column)
                    dragX = previewWidth.toFloat()
                    isResizing = true
                },
                onDragEnd = {
                    resize(column, previewWidth)
                    resizePreview(column, null)
                    isResizing = false
                },
                onDragCancel = {
                    isResizing = false
                    resizePreview(column, null)
                },
                onHorizontalDrag = { _, dragAmount ->
                    dragX += with(density) { dragAmount.toDp().value }
                    previewWidth = dragX.roundToInt().coerceIn(72, 1200)
                    resizePreview(column, previewWidth)
                }
            )
        } finally {
            // Drop the preview if the gesture was interrupted mid-resize
            if (isResizing) resizePreview(column, null)
        }
    }
}
