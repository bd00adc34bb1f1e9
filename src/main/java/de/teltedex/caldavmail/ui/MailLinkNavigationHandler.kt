/*
 * Hands the URL of a WebView navigation request to openExternalMailLink.
 */
package de.teltedex.caldavmail.ui

import li.songe.compose.webview2.WebViewNavigationRequest

private class MailLinkNavigationHandler(private val request: WebViewNavigationRequest) {
    fun open() {
        openExternalMailLink(request.url)
    }
}
