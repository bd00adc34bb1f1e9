/*
 * Stores the account chosen for note reminders. The write is serialised with other notes
 * preference writes through a shared mutex, and failures become a UI error message instead of
 * being thrown.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal suspend fun notesReminderAccountSave(
    preferencesStore: PreferencesStore,
    repository: NotesRepository,
    remembered: String,
    error: MutableState<String?>,
) {
    try {
        notesViewPreferenceMutex.withLock {
            // Finish the write even if the caller gets cancelled.
            withContext(NonCancellable) {
                notesSaveRememberedAccount(preferencesStore, repository, remembered)
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it is not shown as an error, since the general catch below
        // would otherwise take it.
        throw cancelled
    } catch (failure: Exception) {
        error.value = safeUiError(failure)
    }
}
