package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore

/**
 * Stores which book, or the device contact list, is currently viewed, by delegating to
 * saveViewedBook.
 */
private suspend fun saveViewedBookPreference(
    preferences: PreferencesStore,
    viewPreference: MutableState<String>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
) = saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)
