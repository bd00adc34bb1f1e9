package de.teltedex.caldavmail.domain

import java.util.Locale

object StorageCodec {

    // Writes each field as "<length>:<text>" so the parts can be read back without separators.
    private class Encoder {
        private val target = StringBuilder()

        fun value(value: String) {
            target.append(value.length).append(':').append(value)
        }

        fun int(value: Int) {
            value(value.toString())
        }

        fun long(value: Long) {
            value(value.toString())
        }

        fun bool(value: Boolean) {
            value(if (value) "1" else "0")
        }

        fun finish(): String = target.toString()
    }

    fun encodePreferences(preferences: MailPreferences): String =
        Encoder().apply {
            // The format tag is written first so a reader can tell this layout from other layouts
            // before parsing the fields that follow.
            value("preferences-v15")
            value(preferences.processedInvitationDestination.name)
            value(preferences.processedInvitationFolder)
            value(preferences.swipeLeftAction.name)
            value(preferences.swipeRightAction.name)
            int(preferences.visibleCustomFolderCount.coerceIn(0, 50))
            // Lists are written as a count followed by that many values; blank and duplicate ids
            // are dropped and the count is taken after the cap, so it always matches the number of
            // values written.
            val selectedFolders = preferences.selectedCustomFolderIds.filter(String::isNotBlank).distinct().take(50)
            int(selectedFolders.size)
            selectedFolders.forEach(::value)
            int(preferences.mailRowHeightDp.coerceIn(64, 140))
            int(preferences.mailLineSpacingDp.coerceIn(0, 8))
            int(preferences.readingTextScalePercent.coerceIn(80, 150))
            int(normalizeSyncIntervalMinutes(preferences.mailSyncIntervalMinutes))
            int(normalizeSyncIntervalMinutes(preferences.calendarSyncIntervalMinutes))
            val favoriteCalendars = preferences.favoriteCalendarIds.filter(String::isNotBlank).distinct().take(100)
            int(favoriteCalendars.size)
            favoriteCalendars.forEach(::value)
            val selectedCalendars = preferences.selectedCalendarIds.filter(String::isNotBlank).distinct().take(100)
            int(selectedCalendars.size)
            selectedCalendars.forEach(::value)
            bool(preferences.includeDeviceCalendars)
            bool(preferences.syncLocalCalendarsToCloud)
            val deviceCalendars = preferences.selectedDeviceCalendarIds.filter(String::isNotBlank).distinct().take(100)
            int(deviceCalendars.size)
            deviceCalendars.forEach(::value)
            int(preferences.calendarDayStartHour.coerceIn(0, 23))
            // The end hour is clamped against the already clamped start, so it always stays after
            // the start; a start of 23 forces an end of 24.
            int(preferences.calendarDayEndHour.coerceIn(preferences.calendarDayStartHour.coerceIn(0, 23) + 1, 24))
            value(preferences.calendarTodayColor.take(9))
            value(preferences.calendarSaturdayColor.take(9))
            value(preferences.calendarSundayColor.take(9))
            // Only "#RRGGBB" colors are kept, stored upper-case so equal colors encode
            // identically.
            val calendarColors = preferences.calendarColors.entries
                .filter { it.key.isNotBlank() && Regex("#[0-9A-Fa-f]{6}").matches(it.value) }
                .distinctBy { it.key }
                .take(200)
            int(calendarColors.size)
            calendarColors.forEach { (id, color) ->
                value(id)
                value(color.uppercase(Locale.ROOT))
            }
            val syncedDeviceCalendars = preferences.syncedDeviceCalendarIds.filter(String::isNotBlank).distinct().take(100)
            int(syncedDeviceCalendars.size)
            syncedDeviceCalendars.forEach(::value)
            // A missing reminder is written as -1, which is outside the clamped range 0..525600.
            int(preferences.defaultEventReminderMinutes?.coerceIn(0, 525600) ?: -1)
            val lastEventCalendars = preferences.lastEventCalendarIdsByMailAccount.entries
                .filter { it.key.isNotBlank() && it.value.isNotBlank() }
                .distinctBy { it.key.lowercase(Locale.ROOT) }
                .take(100)
            int(lastEventCalendars.size)
            lastEventCalendars.forEach { (accountKey, calendarId) ->
                value(accountKey)
                value(calendarId)
            }
            // These folder lists are written unfiltered and uncapped, unlike the other lists.
            int(preferences.calendarMailFolders.size)
            preferences.calendarMailFolders.forEach { (account, folders) ->
                value(account)
                int(folders.size)
                folders.forEach(::value)
            }
            int(preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240))
            int(preferences.invitationPreviewAfterMinutes.coerceIn(0, 240))
            bool(preferences.invitationPreviewIncludeFree)
        }.finish()

}
