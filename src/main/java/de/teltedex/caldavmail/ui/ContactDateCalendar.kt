/*
 * Turns the birthday and anniversary fields of contacts into all-day events for a pseudo calendar
 * identified by ContactDateCalendarId, and provides that calendar's settings UI. calendarDates
 * pulls the dates out of a contact. contactDateCalendarEvents expands those dates into one event
 * per matching year inside a time window. refreshOpenedContactDate re-derives an already opened
 * event from fresh dates. The settings composable loads address books from the local repository
 * and the signed-in user's repository, and writes the ticked books into the shared
 * ContactDateCalendarState. The preferences wrapper saves visibility and favourite status in
 * MailPreferences, just as it does for the other calendars.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookContact
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.asContactDate
import de.teltedex.caldavmail.domain.defaultAddressBookRepository
import de.teltedex.caldavmail.domain.defaultMorgaCloudSessionStore
import de.teltedex.caldavmail.domain.importedVCardUid

import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Pseudo calendar id that becomes every generated event's calendar and is stored in the selected
 * and favourite calendar id lists.
 */
internal const val ContactDateCalendarId = "morga://contact-dates"
internal const val ContactDateCalendarBooksKey = "calendar-contact-date-books"

/**
 * No default state exists, so reading this outside a providing composable throws through error.
 */
internal val LocalContactDateCalendar =
    staticCompositionLocalOf<ContactDateCalendarState> {
        error("Missing contact date calendar")
    }

// The local repository, plus the signed-in user's repository if there is one.
internal fun contactDateRepositories(user: String?): List<AddressBookRepository> =
    listOfNotNull(
        defaultAddressBookRepository(),
        user?.let { defaultAddressBookRepository(it) },
    )

/**
 * Builds a window that spans exactly the previous event and regenerates events inside it. It
 * returns the event whose uid matches, or null if the date was removed or no longer falls there.
 * The uid includes the vCard date value, so an edited date also yields null.
 */
internal fun refreshOpenedContactDate(
    previous: CalendarEvent,
    dates: List<CalendarContactDate>,
    i18n: MorgaI18n,
): CalendarEvent? {
    val window = CalendarWindow(previous.startEpochMillis, previous.endEpochMillis, "", 0, 1)
    return contactDateCalendarEvents(dates, window, i18n).firstOrNull { it.uid == previous.uid }
}

/**
 * Only BDAY and ANNIVERSARY fields are kept. Fields that asContactDate cannot turn into a date are
 * dropped without error, and each result carries the contact's uid and display name.
 */
internal fun calendarDates(contact: AddressBookContact): List<CalendarContactDate> =
    contact.card.contactFields()
        .filter { it.kind == VCardContactFieldKind.BDAY || it.kind == VCardContactFieldKind.ANNIVERSARY }
        .mapNotNull { field ->
            field.asContactDate()?.let {
                CalendarContactDate(contact.card.uid, contact.card.displayName, field.kind, it)
            }
        }

internal fun contactDateCalendarEvents(
    dates: List<CalendarContactDate>,
    window: CalendarWindow,
    i18n: MorgaI18n,
): List<CalendarEvent> = buildList {
    // An empty or inverted window produces no events.
    if (window.toEpochMillis <= window.fromEpochMillis) return@buildList
    // Years covered by the window, taken from the "dd.MM.yyyy" input form.
    val first = calendarInputDate(window.fromEpochMillis).substringAfterLast('.').toIntOrNull()
        ?: return@buildList
    // The window end is exclusive, hence the minus one. A window ending exactly at midnight on 1
    // January 2025 therefore covers only 2024. The year is the text after the last dot of the
    // dd.MM.yyyy form.
    val last = calendarInputDate(window.toEpochMillis - 1).substringAfterLast('.').toIntOrNull()
        ?: return@buildList
    val label = i18n.text("calendar.contact_dates")
    for (entry in dates) {
        // Every covered year is tried for each date. For a window from December 2024 to January
        // 2025, first is 2024 and last is 2025, and the overlap test below then discards
        // occurrences outside the window.
        for (year in first..last) {
            val date = entry.date
            // Dates that do not occur in the given year are skipped for that year only.
            if (!date.occursIn(year)) continue
            // Builds the input form, so day 3, month 7 and year 2025 give "03.07.2025". If that
            // text cannot be parsed, only this year's occurrence is skipped.
            val localDate = date.day.toString().padStart(2, '0') + "." +
                date.month.toString().padStart(2, '0') + "." + year
            val start = calendarInputEpochMillis(localDate, "00:00") ?: continue
            val end = calendarAllDayEndEpochMillis(localDate) ?: continue
            // This is a half-open overlap test, so an event that ends exactly at the window start
            // is excluded.
            if (start < window.toEpochMillis && end > window.fromEpochMillis) {
                val titleKey = if (entry.kind == VCardContactFieldKind.BDAY) {
                    "calendar.contact_birthday"
                } else {
                    "calendar.contact_anniversary"
                }
                // The uid is derived from the contact uid, field kind, vCard value and year. The
                // same occurrence therefore gets the same uid on every regeneration, which
                // refreshOpenedContactDate relies on to find it again.
                add(
                    CalendarEvent(
                        importedVCardUid(
                            CollectionFields.encode(
                                entry.uid,
                                entry.kind.name,
                                date.vCardValue,
                                year.toString(),
                            )
                        ),
                        ContactDateCalendarId,
                        i18n.text(titleKey, mapOf("name" to entry.name)),
                        "",
                        "",
                        start,
                        end,
                        "",
                        "",
                        emptyList(),
                        0,
                        origin = CalendarEventOrigin.MORGA_LOCAL,
                        sourceName = label,
                        allDay = true,
                    )
                )
            }
        }
    }
}

@Composable
internal fun ContactDateCalendarSettings(
    visible: Boolean,
    favorite: Boolean,
    onVisibilityChanged: (Boolean) -> Unit,
    onFavoriteChanged: (Boolean) -> Unit,
) {
    val state = LocalContactDateCalendar.current
    // A null value means the books are still loading and selects the progress indicator below.
    var books by remember { mutableStateOf<List<AddressBook>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Runs once while this composable stays in composition. Cancellation is rethrown so that
    // leaving the screen stops the load, and any other failure switches to the error text.
    LaunchedEffect(Unit) {
        try {
            val user = defaultMorgaCloudSessionStore().load()?.userId
            // Books from the local and the user's repository are joined into one list.
            books = contactDateRepositories(user).flatMap { it.books() }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                tr("calendar.contact_dates"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
            )
            CalendarVisibilityButton(visible, onVisibilityChanged)
            CalendarFavoriteButton(favorite, onFavoriteChanged)
        }
        if (visible) {
            Text(
                tr("settings.contact_date_books"),
                style = MaterialTheme.typography.bodySmall,
            )
            // The failure check comes first. The empty-list message appears only after a
            // successful load has finished.
            when {
                failed -> Text(
                    tr("settings.contact_date_failed"),
                    color = MaterialTheme.colorScheme.error,
                )
                books == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                books.orEmpty().isEmpty() -> Text(
                    tr("contacts.exchange_no_books"),
                )
            }
            // When the load failed, books stays null, so no checkboxes are shown.
            books.orEmpty().forEach { book ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = book.id in state.selectedBooks,
                        onCheckedChange = { checked ->
                            state.selectedBooks =
                                if (checked) state.selectedBooks + book.id
                                else state.selectedBooks - book.id
                        },
                    )
                    Text(book.name)
                }
            }
        }
    }
}

/**
 * The contact-dates calendar on the calendar settings page: shown and favourite are kept in the
 * mail preferences' visible and favourite calendar ids, like the other calendars.
 */
@Composable
internal fun ContactDateCalendarPreferences() {
    // Remembered so that the LaunchedEffect keyed on it is not restarted on recomposition.
    val store = remember { defaultPreferencesStore() }
    val scope = rememberCoroutineScope()
    var preferences by remember { mutableStateOf<MailPreferences?>(null) }
    LaunchedEffect(store) { preferences = store.load() }
    // Nothing is drawn until the preferences have loaded.
    val current = preferences ?: return
    // Updates the local state at once and saves in the background, so the switches reflect the
    // change before the save completes.
    fun save(changed: MailPreferences) {
        preferences = changed
        scope.launch { store.save(changed) }
    }
    ContactDateCalendarSettings(
        visible = ContactDateCalendarId in current.selectedCalendarIds,
        favorite = ContactDateCalendarId in current.favoriteCalendarIds,
        onVisibilityChanged = { on ->
            save(current.copy(selectedCalendarIds = current.selectedCalendarIds - ContactDateCalendarId + listOfNotNull(ContactDateCalendarId.takeIf { on })))
        },
        onFavoriteChanged = { on ->
            save(current.copy(favoriteCalendarIds = current.favoriteCalendarIds - ContactDateCalendarId + listOfNotNull(ContactDateCalendarId.takeIf { on })))
        },
    )
}
