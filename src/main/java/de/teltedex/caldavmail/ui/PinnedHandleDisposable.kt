/*
 * Wraps an optional pinned handle as a disposable effect result and releases it on dispose.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.layout.PinnableContainer

private class PinnedHandleDisposable(private val handle: PinnableContainer.PinnedHandle?) : DisposableEffectResult {
    override fun dispose() {
        handle?.release()
    }
}
