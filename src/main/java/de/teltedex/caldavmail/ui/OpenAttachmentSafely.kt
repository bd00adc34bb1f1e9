package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventAttachment
import java.util.concurrent.CancellationException

internal suspend fun openAttachmentSafely(
    onOpenAttachment: suspend (CalendarEventAttachment) -> Unit,
    attachment: CalendarEventAttachment,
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
