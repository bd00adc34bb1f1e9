/*
 * Runs a horizontal drag gesture that moves one desktop mail column to a new position. Each drag
 * step converts the pixel movement to dp, adds it to a running distance, and asks
 * desktopMailColumnDropTarget which column the drop would land on, given the latest widths. The
 * current target is written to a shared MutableState, so other code can observe it while the drag
 * is in progress. On release it calls move with the source and the target, then clears the target.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

internal class DesktopMailColumnDragHandler(
    private val column: DesktopMailColumn,
    dropTargetState: MutableState<DesktopMailColumn?>,
    moveState: State<(DesktopMailColumn, DesktopMailColumn) -> Unit>,
    private val density: Density,
    latestWidthsState: State<Map<DesktopMailColumn, Int>>
) : PointerInputEventHandler {
    /**
     * Writes to this delegate go straight into dropTargetState.
     */
    private var dropTarget by dropTargetState
    private val move by moveState
    private val latestWidths by latestWidthsState

    override suspend fun PointerInputScope.invoke() {
        var dragDistance = 0f
        var isDragging = false

        try {
            // dragDistance is the signed total offset in dp since drag start. For example, two
            // steps of +30 px at density 2 give 30 dp. Until the first drag update, the target is
            // the column itself.
            detectHorizontalDragGestures(
                onDragStart = {
                    dragDistance = 0f
                    dropTarget = column
                    isDragging = true
                },
                onDragEnd = {
                    dropTarget?.let { move(column, it) }
                    dropTarget = null
                    isDragging = false
                },
                onDragCancel = {
                    dropTarget = null
                    isDragging = false
                },
                onHorizontalDrag = { _, dragAmount ->
                    dragDistance += with(density) { dragAmount.toDp().value }
                    dropTarget = desktopMailColumnDropTarget(
                        latestWidths,
                        column,
                        dragDistance
                    )
                }
            )
        } finally {
            // Clear the drop target if the gesture was interrupted mid-drag
            if (isDragging) dropTarget = null
        }
    }
}
