package de.teltedex.caldavmail.domain

// Moved from CalendarPublications.kt (pending, see README): the publication helpers the controller uses.
internal val calendarPublicationPreferences by lazy { CalendarPublicationPreferences(defaultPreferencesStore()) }

internal fun String.isDeviceCalendarSource(): Boolean =
    startsWith("@device.local\u001F")

/**
 * Publications identify a device by this derived token.
 */
internal fun calendarPublicationDeviceToken(deviceId: String): String = secureStorageKeyHash(deviceId)
