/*
 * Reports zoom as off through the callback when the owning Compose effect is disposed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class ReadingPaneOnDispose(private val onZoomStateChanged: (Boolean) -> Unit) : DisposableEffectResult {
    override fun dispose() {
        onZoomStateChanged(false)
    }
}
