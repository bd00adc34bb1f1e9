/*
 * Two extension functions on MailPreferences keep calendar entries whose IDs carry the device
 * prefix apart from the other preferences. withoutDeviceCalendarSelections strips those entries
 * and clears the device-only fields. withDevicePreferences builds a merged copy of the receiver: a
 * field comes from local when policy.local lists the matching VaultPreference, and otherwise it
 * keeps the receiver's value. Both functions use isDeviceCalendarPreference as their only test for
 * a device entry.
 */
package de.teltedex.caldavmail.domain

/**
 * This is a plain, case-sensitive prefix test, so a match needs the separator character right
 * after the marker text.
 */
private fun isDeviceCalendarPreference(value: String): Boolean =
    value.startsWith("@device.local\u001f")

/**
 * filterNot keeps the order of the remaining entries. lastEventCalendarIdsByMailAccount is emptied
 * as a whole rather than filtered.
 */
fun MailPreferences.withoutDeviceCalendarSelections(): MailPreferences = copy(
    favoriteCalendarIds = favoriteCalendarIds.filterNot(::isDeviceCalendarPreference),
    selectedCalendarIds = selectedCalendarIds.filterNot(::isDeviceCalendarPreference),
    includeDeviceCalendars = false,
    selectedDeviceCalendarIds = emptyList(),
    syncedDeviceCalendarIds = emptyList(),
    calendarColors = calendarColors.filterKeys { !isDeviceCalendarPreference(it) },
    lastEventCalendarIdsByMailAccount = emptyMap(),
)

/**
 * DAY_HOURS controls both start and end hour together. The device calendar fields and
 * lastEventCalendarIdsByMailAccount come from local whatever the policy says.
 */
fun MailPreferences.withDevicePreferences(
    local: MailPreferences,
    policy: VaultPreferencePolicy,
): MailPreferences = copy(
    processedInvitationDestination = if (policy.local.contains(VaultPreference.INVITATION)) local.processedInvitationDestination else processedInvitationDestination,
    processedInvitationFolder = if (policy.local.contains(VaultPreference.INVITATION)) local.processedInvitationFolder else processedInvitationFolder,
    swipeLeftAction = if (policy.local.contains(VaultPreference.SWIPE_LEFT)) local.swipeLeftAction else swipeLeftAction,
    swipeRightAction = if (policy.local.contains(VaultPreference.SWIPE_RIGHT)) local.swipeRightAction else swipeRightAction,
    visibleCustomFolderCount = if (policy.local.contains(VaultPreference.FOLDER_COUNT)) local.visibleCustomFolderCount else visibleCustomFolderCount,
    selectedCustomFolderIds = if (policy.local.contains(VaultPreference.FOLDERS)) local.selectedCustomFolderIds else selectedCustomFolderIds,
    mailRowHeightDp = if (policy.local.contains(VaultPreference.MAIL_ROW_HEIGHT)) local.mailRowHeightDp else mailRowHeightDp,
    mailLineSpacingDp = if (policy.local.contains(VaultPreference.MAIL_LINE_SPACING)) local.mailLineSpacingDp else mailLineSpacingDp,
    readingTextScalePercent = if (policy.local.contains(VaultPreference.READING_TEXT_SCALE)) local.readingTextScalePercent else readingTextScalePercent,
    mailSyncIntervalMinutes = if (policy.local.contains(VaultPreference.MAIL_INTERVAL)) local.mailSyncIntervalMinutes else mailSyncIntervalMinutes,
    calendarSyncIntervalMinutes = if (policy.local.contains(VaultPreference.CALENDAR_INTERVAL)) local.calendarSyncIntervalMinutes else calendarSyncIntervalMinutes,
    favoriteCalendarIds = if (policy.local.contains(VaultPreference.FAVORITES)) {
        // When local owns this field, local's list replaces the receiver's whole list, device
        // entries included.
        local.favoriteCalendarIds
    } else {
        // Example: receiver [a, D1] and local [D2, b], with D1 and D2 marked as device entries,
        // give [a, D2]. List plus keeps the receiver's entries first and does not remove
        // duplicates.
        favoriteCalendarIds.filterNot(::isDeviceCalendarPreference) +
            local.favoriteCalendarIds.filter(::isDeviceCalendarPreference)
    },
    selectedCalendarIds = if (policy.local.contains(VaultPreference.VISIBLE_CALENDARS)) {
        // Same rule as favorites: local's whole list wins when the policy marks it local.
        local.selectedCalendarIds
    } else {
        // The receiver supplies the non-device entries and local supplies the device entries, so
        // device selections stay with local either way.
        selectedCalendarIds.filterNot(::isDeviceCalendarPreference) +
            local.selectedCalendarIds.filter(::isDeviceCalendarPreference)
    },
    includeDeviceCalendars = local.includeDeviceCalendars,
    selectedDeviceCalendarIds = local.selectedDeviceCalendarIds,
    syncedDeviceCalendarIds = local.syncedDeviceCalendarIds,
    defaultEventReminderMinutes = if (policy.local.contains(VaultPreference.REMINDER)) local.defaultEventReminderMinutes else defaultEventReminderMinutes,
    calendarDayStartHour = if (policy.local.contains(VaultPreference.DAY_HOURS)) local.calendarDayStartHour else calendarDayStartHour,
    calendarDayEndHour = if (policy.local.contains(VaultPreference.DAY_HOURS)) local.calendarDayEndHour else calendarDayEndHour,
    calendarTodayColor = if (policy.local.contains(VaultPreference.TODAY_COLOR)) local.calendarTodayColor else calendarTodayColor,
    calendarSaturdayColor = if (policy.local.contains(VaultPreference.SATURDAY_COLOR)) local.calendarSaturdayColor else calendarSaturdayColor,
    calendarSundayColor = if (policy.local.contains(VaultPreference.SUNDAY_COLOR)) local.calendarSundayColor else calendarSundayColor,
    calendarColors = if (policy.local.contains(VaultPreference.CALENDAR_COLORS)) {
        // Local's map replaces the receiver's map entirely, including its non-device colors.
        local.calendarColors
    } else {
        // The two filtered key sets cannot overlap, so map plus never has to choose between two
        // values for the same key.
        calendarColors.filterKeys { !isDeviceCalendarPreference(it) } +
            local.calendarColors.filterKeys(::isDeviceCalendarPreference)
    },
    lastEventCalendarIdsByMailAccount = local.lastEventCalendarIdsByMailAccount,
    calendarMailFolders = if (policy.local.contains(VaultPreference.CALENDAR_MAIL_FOLDERS)) local.calendarMailFolders else calendarMailFolders,
    invitationPreviewBeforeMinutes = if (policy.local.contains(VaultPreference.INVITATION_PREVIEW_BEFORE)) local.invitationPreviewBeforeMinutes else invitationPreviewBeforeMinutes,
    invitationPreviewAfterMinutes = if (policy.local.contains(VaultPreference.INVITATION_PREVIEW_AFTER)) local.invitationPreviewAfterMinutes else invitationPreviewAfterMinutes,
    invitationPreviewIncludeFree = if (policy.local.contains(VaultPreference.INVITATION_PREVIEW_FREE)) local.invitationPreviewIncludeFree else invitationPreviewIncludeFree,
)
