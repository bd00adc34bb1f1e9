/*
 * Renders one platform window for each open mail window request, keyed by request id so each
 * window's remembered state stays with its request. Closing uses the handler a compose screen
 * registered in its MailComposeClose if there is one, and otherwise a default close. The default
 * close asks the default outbox to prepare to close and only then removes the request from
 * MailWindows.requests.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import de.teltedex.caldavmail.domain.defaultMailOutbox
import kotlinx.coroutines.launch

/**
 * Null outside a mail window; each window provides its own MailComposeClose through this local.
 */
internal val LocalMailComposeClose = compositionLocalOf<MailComposeClose?> { null }

@Composable
fun MailWindowsHost() {
    val scope = rememberCoroutineScope()
    // Iterates over a copy, because the default close removes entries from MailWindows.requests.
    val openRequests = MailWindows.requests.toList()
    openRequests.forEach { request ->
        key(request.id) {
            val composeClose = remember { MailComposeClose() }
            val defaultClose = remember<() -> Unit>(scope, request) {
                {
                    scope.launch {
                        // If prepareToClose returns false, the request stays in the list and the
                        // window stays open.
                        if (defaultMailOutbox().prepareToClose()) {
                            MailWindows.requests.removeAll { it.id == request.id }
                        }
                    }
                }
            }
            // A compose screen may register its own close handler; otherwise fall back to the default.
            val close = remember<() -> Unit>(composeClose, defaultClose) {
                { (composeClose.request ?: defaultClose)() }
            }
            PlatformMailWindow(
                title = request.title,
                onClose = close,
            ) {
                CompositionLocalProvider(LocalMailComposeClose provides composeClose) {
                    // The content gets defaultClose itself, not the combined close handler.
                    request.content(defaultClose)
                }
            }
        }
    }
}
