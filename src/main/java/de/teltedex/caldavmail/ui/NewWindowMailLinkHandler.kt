/*
 * Passes a WebView new-window request's URL straight to openExternalMailLink.
 */
package de.teltedex.caldavmail.ui

import li.songe.compose.webview2.WebViewNewWindowRequest

private class NewWindowMailLinkHandler(private val request: WebViewNewWindowRequest) {
    fun open() {
        openExternalMailLink(request.url)
    }
}
