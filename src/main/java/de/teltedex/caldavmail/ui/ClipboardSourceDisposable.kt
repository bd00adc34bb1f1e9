/*
 * On effect disposal, sets the clipboard source's exportHtml and snapshotElements to null; a null
 * source is skipped.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class ClipboardSourceDisposable(
    private val clipboardSource: NotesClipboardSource?
) : DisposableEffectResult {
    override fun dispose() {
        clipboardSource?.run {
            exportHtml = null
            snapshotElements = null
        }
    }
}
