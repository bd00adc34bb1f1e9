package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Opens an event's or a mail's attachment ([T]); a failure becomes [validationError]. */
internal suspend fun <T> openAttachmentSafely(
    onOpenAttachment: suspend (T) -> Unit,
    attachment: T,
    validationError: MutableState<String>
) {
    // Every failure of the open callback except cancellation becomes the validation message, so
    // the caller never sees it thrown.
    try {
        onOpenAttachment(attachment)
    } catch (cancellationException: CancellationException) {
        // Cancellation has to reach the coroutine instead of showing up as an error.
        throw cancellationException
    } catch (exception: Exception) {
        validationError.value = exception.safeUiError()
    }
}
