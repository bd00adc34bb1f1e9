/*
 * Stores notes account availability under one UI preference key; a null or empty stored value
 * loads as no exclusions.
 */
@file:JvmName("NotesAccountAvailabilityKt")

package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

private const val NotesAccountAvailabilityKey = "notes-account-availability"

/** Revision counter, incremented each time the notes account availability is saved. */
val notesAccountAvailabilityChanges = MutableStateFlow(0L)

suspend fun PreferencesStore.loadNotesAccountAvailability(): NotesAccountAvailability =
    NotesAccountAvailability.decode(loadUiValue(NotesAccountAvailabilityKey))

suspend fun PreferencesStore.saveNotesAccountAvailability(value: NotesAccountAvailability) {
    saveUiValue(NotesAccountAvailabilityKey, value.encode())
    // Bumped only after the write, so anyone reacting to the new revision loads the saved value.
    notesAccountAvailabilityChanges.update { it + 1 }
}
