/*
 * Wraps the clipboard objects from the surrounding composition so that reads failing with
 * IllegalStateException give null or false instead of throwing, then provides the wrappers to the
 * content. Suspend clipboard reads are retried through readDesktopClipboard, while the blocking
 * manager reads get one attempt. All other calls pass straight through by delegation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalClipboardManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

@Composable
fun DesktopClipboardProvider(
    content: @Composable () -> Unit,
) {
    val baseClipboard = LocalClipboard.current
    val baseClipboardManager = LocalClipboardManager.current

    // Keyed on the base clipboard so the wrapper is rebuilt only when the underlying clipboard
    // changes.
    val safeClipboard = remember(baseClipboard) {
        object : Clipboard by baseClipboard {
            override suspend fun getClipEntry() =
                readDesktopClipboard { baseClipboard.getClipEntry() }
        }
    }
    val safeClipboardManager = remember(baseClipboardManager) {
        object : ClipboardManager by baseClipboardManager {
            override fun getText() =
                clipboardReadOrNull { baseClipboardManager.getText() }

            /**
             * A busy read gives null here, which is reported as no text.
             */
            override fun hasText() =
                clipboardReadOrNull { baseClipboardManager.hasText() } ?: false
        }
    }

    CompositionLocalProvider(
        LocalClipboard provides safeClipboard,
        LocalClipboardManager provides safeClipboardManager,
        content = content,
    )
}

private inline fun <T> clipboardReadOrNull(read: () -> T): T? =
    try {
        read()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (clipboardBusy: IllegalStateException) {
        null
    }

// Retries reads that fail while the clipboard is busy; if the last read fails too, the result is null.
suspend fun <T> readDesktopClipboard(read: suspend () -> T): T? {
    // Example: three busy failures wait 40 ms twice, then the final read at the end returns null.
    repeat(2) {
        try {
            return read()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (clipboardBusy: IllegalStateException) {
            delay(40)
        }
    }
    return clipboardReadOrNull { read() }
}
