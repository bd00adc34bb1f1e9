package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PreferencesStore

/**
 * Stores which book, or the device contact list, is currently viewed, by delegating to
 * saveViewedBook.
 */
internal suspend fun saveViewedBookPreference(
    preferences: PreferencesStore,
    viewPreference: MutableState<String>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
) = saveViewedBook(preferences, viewPreference, showingDeviceContacts, selected)

/** The stored name of the contacts section's viewed book: a book's key, or [DeviceContactsView]. */
internal const val ViewedBookPreference = "contacts-viewed-book"

/** The stored view when the device's own contacts are shown instead of a book. */
internal const val DeviceContactsView = "device"

/**
 * Stores which book the contacts section shows ([DeviceContactsView] for the device's contacts),
 * so the section opens on it again; an unchanged view is not written again.
 */
internal suspend fun saveViewedBook(
    preferences: PreferencesStore,
    viewPreference: MutableState<String>,
    showingDeviceContacts: MutableState<Boolean>,
    selected: MutableState<BookSelection?>,
) {
    val view = if (showingDeviceContacts.value) DeviceContactsView else selected.value?.key ?: return
    if (view == viewPreference.value) return
    preferences.saveUiValue(ViewedBookPreference, view)
    viewPreference.value = view
}
