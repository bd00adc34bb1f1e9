package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Clears the bridge only when this notebook registered it.
 */
private class SaveOpenEditorDisposable(
    private val windowClose: NotesWindowClose?,
    private val save: suspend () -> Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Reference check keeps a hook registered later by another notebook; clearing
        // unconditionally would drop that newer hook.
        if (windowClose != null && windowClose.saveOpenEditor === save) {
            windowClose.saveOpenEditor = null
        }
    }
}
