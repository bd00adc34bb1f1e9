package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Asks the editor to render one complete page as HTML. Returns null when no result arrives
 * within five seconds.
 */
private suspend fun transferPageContent(page: NoteDocument, clipboardRender: MutableState<NotesClipboardRender?>): String? {
    // A fresh request per call gives this call its own result to await.
    val request = NotesClipboardRender(page)
    clipboardRender.value = request
    // The timeout is in milliseconds; on expiry the request's result is no longer awaited.
    return withTimeoutOrNull(5_000) { request.html.await() }
}
