package de.teltedex.caldavmail.ui

/**
 * Stores [name] as the favorite name of the calendar with the given [id].
 */
internal suspend fun saveCalendarFavorite(
    id: String,
    name: String,
) {
    // Passes both values through unchanged to the stored favorite name.
    CalendarFavoriteNames.save(id, name)
}
