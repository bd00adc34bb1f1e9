/*
 * Saves the remembered reminder account as a UI value whose key includes the repository scope, so
 * each scope keeps its own value.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.PreferencesStore

internal suspend fun notesSaveRememberedAccount(
    preferencesStore: PreferencesStore,
    repository: NotesRepository,
    remembered: String,
) {
    preferencesStore.saveUiValue(
        "notes-reminder-account-${repository.scope}",
        remembered,
    )
}
