package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persistiert pro Scope, welche Ansicht für Notizen ausgewählt war.
 */
class NotesViewPreferences(private val store: PreferencesStore) {

    /** Immer der zuletzt angeforderte Wert; niemals veraltet. */
    private val requested = MutableStateFlow<Map<String, NotesViewPreference>>(emptyMap())

    /** Bereits persistierte Werte; nur innerhalb des [writes]-Guards genutzt. */
    private val persisted = mutableMapOf<String, NotesViewPreference>()

    /** Serialisiert Ladezugriffe und Schreibvorgänge, sodass kein alter Startwert Vorrang erhält. */
    private val writes = notesViewPreferenceMutex

    /** Letzter Fehler beim Persistieren der UI-Auswahl; null bedeutet gespeichert oder unverändert. */
    val saveError = MutableStateFlow<String?>(null)

    /** Setzt einen neuen Ansichtswert unverzüglich als angeforderter Zustand. */
    fun stage(scope: String, view: NotesViewPreference) = requested.update { current ->
        if (current[scope] == view) current else current + (scope to view)
    }

    /** Liefert den angeforderten Wert oder lädt andernfalls den gespeicherten. */
    suspend fun load(scope: String): NotesViewPreference? = requested.value[scope] ?: writes.withLock {
        // Checked again under the lock, because a value staged while waiting must win over the
        // stored one.
        requested.value[scope] ?: NotesViewPreference.decode(store.loadUiValue("notes-selection-$scope"))
    }

    /** Flusht bei jeder Änderung der angeforderten Werte, bis zum Abbruch. */
    suspend fun saveChanges(): Nothing = requested.collect { flush() }

    /** Schreibt alle ausstehenden Werte; Fehler landen in [saveError], ein Abbruch wird weitergereicht. */
    suspend fun flush(): Boolean = writes.withLock {
        try {
            while (true) {
                // Re-read on every pass so values staged during a write are also saved; the loop
                // ends only once every requested entry matches what was persisted.
                val (scope, view) = requested.value.entries
                    .firstOrNull { persisted[it.key] != it.value } ?: break
                store.saveUiValue("notes-selection-$scope", view.encode())
                // Recorded only after the save returns, so a failed write stays pending and is
                // retried on the next flush.
                persisted[scope] = view
            }
            // Cleared only after every pending value was written.
            saveError.value = null
            true
        } catch (e: CancellationException) {
            // Must come before the general catch, otherwise cancellation would be reported as a
            // save error and swallowed.
            throw e
        } catch (e: Exception) {
            saveError.value = safeUiError(e)
            false
        }
    }
}

/** Guards every notes preference write (view selections, the remembered reminder account). */
internal val notesViewPreferenceMutex = Mutex()

private val notesViewPreferencesInstance = lazy { NotesViewPreferences(defaultPreferencesStore()) }

/** The one instance that the notes workspace stages into and the window's close path flushes. */
internal val defaultNotesViewPreferences: NotesViewPreferences by notesViewPreferencesInstance

/** Writes the staged note views; true when nothing was staged in this run. */
suspend fun flushNotesViewPreferences(): Boolean =
    !notesViewPreferencesInstance.isInitialized() || notesViewPreferencesInstance.value.flush()
