/*
 * Passes the text and HTML from each JavaScript call to changed straight to the change callback.
 */
package de.teltedex.caldavmail.ui

import li.songe.compose.webview2.JavascriptInterface

internal class MailDesktopBridge(private val change: (String, String) -> Unit) {
    @JavascriptInterface
    fun changed(text: String, html: String) {
        change(text, html)
    }
}
