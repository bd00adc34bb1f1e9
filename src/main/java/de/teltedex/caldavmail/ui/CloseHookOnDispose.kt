/*
 * Disposable effect result that clears the close hook's request when its effect leaves
 * composition.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class CloseHookOnDispose(
    private val closeHook: MailComposeClose?,
    private val request: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check keeps a newer request, set by a later effect, from being wiped.
        if (closeHook != null && closeHook.request === request) closeHook.request = null
    }
}
