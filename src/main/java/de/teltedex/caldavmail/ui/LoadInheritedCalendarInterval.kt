package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.defaultPreferencesStore

/**
 * Loads the global default calendar sync interval for account-scoped calendars that follow it.
 */
internal suspend fun loadInheritedCalendarInterval(inheritedCalendarInterval: MutableState<Int>) {
    // Reads the stored global preferences on each call, so the value shown reflects the latest
    // saved default interval.
    val preferences = defaultPreferencesStore().load()
    inheritedCalendarInterval.value = preferences.calendarSyncIntervalMinutes
}
