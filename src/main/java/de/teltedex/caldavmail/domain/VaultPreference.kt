/*
 * Lists the settings that can either stay on the device or follow the vault, each with a key for
 * its display label.
 */
package de.teltedex.caldavmail.domain

/**
 * VaultPreferencePolicy stores entry names, not label keys, so renaming an entry makes load drop
 * it from a user's saved sets.
 */
enum class VaultPreference(val labelKey: String) {
    INVITATION("settings.invitation_title"),
    INVITATION_PREVIEW_BEFORE("settings.invitation_preview_before"),
    INVITATION_PREVIEW_AFTER("settings.invitation_preview_after"),
    INVITATION_PREVIEW_FREE("settings.invitation_preview_free"),
    SWIPE_LEFT("settings.swipe_left"),
    SWIPE_RIGHT("settings.swipe_right"),
    FOLDER_COUNT("cloud.preference_folder_count"),
    FOLDERS("cloud.preference_folders"),
    MAIL_ROW_HEIGHT("settings.row_height"),
    MAIL_LINE_SPACING("settings.line_spacing"),
    READING_TEXT_SCALE("settings.reading_text_scale"),
    MAIL_INTERVAL("settings.sync_interval"),
    CALENDAR_INTERVAL("settings.calendar_sync_interval"),
    FAVORITES("cloud.preference_favorites"),
    VISIBLE_CALENDARS("cloud.preference_visible_calendars"),
    REMINDER("settings.default_event_reminder"),
    DAY_HOURS("settings.calendar_day_hours"),
    TODAY_COLOR("settings.calendar_color_today"),
    SATURDAY_COLOR("settings.calendar_color_saturday"),
    SUNDAY_COLOR("settings.calendar_color_sunday"),
    CALENDAR_COLORS("settings.calendar_colors"),
    CALENDAR_MAIL_FOLDERS("settings.calendar_mail_folders"),
}
