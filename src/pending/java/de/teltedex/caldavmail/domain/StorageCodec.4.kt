package de.teltedex.caldavmail.domain

import kotlin.collections.emptyMap
import kotlin.collections.toMap

object StorageCodec {
    private const val PREFERENCES_V1 = "preferences-v1"
    private const val PREFERENCES_V2 = "preferences-v2"
    private const val PREFERENCES_V3 = "preferences-v3"
    private const val PREFERENCES_V4 = "preferences-v4"
    private const val PREFERENCES_V5 = "preferences-v5"
    private const val PREFERENCES_V6 = "preferences-v6"
    private const val PREFERENCES_V7 = "preferences-v7"
    private const val PREFERENCES_V8 = "preferences-v8"
    private const val PREFERENCES_V9 = "preferences-v9"
    private const val PREFERENCES_V10 = "preferences-v10"
    private const val PREFERENCES_V11 = "preferences-v11"
    private const val PREFERENCES_V12 = "preferences-v12"
    private const val PREFERENCES_V13 = "preferences-v13"
    private const val PREFERENCES_V14 = "preferences-v14"
    private const val PREFERENCES_V15 = "preferences-v15"

    /**
     * Decodes a versioned preference record: the first value names the format and picks the
     * branch, and every later value is read in a fixed order, so reordering any decoder call
     * shifts every field after it. An unknown version fails with an error instead of falling back
     * to defaults.
     */
    fun decodePreferences(raw: String): MailPreferences {
        val decoder = Decoder(raw)
        val version = decoder.value()
        return when (version) {
            PREFERENCES_V1 -> MailPreferences(
                processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
                processedInvitationReferenceFolder = decoder.value(),
                leadingMailSwipeAction = MailSwipeAction.valueOf(decoder.value()),
                trailingMailSwipeAction = MailSwipeAction.valueOf(decoder.value()),
                leftMailMultiPaneFolderCount = decoder.int().coerceIn(0, 50)
            )

            PREFERENCES_V2 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = List(decoder.count()) { decoder.value() }
                )
            }

            PREFERENCES_V3 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = leftFolders,
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140)
                )
            }

            PREFERENCES_V4 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = leftFolders,
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150)
                )
            }

            PREFERENCES_V5 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = leftFolders,
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListAutoRetryCount = decoder.int().coerceIn(0, 8),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150)
                )
            }

            PREFERENCES_V6 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = leftFolders,
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListAutoRetryCount = decoder.int().coerceIn(0, 8),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150),
                    syncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                )
            }

            PREFERENCES_V7 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = leftFolders,
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListAutoRetryCount = decoder.int().coerceIn(0, 8),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150),
                    syncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarTaskSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                )
            }

            // Versions 11 through 15 share one prefix of fields; each newer version only appends
            // values after it, so a new field must be read at the end of the record and gated on
            // the versions that wrote it.
            PREFERENCES_V15,
            PREFERENCES_V14,
            PREFERENCES_V13,
            PREFERENCES_V12,
            PREFERENCES_V11 -> {
                val decoded = MailPreferences(
                    processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
                    processedInvitationReferenceFolder = decoder.value(),
                    leadingMailSwipeAction = MailSwipeAction.valueOf(decoder.value()),
                    trailingMailSwipeAction = MailSwipeAction.valueOf(decoder.value()),
                    leftMailMultiPaneFolderCount = decoder.int().coerceIn(0, 50),
                    leftMailMultiPaneFolders = List(decoder.count()) { decoder.value() },
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListAutoRetryCount = decoder.int().coerceIn(0, 8),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150),
                    syncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarTaskSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    notificationHiddenFolders = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    notificationHiddenSenders = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    showInboxByDefault = decoder.bool(),
                    showUnreadByDefault = decoder.bool(),
                    inlineImageAllowList = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    calendarDayStartHour = decoder.int().coerceIn(0, 23),
                    calendarDayEndHour = decoder.int().coerceIn(1, 24),
                    defaultCalendarId = decoder.value(),
                    defaultTaskListId = decoder.value(),
                    defaultAddressBookId = decoder.value(),
                    calendarGroupDisplayModes = if (version != PREFERENCES_V11) {
                        // Display modes are stored as a count followed by key/value pairs read in
                        // sequence; a duplicate key keeps the value read last, because toMap
                        // overwrites earlier entries. The count is capped at 200 pairs.
                        List(decoder.count().coerceAtMost(200)) {
                            decoder.value() to decoder.value()
                        }.toMap()
                    } else {
                        emptyMap()
                    }
                )
                // Only versions 13 to 15 store device calendar selections and the invitation
                // notification delay, so for them these values must be read before anything that
                // follows.
                val withCalendarSync =
                    if (version == PREFERENCES_V15 || version == PREFERENCES_V14 || version == PREFERENCES_V13) {
                        decoded.copy(
                            selectedDeviceCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                            // Negative stored values mean "not set".
                            automaticInvitationNotificationDelayMinutes = decoder.int()
                                .takeIf { it >= 0 }
                                ?.coerceIn(0, 525600)
                        )
                    } else {
                        // Versions without device calendar data keep the selection only when local calendars sync to the cloud.
                        decoded.copy(
                            selectedDeviceCalendarIds = if (decoded.syncLocalCalendarsToCloud) {
                                // Older records carry no selection, so this is whatever
                                // MailPreferences starts with, and it is kept only when
                                // syncLocalCalendarsToCloud is set on the decoded value.
                                decoded.selectedDeviceCalendarIds
                            } else {
                                emptyList()
                            },
                            automaticInvitationNotificationDelayMinutes = 60
                        )
                    }
                // The last selected calendars are stored as pairs in versions 14 and 15 only, and
                // are read after the device calendar block.
                val withLastCalendar = if (version == PREFERENCES_V15 || version == PREFERENCES_V14) {
                    withCalendarSync.copy(
                        lastSelectedCalendarIds = List(decoder.count().coerceAtMost(100)) {
                            decoder.value() to decoder.value()
                        }.toMap()
                    )
                } else {
                    withCalendarSync
                }
                // Version 15 adds folder selections: each entry is a key followed by its own
                // counted list of values. Neither the outer count nor the inner counts are capped.
                val withMailFolders = if (version == PREFERENCES_V15) {
                    withLastCalendar.copy(
                        mailFolderSelections = List(decoder.count()) {
                            decoder.value() to List(decoder.count()) { decoder.value() }
                        }.toMap()
                    )
                } else {
                    withLastCalendar
                }
                // Later additions to v15 are optional trailing values.
                if (version == PREFERENCES_V15 && decoder.hasRemaining) {
                    withMailFolders.copy(
                        calendarSyncDays = decoder.int().coerceIn(0, 240),
                        taskSyncDays = decoder.int().coerceIn(0, 240),
                        calendarTaskSyncDays = decoder.bool()
                    )
                } else {
                    withMailFolders
                }
            }

            // Version 10 stops after the calendar day hours. Its case follows the shared 11 to 15
            // branch, but when-branches are matched by value, so their order in the listing has no
            // effect.
            PREFERENCES_V10 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationReferenceFolder = folder,
                    leadingMailSwipeAction = leadingAction,
                    trailingMailSwipeAction = trailingAction,
                    leftMailMultiPaneFolderCount = leftCount,
                    leftMailMultiPaneFolders = leftFolders,
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListAutoRetryCount = decoder.int().coerceIn(0, 8),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150),
                    syncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarTaskSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    notificationHiddenFolders = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    notificationHiddenSenders = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    showInboxByDefault = decoder.bool(),
                    showUnreadByDefault = decoder.bool(),
                    inlineImageAllowList = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    calendarDayStartHour = decoder.int().coerceIn(0, 23),
                    calendarDayEndHour = decoder.int().coerceIn(1, 24)
                )
            }

            // Versions 8 and 9 share a prefix. Version 9 appends the default view flags and the
            // inline image list, which version 8 leaves at their defaults.
            PREFERENCES_V8,
            PREFERENCES_V9 -> {
                val base = MailPreferences(
                    processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
                    processedInvitationReferenceFolder = decoder.value(),
                    leadingMailSwipeAction = MailSwipeAction.valueOf(decoder.value()),
                    trailingMailSwipeAction = MailSwipeAction.valueOf(decoder.value()),
                    leftMailMultiPaneFolderCount = decoder.int().coerceIn(0, 50),
                    leftMailMultiPaneFolders = List(decoder.count()) { decoder.value() },
                    mailBodyFontSizeSp = decoder.int().coerceIn(64, 140),
                    mailListAutoRetryCount = decoder.int().coerceIn(0, 8),
                    mailListTextScalePercent = decoder.int().coerceIn(80, 150),
                    syncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarTaskSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    notificationHiddenFolders = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    notificationHiddenSenders = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                )
                if (version == PREFERENCES_V9) {
                    base.copy(
                        showInboxByDefault = decoder.bool(),
                        showUnreadByDefault = decoder.bool(),
                        inlineImageAllowList = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                    )
                } else {
                    base
                }
            }

            else -> error("Nicht unterstützte Einstellungs-Version: $version")
        }
    }
}
