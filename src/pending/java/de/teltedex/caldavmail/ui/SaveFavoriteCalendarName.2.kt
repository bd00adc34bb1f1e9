package de.teltedex.caldavmail.ui

/**
 * Forwards unchanged to saveCalendarFavoriteName, so its rules for empty or duplicate names apply.
 */
internal suspend fun saveFavoriteCalendarName(id: String, name: String) {
    saveCalendarFavoriteName(id, name)
}
