/*
 * A layout-coordinates callback that writes a row's bounds, measured relative to the root layout,
 * into shared state, replacing the previous value on each call.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot

private class RowBoundsUpdater(
    private val rowBounds: MutableState<Rect?>,
) : (LayoutCoordinates) -> Unit {

    override fun invoke(coordinates: LayoutCoordinates) {
        rowBounds.value = coordinates.boundsInRoot()
    }
}
