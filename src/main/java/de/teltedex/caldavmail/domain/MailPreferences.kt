/*
 * Holds one immutable set of user settings for mail display, swipe actions, sync intervals,
 * calendar selection and colours, and invitation previews, with a default for every field so that
 * MailPreferences() with no arguments is valid.
 */
package de.teltedex.caldavmail.domain

/**
 * As a data class it gets equals and copy, so a change is made with copy and named fields rather
 * than by mutation. The reminder minutes may be null, the default day window runs from hour 7 to
 * hour 19 (twelve hours), and both sync intervals default to DEFAULT_SYNC_INTERVAL_MINUTES.
 */
data class MailPreferences(
    val processedInvitationDestination: ProcessedInvitationDestination = ProcessedInvitationDestination.MOVE_TO_TRASH,
    val processedInvitationFolder: String = "",
    val swipeLeftAction: MailSwipeAction = MailSwipeAction.DELETE,
    val swipeRightAction: MailSwipeAction = MailSwipeAction.TOGGLE_READ,
    val visibleCustomFolderCount: Int = 5,
    val selectedCustomFolderIds: List<String> = emptyList(),
    val mailRowHeightDp: Int = 84,
    val mailLineSpacingDp: Int = 1,
    val readingTextScalePercent: Int = 100,
    val mailSyncIntervalMinutes: Int = DEFAULT_SYNC_INTERVAL_MINUTES,
    val calendarSyncIntervalMinutes: Int = DEFAULT_SYNC_INTERVAL_MINUTES,
    val favoriteCalendarIds: List<String> = emptyList(),
    val selectedCalendarIds: List<String> = emptyList(),
    val includeDeviceCalendars: Boolean = false,
    val syncLocalCalendarsToCloud: Boolean = false,
    val selectedDeviceCalendarIds: List<String> = emptyList(),
    val syncedDeviceCalendarIds: List<String> = emptyList(),
    val defaultEventReminderMinutes: Int? = 60,
    val calendarDayStartHour: Int = 7,
    val calendarDayEndHour: Int = 19,
    val calendarTodayColor: String = "#FFF0B8",
    val calendarSaturdayColor: String = "#E8F2FF",
    val calendarSundayColor: String = "#FFE8E8",
    val calendarColors: Map<String, String> = emptyMap(),
    val lastEventCalendarIdsByMailAccount: Map<String, String> = emptyMap(),
    val calendarMailFolders: Map<String, List<String>> = emptyMap(),
    val invitationPreviewBeforeMinutes: Int = 60,
    val invitationPreviewAfterMinutes: Int = 60,
    val invitationPreviewIncludeFree: Boolean = false,
    val userTimeZone: UserTimeZoneSetting = UserTimeZoneSetting()
)
