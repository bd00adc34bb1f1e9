package de.teltedex.caldavmail.ui

/**
 * Stores the favorite name under the option's id only; nothing is synced.
 */
internal suspend fun saveFavoriteCalendarName(
    option: AccountCalendarOption,
    name: String
) {
    saveCalendarFavoriteName(option.id, name)
}
