/*
 * Holds the Compose state for contact dates shown in the calendar: the chosen address books, the
 * loaded dates and the loaded and failed flags. observe restores the saved choice, saves later
 * changes and calls refresh every five seconds. refresh reloads only when the user, the address
 * book revision or the choice changed. refreshOpenedEvent then uses the loaded dates to update an
 * event that is open.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.addressBookRevision
import java.util.concurrent.CancellationException
import androidx.compose.runtime.snapshotFlow
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

internal class ContactDateCalendarState {
    var selectedBooks by mutableStateOf(emptySet<String>())
    var dates by mutableStateOf<List<CalendarContactDate>>(emptyList())
        private set
    var failed by mutableStateOf(false)
        private set
    var loaded by mutableStateOf(false)
        private set
    /**
     * User id and revision of the last successful load; null makes the next refresh reload.
     */
    private var loadedRevision: Pair<String?, Long>? = null
    /**
     * Book set of the last successful load, compared with selectedBooks to notice a changed
     * choice.
     */
    private var loadedBooks: Set<String>? = null

    /**
     * Keeps selectedBooks and loadedBooks; clearing loadedRevision alone already forces a reload.
     */
    fun reset() {
        loadedRevision = null
        dates = emptyList()
        loaded = false
        failed = false
    }

    /**
     * Restores the chosen books and keeps each later choice (ContactDateBooksCollector), then reads
     * the dates of the chosen books anew whenever the address books, the user or the choice change.
     */
    suspend fun observe() = coroutineScope {
        val preferences = defaultPreferencesStore()
        // The saved value is comma-separated, so "a,,b" gives {a, b} and a missing value gives no
        // books.
        selectedBooks = preferences.loadUiValue(ContactDateCalendarBooksKey).orEmpty().split(',').filter { it.isNotEmpty() }.toSet()
        // A failing save ends the keeping, not the dates.
        launch { runCatching { snapshotFlow { selectedBooks }.drop(1).collect(ContactDateBooksCollector(preferences)) } }
        while (true) {
            val revision = addressBookRevision.value
            refresh(
                revision = revision,
                readUser = { defaultMorgaCloudSessionStore().load()?.userId },
                readDates = { user, books ->
                    contactDateRepositories(user).flatMap { repository ->
                        repository.contactsForSuggestions(repository.books().filter { it.id in books }).flatMap { contact ->
                            calendarDates(contact)
                        }
                    }.distinctBy { Triple(it.uid, it.kind, it.date) }
                },
            )
            // Polling is the only way the loop notices a new revision.
            delay(5_000)
        }
    }

    suspend fun refresh(
        revision: Long,
        readUser: suspend () -> String?,
        readDates: suspend (String?, Set<String>) -> List<CalendarContactDate>,
    ) {
        val user = try {
            readUser()
        } catch (e: CancellationException) {
            // Rethrown so that cancelling stops the coroutine instead of counting as a failure.
            throw e
        } catch (_: Exception) {
            // If the user can't be read, no dates are kept.
            reset()
            failed = true
            return
        }
        // Skip reloading when neither the user, the address book revision nor the chosen books changed.
        val revisionKey = user to revision
        if (loadedRevision == revisionKey && loadedBooks == selectedBooks) return
        // A new user drops the old dates before loading, so the previous user's dates never stay
        // visible.
        if (loadedRevision?.first != user) reset()
        try {
            // Taken before the suspending read, so loadedBooks records the set actually loaded
            // even if the choice changes meanwhile.
            val selected = selectedBooks
            dates = readDates(user, selected)
            loadedBooks = selected
            loadedRevision = revisionKey
            loaded = true
            failed = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Earlier dates stay shown, and the unchanged loadedRevision makes the next poll
            // retry.
            failed = true
        }
    }

    /**
     * Before the first load the event passes through unchanged unless that load failed.
     */
    fun refreshOpenedEvent(previous: CalendarEvent, i18n: MorgaI18n): CalendarEvent? =
        if (selectedBooks.isEmpty() || (failed && !loaded)) null
        else if (loaded) refreshOpenedContactDate(previous, dates, i18n) else previous
}
