/*
 * Writes mail preferences to the store under a mutex and skips any save whose revision is no
 * longer the latest. It then records the saved revision and a storage status message for the UI.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun savePreferences(
    preferenceWrites: Mutex,
    revision: Long,
    preferencesStore: PreferencesStore,
    preferences: MailPreferences,
    rootI18n: MorgaI18n,
    preferenceRevisionState: MutableLongState,
    savedPreferenceRevisionState: MutableLongState,
    storageStatusState: MutableState<String?>,
) {
    // The lock makes the revision check and the write one step. If the current revision became 4
    // while a save of 3 waited for the lock, that save returns without writing.
    preferenceWrites.withLock {
        // A newer revision supersedes this save.
        val stillCurrent = revision == preferenceRevisionState.longValue
        if (!stillCurrent) return@withLock
        try {
            preferencesStore.save(preferences)
            savedPreferenceRevisionState.longValue = revision
            storageStatusState.value = null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            // A failed save leaves the saved revision unchanged and shows a localized error, while
            // a successful one clears the status.
            storageStatusState.value = rootI18n.text(
                "storage.preferences_save_failed",
                mapOf("error" to error.safeUiError()),
            )
        }
    }
}
