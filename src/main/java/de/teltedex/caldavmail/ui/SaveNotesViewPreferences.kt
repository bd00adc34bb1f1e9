package de.teltedex.caldavmail.ui

/**
 * Persists the notebook view preferences.
 */
private suspend fun saveNotesViewPreferences(preferences: NotesViewPreferences) {
    // Suspends until saveChanges returns, so callers resume only after it finishes.
    preferences.saveChanges()
}
