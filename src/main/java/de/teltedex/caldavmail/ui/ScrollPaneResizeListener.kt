/*
 * Re-runs the height measurement on the stored scroll pane, not the event source, whenever the
 * listened component is resized.
 */
package de.teltedex.caldavmail.ui

import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JScrollPane

private class ScrollPaneResizeListener(
    private val measureHeight: (JScrollPane) -> Unit,
    private val scrollPane: JScrollPane,
) : ComponentAdapter() {
    override fun componentResized(event: ComponentEvent) {
        measureHeight(scrollPane)
    }
}
