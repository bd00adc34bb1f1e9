/*
 * Bundles the preferences store and three UI state holders so saveViewedBook can later be run as a
 * bare suspend call, passing the holders themselves rather than snapshots, so each run sees
 * whatever they hold at that moment.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.PreferencesStore

internal class SaveViewedBookAction(
    private val preferences: PreferencesStore,
    private val viewPreference: MutableState<String>,
    private val showingDeviceContacts: MutableState<Boolean>,
    private val selected: MutableState<BookSelection?>,
) {
    suspend operator fun invoke() {
        saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
    }
}
