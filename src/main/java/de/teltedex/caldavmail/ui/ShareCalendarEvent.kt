/*
 * Runs onShare and shows any failure other than cancellation as a UI message in shareError. The
 * sharing flag is reset in finally, so it clears even when the share is cancelled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

private suspend fun shareCalendarEvent(
    onShare: suspend () -> Unit,
    shareError: MutableState<String?>,
    sharing: MutableState<Boolean>
) {
    try {
        onShare()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        shareError.value = safeUiError(error)
    } finally {
        sharing.value = false
    }
}
