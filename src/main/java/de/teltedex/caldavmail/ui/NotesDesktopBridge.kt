package de.teltedex.caldavmail.ui

import li.songe.compose.webview2.JavascriptInterface

/**
 * Typed entry points called from the notes web view; each forwards its
 * arguments to the matching callback.
 */
class NotesDesktopBridge(
    val change: (id: String, changeJson: String) -> Unit,
    val imageRequest: (id: String, index: String) -> Unit,
    val requestEdit: () -> Unit,
    val browse: (url: String) -> Unit,
) {
    /**
     * The page script can call only these annotated methods; arguments arrive as strings and pass
     * through unchanged.
     */
    @JavascriptInterface
    fun changed(id: String, payload: String) = change(id, payload)

    /**
     * source becomes the callback's id.
     */
    @JavascriptInterface
    fun requestImage(source: String, index: String) = imageRequest(source, index)

    @JavascriptInterface
    fun edit() = requestEdit()

    @JavascriptInterface
    fun openLink(url: String) = browse(url)
}
