/*
 * Publication helpers: lazily created shared preferences, a device-calendar source check, and a
 * token derived from the device id.
 */
package de.teltedex.caldavmail.domain

// The publication helpers the controller uses.
internal val calendarPublicationPreferences by lazy { CalendarPublicationPreferences(defaultPreferencesStore()) }

internal fun String.isDeviceCalendarSource(): Boolean =
    startsWith("@device.local\u001F")

internal fun calendarPublicationDeviceToken(deviceId: String): String = secureStorageKeyHash(deviceId)
