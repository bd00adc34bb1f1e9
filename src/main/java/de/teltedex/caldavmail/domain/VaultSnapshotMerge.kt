/*
 * Merges three snapshots of mail preferences: a common base, this device's copy (local) and the
 * vault copy (remote). choose keeps whichever side changed since base. When both sides changed in
 * different ways, it hands off to resolve. resolve applies a stored resolution only if that
 * resolution was recorded for this merge's revision; otherwise it throws VaultSyncConflict.
 * preferences runs this per setting as a scalar, a set-like list or a map, takes the remote value
 * directly for settings the policy marks, and builds the result on a copy of remote.
 */
package de.teltedex.caldavmail.domain

internal class VaultSnapshotMerge(
    private val revision: Long,
    private val resolutions: Map<String, VaultConflictResolution> = emptyMap()
) {
    fun <T> choose(
        key: String,
        base: T,
        local: T,
        remote: T,
        label: String? = null
    ): T = when {
        // An unchanged local side yields remote, which also covers nobody changing anything; e.g.
        // base 5, local 5, remote 7 gives 7.
        local == base -> remote
        // Local wins when only local changed or both sides made the same change; e.g. base 5,
        // local 8, remote 5 gives 8.
        remote == base || local == remote -> local
        else -> resolve(key, local, remote, label)
    }

    /**
     * Called directly for values without a meaningful base, such as the user time zone, so only a
     * stored choice can settle a difference.
     */
    fun <T> resolve(
        key: String,
        local: T,
        remote: T,
        label: String? = null
    ): T = when (resolutions[key]
        ?.takeIf { it.revision == revision }
        ?.choice
    ) {
        VaultConflictChoice.DEVICE -> local
        VaultConflictChoice.VAULT -> remote
        // Reached when no resolution exists for the key or it belongs to another revision, so an
        // old choice never settles a newer conflict.
        null -> throw if (
            key == "preference:USER_TIME_ZONE" &&
            local is UserTimeZoneSetting &&
            remote is UserTimeZoneSetting
        ) {
            // Time zone conflicts carry both zone ids so the conflict can show them.
            VaultSyncConflict(
                key,
                revision,
                label,
                deviceTimeZone = local.id,
                vaultTimeZone = remote.id
            )
        } else {
            VaultSyncConflict(key, revision, label)
        }
    }

    fun preferences(
        base: MailPreferences,
        local: MailPreferences,
        remote: MailPreferences,
        policy: VaultPreferencePolicy
    ): MailPreferences {
        // A key in either policy set takes the remote value without conflict checks.
        fun follows(key: VaultPreference): Boolean =
            key in policy.local || key in policy.followVault

        fun <T> single(key: VaultPreference, read: (MailPreferences) -> T): T =
            if (follows(key)) read(remote)
            else choose(
                "preference:${key.name}",
                read(base),
                read(local),
                read(remote),
                key.labelKey
            )

        // Per item: keep the remote membership unless the local side changed it.
        fun <T> collection(
            key: VaultPreference,
            read: (MailPreferences) -> List<T>
        ): List<T> {
            if (follows(key)) return read(remote)
            // Converting to sets drops duplicates, so each item appears at most once in the merged
            // list.
            val baseItems = read(base).toSet()
            val localItems = read(local).toSet()
            val remoteItems = read(remote).toSet()
            // Example: base {a,b}, local {a,c}, remote {a,b,d}. This yields a and d (local kept
            // remote's state), c (added locally) and drops b (removed locally), ordered remote
            // items first.
            return (remoteItems + localItems).filter { item ->
                if ((item in baseItems) == (item in localItems)) item in remoteItems
                else item in localItems
            }
        }

        fun <T> keyed(
            key: VaultPreference,
            read: (MailPreferences) -> Map<String, T>
        ): Map<String, T> {
            if (follows(key)) return read(remote)
            val baseValues = read(base)
            val localValues = read(local)
            val remoteValues = read(remote)
            // A missing entry reads as null, so an entry deleted on one side is merged like any
            // value change. A null result omits the entry. The conflict key uses
            // secureStorageKeyHash of the map key.
            return (remoteValues.keys + localValues.keys).mapNotNull { item ->
                choose(
                    "preference:${key.name}:${secureStorageKeyHash(item)}",
                    baseValues[item],
                    localValues[item],
                    remoteValues[item],
                    key.labelKey
                )?.let { item to it }
            }.toMap()
        }

        // Destination and folder are merged as one pair, so they conflict and resolve together and
        // are never mixed from two sides.
        val invitation = single(VaultPreference.INVITATION) {
            it.processedInvitationDestination to it.processedInvitationFolder
        }
        val hours = single(VaultPreference.DAY_HOURS) {
            it.calendarDayStartHour to it.calendarDayEndHour
        }
        // Fails with an IllegalStateException carrying this message before any zone comparison if
        // either zone is unreadable.
        check(!local.userTimeZone.unreadable && !remote.userTimeZone.unreadable) {
            "settings.user_time_zone_unreadable"
        }
        val userZone = when {
            // An unconfirmed local zone always yields the remote zone, whatever state the remote
            // zone is in.
            !local.userTimeZone.isConfirmed -> remote.userTimeZone
            // Only two confirmed, differing zones need a decision. A confirmed local zone
            // otherwise wins.
            remote.userTimeZone.isConfirmed &&
                local.userTimeZone != remote.userTimeZone ->
                resolve(
                    "preference:USER_TIME_ZONE",
                    local.userTimeZone,
                    remote.userTimeZone,
                    "settings.user_time_zone"
                )
            else -> local.userTimeZone
        }

        // Fields not listed here keep the remote values.
        return remote.copy(
            processedInvitationDestination = invitation.first,
            processedInvitationFolder = invitation.second,
            invitationPreviewBeforeMinutes = single(
                VaultPreference.INVITATION_PREVIEW_BEFORE
            ) { it.invitationPreviewBeforeMinutes },
            invitationPreviewAfterMinutes = single(
                VaultPreference.INVITATION_PREVIEW_AFTER
            ) { it.invitationPreviewAfterMinutes },
            invitationPreviewIncludeFree = single(
                VaultPreference.INVITATION_PREVIEW_FREE
            ) { it.invitationPreviewIncludeFree },
            swipeLeftAction = single(VaultPreference.SWIPE_LEFT) {
                it.swipeLeftAction
            },
            swipeRightAction = single(VaultPreference.SWIPE_RIGHT) {
                it.swipeRightAction
            },
            visibleCustomFolderCount = single(VaultPreference.FOLDER_COUNT) {
                it.visibleCustomFolderCount
            },
            selectedCustomFolderIds = single(VaultPreference.FOLDERS) {
                it.selectedCustomFolderIds
            },
            mailRowHeightDp = single(VaultPreference.MAIL_ROW_HEIGHT) {
                it.mailRowHeightDp
            },
            mailLineSpacingDp = single(VaultPreference.MAIL_LINE_SPACING) {
                it.mailLineSpacingDp
            },
            readingTextScalePercent = single(VaultPreference.READING_TEXT_SCALE) {
                it.readingTextScalePercent
            },
            mailSyncIntervalMinutes = single(VaultPreference.MAIL_INTERVAL) {
                it.mailSyncIntervalMinutes
            },
            calendarSyncIntervalMinutes = single(VaultPreference.CALENDAR_INTERVAL) {
                it.calendarSyncIntervalMinutes
            },
            favoriteCalendarIds = collection(VaultPreference.FAVORITES) {
                it.favoriteCalendarIds
            },
            selectedCalendarIds = collection(VaultPreference.VISIBLE_CALENDARS) {
                it.selectedCalendarIds
            },
            defaultEventReminderMinutes = single(VaultPreference.REMINDER) {
                it.defaultEventReminderMinutes
            },
            calendarDayStartHour = hours.first,
            calendarDayEndHour = hours.second,
            calendarTodayColor = single(VaultPreference.TODAY_COLOR) {
                it.calendarTodayColor
            },
            calendarSaturdayColor = single(VaultPreference.SATURDAY_COLOR) {
                it.calendarSaturdayColor
            },
            calendarSundayColor = single(VaultPreference.SUNDAY_COLOR) {
                it.calendarSundayColor
            },
            calendarColors = keyed(VaultPreference.CALENDAR_COLORS) {
                it.calendarColors
            },
            calendarMailFolders = keyed(VaultPreference.CALENDAR_MAIL_FOLDERS) {
                it.calendarMailFolders
            },
            userTimeZone = userZone
        )
    }
}
