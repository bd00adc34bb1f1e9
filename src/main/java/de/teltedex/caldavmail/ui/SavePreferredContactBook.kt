/*
 * Persists the chosen contact book id, then mirrors it into state and sets open to false; failures
 * set an error message, and busy is cleared in every case.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException

private suspend fun savePreferredContactBook(
    preferences: PreferencesStore,
    id: String,
    preferred: MutableState<String?>,
    open: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        preferences.saveUiValue("preferred-contact-book", id)
        // State changes only after the save returns, so a failed save keeps the previous choice.
        preferred.value = id
        open.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.safeUiError()
    } finally {
        busy.value = false
    }
}
