/*
 * Saves a drafted publication time buffer, closing the dialog on success or storing a UI error on
 * failure, and always clears the saving flag.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import java.util.concurrent.CancellationException

internal suspend fun publicationTimeBufferSave(
    onSave: suspend (CalendarEventTimeBuffers?) -> Unit,
    onDismiss: () -> Unit,
    draft: MutableState<CalendarEventTimeBuffers>,
    error: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // Default buffers are saved as null.
        val buffers = draft.value.takeIf { it != CalendarEventTimeBuffers() }
        onSave(buffers)
        // Dismiss runs only after onSave returns without throwing.
        onDismiss()
    } catch (exception: CancellationException) {
        // Rethrown so that coroutine cancellation is not shown as an error.
        throw exception
    } catch (exception: Exception) {
        error.value = safeUiError(exception)
    } finally {
        saving.value = false
    }
}
