package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.flushNotes

import java.util.concurrent.CancellationException

// Saves the open editor and then flushes pending notes; any failure yields false.
class NotesWindowClose {
    internal var saveOpenEditor: (suspend () -> Boolean)? = null

    internal suspend fun saveActiveEditor(): Boolean =
        try {
            // With no save callback set there is nothing to save, so this counts as success.
            saveOpenEditor?.invoke() ?: true
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown before the generic catch so coroutine cancellation
            // propagates instead of being reported as a failed save.
            throw cancelled
        } catch (e: Exception) {
            false
        }

    // Notes are only flushed after the open editor saved successfully.
    suspend fun save(): Boolean =
        try {
            saveActiveEditor() && flushNotes()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            false
        }
}
