package de.teltedex.caldavmail.ui



/**
 * Stores the favorite name under the option's id only; nothing is synced.
 */
internal suspend fun saveFavoriteCalendarName(
    option: AccountCalendarOption,
    name: String
) {
    CalendarFavoriteNames.save(option.id, name)
}

/**
 * Forwards unchanged to CalendarFavoriteNames.save, so its rule for an empty name applies.
 */
internal suspend fun saveFavoriteCalendarName(id: String, name: String) {
    CalendarFavoriteNames.save(id, name)
}
