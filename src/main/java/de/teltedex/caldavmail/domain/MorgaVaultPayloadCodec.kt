/*
 * Turns a MorgaVaultSnapshot into one string with VaultEncoder and back with VaultDecoder. Fields
 * are written by position, with no names, so encodeLegacy and decodeLegacy must read and write the
 * same sequence. When the user time zone is confirmed, encode wraps the inner payload in an outer
 * v20 record that carries the zone. Otherwise it emits the inner payload directly. The inner
 * payload starts with a version marker (v18, or v19 when CardDAV accounts exist), followed by
 * accounts, preferences and a chain of optional trailing groups. decodeLegacy uses the marker to
 * decide which fields an older payload contains, down to v1, and fills defaults for the rest.
 */
package de.teltedex.caldavmail.domain

/**
 * Holds no state; every call builds its own VaultEncoder or VaultDecoder, so calls never affect
 * each other.
 */
object MorgaVaultPayloadCodec {
    // Payload version markers; every listed version can still be decoded.
    private const val VERSION = "morga-vault-payload-v18"
    /**
     * Same layout as VERSION, but a counted CardDAV account block follows directly after the
     * marker.
     */
    private const val CARDDAV_VERSION = "morga-vault-payload-v19"
    /**
     * Marker of the outer record that encode writes for a confirmed time zone; it is followed by
     * the zone and one complete nested inner payload.
     */
    private const val USER_TIME_ZONE_VERSION = "morga-vault-payload-v20"
    /**
     * decodeLegacy derives from these older markers which field groups are present; each step down
     * to v1 drops one or more groups.
     */
    private const val LEGACY_V17_VERSION = "morga-vault-payload-v17"
    private const val LEGACY_V16_VERSION = "morga-vault-payload-v16"
    private const val LEGACY_V15_VERSION = "morga-vault-payload-v15"
    private const val LEGACY_V14_VERSION = "morga-vault-payload-v14"
    private const val LEGACY_V13_VERSION = "morga-vault-payload-v13"
    private const val LEGACY_V12_VERSION = "morga-vault-payload-v12"
    private const val LEGACY_V11_VERSION = "morga-vault-payload-v11"
    private const val LEGACY_V10_VERSION = "morga-vault-payload-v10"
    private const val LEGACY_V9_VERSION = "morga-vault-payload-v9"
    private const val LEGACY_V8_VERSION = "morga-vault-payload-v8"
    private const val LEGACY_V7_VERSION = "morga-vault-payload-v7"
    private const val LEGACY_V6_VERSION = "morga-vault-payload-v6"
    private const val LEGACY_V5_VERSION = "morga-vault-payload-v5"
    private const val LEGACY_V4_VERSION = "morga-vault-payload-v4"
    private const val LEGACY_V3_VERSION = "morga-vault-payload-v3"
    private const val LEGACY_V2_VERSION = "morga-vault-payload-v2"
    private const val LEGACY_VERSION = "morga-vault-payload-v1"

    /**
     * An unreadable time zone throws IllegalStateException with the message key; a readable one is
     * only stored when it is confirmed.
     */
    fun encode(snapshot: MorgaVaultSnapshot): String {
        val userTimeZone = snapshot.preferences.userTimeZone
        check(!userTimeZone.unreadable) { "settings.user_time_zone_unreadable" }
        // An unconfirmed zone is not written at all, because the inner payload has no field for
        // it, so decode returns it as whatever MailPreferences holds by default.
        if (!userTimeZone.isConfirmed) return encodeLegacy(snapshot)
        return VaultEncoder().apply {
            value(USER_TIME_ZONE_VERSION)
            value(encodeUserTimeZone(userTimeZone))
            // The nested payload is encoded with the zone reset to a fresh UserTimeZoneSetting;
            // decode then puts the wrapper's zone back onto the decoded preferences.
            value(encodeLegacy(snapshot.copy(preferences = snapshot.preferences.copy(userTimeZone = UserTimeZoneSetting()))))
        }.finish()
    }

    /**
     * Writes the versioned inner payload in the exact order decodeLegacy reads it; any new field
     * must be added in the same position on both sides.
     */
    private fun encodeLegacy(snapshot: MorgaVaultSnapshot): String {
        val encoded = VaultEncoder().apply {
            // An empty CardDAV list writes neither the block nor a zero count; the marker alone
            // tells decodeLegacy whether to expect the block.
            value(if (snapshot.cardDavAccounts.isEmpty()) VERSION else CARDDAV_VERSION)
            if (snapshot.cardDavAccounts.isNotEmpty()) {
                int(snapshot.cardDavAccounts.size)
                snapshot.cardDavAccounts.forEach { (id, name, source) ->
                    value(id)
                    value(name)
                    value(source.url)
                    value(source.username)
                    value(source.password)
                    bool(source.writable)
                    // A null preferred version is written as an empty string; decodeLegacy keeps
                    // only "3.0" or "4.0" and turns anything else back into null.
                    value(source.preferredVCardVersion.orEmpty())
                }
            }
            int(snapshot.accounts.size)
            for (account in snapshot.accounts) {
                value(account.emailAddress)
                value(account.username)
                value(account.password)
                value(account.imapHost)
                int(account.imapPort)
                value(account.smtpHost)
                int(account.smtpPort)
                value(account.calendarUrl)
                value(account.calendarUsername)
                value(account.calendarPassword)
                // Booleans in this section are the strings "1" and "0"; decode treats only "1" as
                // true.
                value(if (account.notifyNewMail) "1" else "0")
                int(normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes))
                // The count and the written entries are both capped at 100, so the count always
                // matches the triples that follow; 130 collections write count 100 and 100
                // triples.
                int(account.calendarCollections.size.coerceAtMost(100))
                account.calendarCollections.take(100).forEach { calendar ->
                    value(calendar.url)
                    value(calendar.displayName)
                    value(if (calendar.isWritable) "1" else "0")
                }
                // Account enums are stored by constant name; decode falls back to a default when a
                // name no longer exists, so renaming a constant silently resets the value.
                value(account.invitationCalendarMode.name)
                value(account.defaultInvitationCalendarUrl)
                value(account.defaultNewEventCalendarAccountEmail)
                value(account.defaultNewEventCalendarUrl)
                value(account.accountId)
                value(account.displayName)
                value(account.category.name)
                value(account.provider.name)
                value(account.authentication.name)
                value(account.signature)
            }
            value(snapshot.activeEmailAddress)
            // Preference enums are also stored by name, but decode reads them with plain valueOf,
            // so an unknown name makes the whole decode throw.
            value(snapshot.preferences.processedInvitationDestination.name)
            value(snapshot.preferences.processedInvitationFolder)
            value(snapshot.preferences.swipeLeftAction.name)
            value(snapshot.preferences.swipeRightAction.name)
            // Written unclamped; decode clamps it to 0..50 on the way back.
            int(snapshot.preferences.visibleCustomFolderCount)
            int(snapshot.preferences.selectedCustomFolderIds.size)
            for (folder in snapshot.preferences.selectedCustomFolderIds) value(folder)
            // Written raw, while decode clamps to 64..140, so a value of 40 comes back as 64.
            int(snapshot.preferences.mailRowHeightDp)
            // Clamped to 0..8 on both sides, so a round trip keeps any value in that range.
            int(snapshot.preferences.mailLineSpacingDp.coerceIn(0, 8))
            int(snapshot.preferences.readingTextScalePercent.coerceIn(80, 150))
            int(normalizeSyncIntervalMinutes(snapshot.preferences.mailSyncIntervalMinutes))
            int(normalizeSyncIntervalMinutes(snapshot.preferences.calendarSyncIntervalMinutes))
            // Blank ids are dropped, duplicates keep their first position and at most 100 remain;
            // the selected, device and synced id lists below get the same cleanup.
            val favoriteCalendars = snapshot.preferences.favoriteCalendarIds
                .filterNot { it.isBlank() }
                .distinct()
                .take(100)
            int(favoriteCalendars.size)
            favoriteCalendars.forEach { value(it) }
            val selectedCalendars = snapshot.preferences.selectedCalendarIds
                .filterNot { it.isBlank() }
                .distinct()
                .take(100)
            int(selectedCalendars.size)
            selectedCalendars.forEach { value(it) }
            // These two flags are read back as "1" equals true; decode also uses
            // syncLocalCalendarsToCloud to derive synced calendars for payloads older than v14.
            value(if (snapshot.preferences.includeDeviceCalendars) "1" else "0")
            value(if (snapshot.preferences.syncLocalCalendarsToCloud) "1" else "0")
            val deviceCalendars = snapshot.preferences.selectedDeviceCalendarIds
                .filterNot { it.isBlank() }
                .distinct()
                .take(100)
            int(deviceCalendars.size)
            deviceCalendars.forEach { value(it) }
            int(snapshot.preferences.calendarDayStartHour.coerceIn(0, 23))
            // The end hour is clamped to start plus one up to 24, with start clamped first, so end
            // is always later than start; start 23 forces end to 24, and start 30 becomes 23.
            int(snapshot.preferences.calendarDayEndHour.coerceIn(snapshot.preferences.calendarDayStartHour.coerceIn(0, 23) + 1, 24))
            // Only the first 9 characters of each color are kept; decode reads these three values
            // back without any validation.
            value(snapshot.preferences.calendarTodayColor.take(9))
            value(snapshot.preferences.calendarSaturdayColor.take(9))
            value(snapshot.preferences.calendarSundayColor.take(9))
            // Entries need a non-blank key and a value of "#" plus exactly six hex digits, and at
            // most 200 are kept; values are uppercased, so #a1b2c3 is stored as #A1B2C3.
            val calendarColors = snapshot.preferences.calendarColors
                .filterKeys { it.isNotBlank() }
                .filterValues { it.matches(Regex("#[0-9A-Fa-f]{6}")) }
                .entries
                .distinctBy { it.key }
                .take(200)
            int(calendarColors.size)
            calendarColors.forEach { entry ->
                value(entry.key)
                value(entry.value.uppercase())
            }
            val syncedDeviceCalendars = snapshot.preferences.syncedDeviceCalendarIds
                .filterNot { it.isBlank() }
                .distinct()
                .take(100)
            int(syncedDeviceCalendars.size)
            syncedDeviceCalendars.forEach { value(it) }
            // A null reminder is written as -1, and decode turns any negative value back into
            // null; other values are clamped to 0..525600 minutes, which is 365 days.
            int(snapshot.preferences.defaultEventReminderMinutes?.coerceIn(0, 525_600) ?: -1)
            // Pairs with a blank side are dropped, and keys that differ only in letter case keep
            // the first one seen, up to 100.
            val lastEventCalendars = snapshot.preferences.lastEventCalendarIdsByMailAccount
                .filter { (account, calendar) -> account.isNotBlank() && calendar.isNotBlank() }
                .entries.distinctBy { it.key.lowercase() }
                .take(100)
            int(lastEventCalendars.size)
            lastEventCalendars.forEach { entry -> value(entry.key); value(entry.value) }
            // At most 100 calendars are written, each followed by its own path count and paths.
            val calendarMailFolders = snapshot.preferences.calendarMailFolders.entries.take(100)
            int(calendarMailFolders.size)
            for ((calendarId, mailboxPaths) in calendarMailFolders) {
                value(calendarId)
                int(mailboxPaths.size)
                for (path in mailboxPaths) value(path)
            }
            // Optional field groups are only written when a later group or a
            // non-default value needs them.
            val writesCalendarSyncIntervals = snapshot.accounts.any { it.calendarSyncIntervalMinutes != null }
            // 15 is the CardDAV interval decode assigns to any account without a stored interval,
            // so only other values need this group.
            val writesCardDavIntervals = writesCalendarSyncIntervals || snapshot.cardDavAccounts.any { it.source.syncIntervalMinutes != 15 }
            val writesUnreadCountTargets = writesCardDavIntervals || snapshot.accounts.any { it.unreadCountTargetAccountKeys != null }
            // The preview group is written when any of the three values differs from 60, 60 and
            // false, or when a later group follows.
            val writesInvitationPreview = writesUnreadCountTargets ||
                snapshot.preferences.invitationPreviewBeforeMinutes != 60 ||
                snapshot.preferences.invitationPreviewAfterMinutes != 60 ||
                snapshot.preferences.invitationPreviewIncludeFree
            val writesAdvancedMailOptions = writesInvitationPreview || snapshot.accounts.any {
                !it.showUnreadInOtherInboxes
            }
            val writesMailFields = writesAdvancedMailOptions || snapshot.accounts.any {
                it.mailAliases.isNotEmpty()
            }
            val writesMailTls = writesMailFields || snapshot.accounts.any { it.hasExplicitMailTls() }
            val writesAccountHtmlSignatures = writesMailTls || snapshot.accounts.any { it.signatureHtml.isNotEmpty() }
            val writesOverrideIndicators = writesAccountHtmlSignatures ||
                snapshot.accounts.any { it.showUnreadInboxIndicator != null }
            val writesMailboxOverrides = writesOverrideIndicators || snapshot.accounts.any { it.mailboxOverrides.isNotEmpty() }
            val writesSignatureUsage = writesMailboxOverrides ||
                snapshot.accounts.any { it.signatureUsage != MailSignatureUsage() }
            // One triple per account in account order; decode applies each group to the decoded
            // accounts by position, so account count and order must match the account section.
            if (writesSignatureUsage) {
                snapshot.accounts.forEach { account ->
                    bool(account.signatureUsage.newMail)
                    bool(account.signatureUsage.reply)
                    bool(account.signatureUsage.forward)
                }
            }
            if (writesMailboxOverrides) {
                snapshot.accounts.forEach { account -> value(encodeMailboxOverrides(account.mailboxOverrides)) }
            }
            if (writesOverrideIndicators) {
                // null becomes an empty string; decode's toBooleanStrictOrNull maps "" back to
                // null and "true" or "false" to the boolean.
                snapshot.accounts.forEach { account -> value(account.showUnreadInboxIndicator?.toString().orEmpty()) }
            }
            if (writesAccountHtmlSignatures) {
                snapshot.accounts.forEach { account -> value(account.signatureHtml) }
            }
            if (writesMailTls) snapshot.accounts.forEach { account -> value(account.encodeMailTls()) }
            if (writesMailFields) snapshot.accounts.forEach { account -> value(encodeMailAliases(account.mailAliases)) }
            // Alias signatures are also written when an alias has HTML but no later group is
            // needed; this group is then the last one in the payload.
            if (writesAdvancedMailOptions || snapshot.accounts.any { account -> account.mailAliases.any { it.signatureHtml.isNotEmpty() } }) {
                snapshot.accounts.forEach { account -> value(account.encodeAliasSignatureHtml()) }
            }
            if (writesAdvancedMailOptions) {
                snapshot.accounts.forEach { account -> bool(account.showUnreadInOtherInboxes) }
            }
            // Both minute values are clamped to 0..240 here and again in decode.
            if (writesInvitationPreview) {
                int(snapshot.preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240))
                int(snapshot.preferences.invitationPreviewAfterMinutes.coerceIn(0, 240))
                bool(snapshot.preferences.invitationPreviewIncludeFree)
            }
            if (writesUnreadCountTargets) {
                snapshot.accounts.forEach { account -> value(account.encodeUnreadCountTargets()) }
            }
            if (writesCardDavIntervals) {
                snapshot.accounts.forEach { account ->
                    int(account.calendarSyncIntervalMinutes?.let(::normalizeSyncIntervalMinutes) ?: -1)
                }
                // All CardDAV ids and normalized intervals are flattened into one alternating list
                // packed as a single value; accounts a at 30 and b at 15 give a, 30, b, 15 if
                // normalization keeps those numbers.
                value(CollectionFields.encode(*snapshot.cardDavAccounts.flatMap {
                    listOf(it.id, normalizeSyncIntervalMinutes(it.source.syncIntervalMinutes).toString())
                }.toTypedArray()))
            }
        }
        return encoded.finish()
    }

    /**
     * Peeks at the first value only to choose a path; for any other marker, decodeLegacy reparses
     * raw from the start with a fresh decoder.
     */
    fun decode(raw: String): MorgaVaultSnapshot {
        val decoder = VaultDecoder(raw)
        if (decoder.value() != USER_TIME_ZONE_VERSION) return decodeLegacy(raw)
        val timeZone = decodeUserTimeZone(decoder.value())
        // A wrapper with an unconfirmed zone throws IllegalArgumentException, since encode only
        // writes the wrapper for confirmed zones.
        require(timeZone.isConfirmed) { "settings.user_time_zone_unreadable" }
        val nested = decoder.value()
        // The wrapper holds exactly one nested legacy payload, which must not
        // itself be a time zone wrapper.
        require(!decoder.hasRemaining && VaultDecoder(nested).value() != USER_TIME_ZONE_VERSION)
        val base = decodeLegacy(nested)
        // The nested payload holds a default zone, so the wrapper's zone replaces it here.
        return base.copy(preferences = base.preferences.copy(userTimeZone = timeZone))
    }

    /**
     * Reads fields in the order encodeLegacy writes them; the version flags below decide which
     * fields an older payload contains and which get defaults.
     */
    private fun decodeLegacy(raw: String): MorgaVaultSnapshot {
        val decoder = VaultDecoder(raw)
        val version = decoder.value()
        val hasCardDav = version == CARDDAV_VERSION
        // A vCard version other than "3.0" or "4.0" becomes null, and a blank id or display name
        // throws IllegalArgumentException; vaultCardDavIdentity is called on the source before it
        // is returned.
        fun readCardDavAccount(id: String, displayName: String, url: String, username: String, password: String, writable: Boolean, preferredVCardVersion: String): AddressBookSource {
            val source = AddressBookSource(url, username, password, writable, preferredVCardVersion.takeIf { it == "3.0" || it == "4.0" })
            require(id.isNotBlank() && displayName.isNotBlank())
            source.vaultCardDavIdentity()
            return source
        }
        val cardDavAccounts = if (!hasCardDav) emptyList() else {
            List(decoder.count(1_000)) {
                val id = decoder.value()
                val displayName = decoder.value()
                // Kotlin evaluates named arguments in call-site order, so url, username, password,
                // writable and version are read in the order encodeLegacy wrote them.
                val source = readCardDavAccount(
                    id = id,
                    displayName = displayName,
                    url = decoder.value(),
                    username = decoder.value(),
                    password = decoder.value(),
                    writable = decoder.bool(),
                    preferredVCardVersion = decoder.value(),
                )
                VaultCardDavAccount(id, displayName, source)
            }
        }
        // Each flag adds one older marker to the flag before it, so a flag holds for its own
        // version and every newer one. A v15 payload has hasAccountIdentity, hasV12Fields,
        // hasLocalCalendars and hasV10Fields, but not hasSignature or hasLastEventCalendars.
        val hasCurrentMailFields = version == VERSION || version == CARDDAV_VERSION
        val hasLastEventCalendars = hasCurrentMailFields || version == LEGACY_V17_VERSION
        val hasSignature = hasLastEventCalendars || version == LEGACY_V16_VERSION
        val hasAccountIdentity = hasSignature || version == LEGACY_V15_VERSION
        val hasV12Fields = hasAccountIdentity || version == LEGACY_V14_VERSION
        val hasLocalCalendars = hasV12Fields || version == LEGACY_V13_VERSION
        // v11 and v12 both count as having the fields gated by hasV10Fields.
        val hasV10Fields = hasLocalCalendars || version == LEGACY_V12_VERSION || version == LEGACY_V11_VERSION
        // Any marker outside this list, including the v20 wrapper marker, throws
        // IllegalArgumentException with the message shown.
        require(hasV10Fields || version in setOf(
            LEGACY_V11_VERSION, LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION,
            LEGACY_V7_VERSION, LEGACY_V6_VERSION, LEGACY_V5_VERSION, LEGACY_V4_VERSION,
            LEGACY_V3_VERSION, LEGACY_V2_VERSION, LEGACY_VERSION,
        )) { "Der Cloud-Tresor verwendet eine nicht unterstützte Datenversion." }
        val accounts = List(decoder.count(100)) {
            val emailAddress = decoder.value()
            val username = decoder.value()
            val password = decoder.value()
            val imapHost = decoder.value()
            val imapPort = decoder.int()
            val smtpHost = decoder.value()
            val smtpPort = decoder.int()
            val calendarUrl = decoder.value()
            val calendarUsername = decoder.value()
            val calendarPassword = decoder.value()
            // Payloads v1 through v5 stop each account after the calendar password, and every
            // later field keeps the AccountDraft default.
            if (!hasV10Fields && version !in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION, LEGACY_V7_VERSION, LEGACY_V6_VERSION)) {
                AccountDraft(
                    emailAddress = emailAddress,
                    username = username,
                    password = password,
                    imapHost = imapHost,
                    imapPort = imapPort,
                    smtpHost = smtpHost,
                    smtpPort = smtpPort,
                    calendarUrl = calendarUrl,
                    calendarUsername = calendarUsername,
                    calendarPassword = calendarPassword,
                )
            } else {
                AccountDraft(
                    emailAddress = emailAddress,
                    username = username,
                    password = password,
                    imapHost = imapHost,
                    imapPort = imapPort,
                    smtpHost = smtpHost,
                    smtpPort = smtpPort,
                    calendarUrl = calendarUrl,
                    calendarUsername = calendarUsername,
                    calendarPassword = calendarPassword,
                    notifyNewMail = decoder.value() == "1",
                    mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarCollections = List(decoder.count(100)) {
                        // Payloads older than v13 store no writable flag, so their collections are
                        // treated as writable.
                        CalendarCollection(decoder.value(), decoder.value(), isWritable = if (hasLocalCalendars) decoder.value() == "1" else true)
                    },
                    invitationCalendarMode = runCatching { InvitationCalendarMode.valueOf(decoder.value()) }.getOrDefault(InvitationCalendarMode.ALWAYS_USE_SELECTED),
                    defaultInvitationCalendarUrl = decoder.value(),
                    defaultNewEventCalendarAccountEmail = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION, LEGACY_V7_VERSION)) decoder.value() else "",
                    defaultNewEventCalendarUrl = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION, LEGACY_V7_VERSION)) decoder.value() else "",
                    accountId = if (hasAccountIdentity) decoder.value() else "",
                    displayName = if (hasAccountIdentity) decoder.value() else "",
                    category = if (hasAccountIdentity) runCatching { AccountCategory.valueOf(decoder.value()) }.getOrDefault(AccountCategory.MAIL_AND_CALENDAR) else AccountCategory.MAIL_AND_CALENDAR,
                    provider = if (hasAccountIdentity) runCatching { AccountProvider.valueOf(decoder.value()) }.getOrDefault(AccountProvider.OTHER) else AccountProvider.OTHER,
                    authentication = if (hasAccountIdentity) runCatching { AccountAuthentication.valueOf(decoder.value()) }.getOrDefault(AccountAuthentication.PASSWORD) else AccountAuthentication.PASSWORD,
                    signature = if (hasSignature) decoder.value() else "",
                )
            }
        }
        val activeEmailAddress = decoder.value()
        // Arguments are read in parameter order. Each gate marks where a field starts: line
        // spacing v3, text scale v2, mail interval v4, calendar interval v5, calendar id lists v8,
        // device calendars v9, day hours v10, weekday colors v11, calendar colors v12. Fields a
        // payload lacks get 1, 100, 15, 15, empty lists, false, 7 and 19, and the listed colors.
        // The end hour is clamped only to 1..24, not against the start.
        val preferences = MailPreferences(
            processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
            processedInvitationFolder = decoder.value(),
            swipeLeftAction = MailSwipeAction.valueOf(decoder.value()),
            swipeRightAction = MailSwipeAction.valueOf(decoder.value()),
            visibleCustomFolderCount = decoder.int().coerceIn(0, 50),
            selectedCustomFolderIds = List(decoder.count(50)) { decoder.value() },
            mailRowHeightDp = decoder.int().coerceIn(64, 140),
            mailLineSpacingDp = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION, LEGACY_V7_VERSION, LEGACY_V6_VERSION, LEGACY_V5_VERSION, LEGACY_V4_VERSION, LEGACY_V3_VERSION)) decoder.int().coerceIn(0, 8) else 1,
            readingTextScalePercent = if (version != LEGACY_VERSION) decoder.int().coerceIn(80, 150) else 100,
            mailSyncIntervalMinutes = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION, LEGACY_V7_VERSION, LEGACY_V6_VERSION, LEGACY_V5_VERSION, LEGACY_V4_VERSION)) normalizeSyncIntervalMinutes(decoder.int()) else 15,
            calendarSyncIntervalMinutes = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION, LEGACY_V7_VERSION, LEGACY_V6_VERSION, LEGACY_V5_VERSION)) normalizeSyncIntervalMinutes(decoder.int()) else 15,
            favoriteCalendarIds = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION)) List(decoder.count(100)) { decoder.value() } else emptyList(),
            selectedCalendarIds = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION, LEGACY_V8_VERSION)) List(decoder.count(100)) { decoder.value() } else emptyList(),
            includeDeviceCalendars = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION)) decoder.value() == "1" else false,
            syncLocalCalendarsToCloud = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION)) decoder.value() == "1" else false,
            selectedDeviceCalendarIds = if (hasV10Fields || version in setOf(LEGACY_V10_VERSION, LEGACY_V9_VERSION)) List(decoder.count(100)) { decoder.value() } else emptyList(),
            calendarDayStartHour = if (hasV10Fields || version == LEGACY_V10_VERSION) decoder.int().coerceIn(0, 23) else 7,
            calendarDayEndHour = if (hasV10Fields || version == LEGACY_V10_VERSION) decoder.int().coerceIn(1, 24) else 19,
            calendarTodayColor = if (hasV10Fields) decoder.value() else "#FFF0B8",
            calendarSaturdayColor = if (hasV10Fields) decoder.value() else "#E8F2FF",
            calendarSundayColor = if (hasV10Fields) decoder.value() else "#FFE8E8",
            calendarColors = if (hasLocalCalendars || version == LEGACY_V12_VERSION) List(decoder.count(200)) { decoder.value() to decoder.value() }.toMap() else emptyMap(),
        )
        // From v14 on, synced device calendars and the reminder are stored; a negative reminder
        // reads back as null.
        val withLocalCalendarSettings = if (hasV12Fields) {
            val syncedDeviceCalendarIds = List(decoder.count(100)) { decoder.value() }
            val minutes = decoder.int().takeIf { it >= 0 }
            preferences.copy(
                syncedDeviceCalendarIds = syncedDeviceCalendarIds,
                defaultEventReminderMinutes = minutes?.coerceIn(0, 525_600),
            )
        } else {
            // Older payloads derive the synced device calendars from the selection.
            val localSelection = if (preferences.syncLocalCalendarsToCloud) {
                preferences.selectedDeviceCalendarIds
            } else emptyList()
            preferences.copy(
                syncedDeviceCalendarIds = localSelection,
                defaultEventReminderMinutes = 60,
            )
        }
        // Stored from v17 on; older payloads keep the map from the decoded preferences unchanged.
        val withLastEventCalendars = if (hasLastEventCalendars) {
            withLocalCalendarSettings.copy(
                lastEventCalendarIdsByMailAccount = List(decoder.count(100)) {
                    decoder.value() to decoder.value()
                }.toMap(),
            )
        } else withLocalCalendarSettings
        // Only v18 and v19 carry the calendar-to-mailbox map and the optional groups that follow.
        val withCalendarMailboxMap = if (hasCurrentMailFields) {
            withLastEventCalendars.copy(
                calendarMailFolders = List(decoder.count(100)) {
                    decoder.value() to List(decoder.count(1_000)) { decoder.value() }
                }.toMap(),
            )
        } else withLastEventCalendars
        // Optional trailing field groups; each one is only read while data remains.
        val withMailFields = if (hasCurrentMailFields && decoder.hasRemaining) accounts.map { account ->
            account.copy(
                signatureUsage = MailSignatureUsage(
                    newMail = decoder.bool(),
                    reply = decoder.bool(),
                    forward = decoder.bool(),
                ),
            )
        } else accounts
        // Every group maps over the account list from the previous step, so values are read
        // account by account in the order encodeLegacy wrote them; a group cut off partway fails
        // instead of being skipped.
        val withOverrides = if (hasCurrentMailFields && decoder.hasRemaining) withMailFields.map {
            it.copy(mailboxOverrides = decodeMailboxOverrides(decoder.value()))
        } else withMailFields
        val withUnreadIndicator = if (hasCurrentMailFields && decoder.hasRemaining) withOverrides.map {
            // An empty or unknown string becomes null.
            it.copy(showUnreadInboxIndicator = decoder.value().toBooleanStrictOrNull())
        } else withOverrides
        val withSignatureHtml = if (hasCurrentMailFields && decoder.hasRemaining) {
            withUnreadIndicator.map { it.copy(signatureHtml = decoder.value()) }
        } else withUnreadIndicator
        val withMailTls = if (hasCurrentMailFields && decoder.hasRemaining) {
            withSignatureHtml.map { it.withEncodedMailTls(decoder.value()) }
        } else withSignatureHtml
        val withAliases = if (hasCurrentMailFields && decoder.hasRemaining) {
            withMailTls.map { it.copy(mailAliases = decodeMailAliases(decoder.value())) }
        } else withMailTls
        val withAliasSignatures = if (hasCurrentMailFields && decoder.hasRemaining) {
            withAliases.map { it.withEncodedAliasSignatureHtml(decoder.value()) }
        } else withAliases
        val withOtherInboxSetting = if (hasCurrentMailFields && decoder.hasRemaining) {
            withAliasSignatures.map { it.copy(showUnreadInOtherInboxes = decoder.bool()) }
        } else withAliasSignatures
        // This group updates the preferences rather than the accounts; when it is missing, the
        // three values stay as the decoded preferences hold them.
        val withInvitationPreview = if (hasCurrentMailFields && decoder.hasRemaining) {
            withCalendarMailboxMap.copy(
                invitationPreviewBeforeMinutes = decoder.int().coerceIn(0, 240),
                invitationPreviewAfterMinutes = decoder.int().coerceIn(0, 240),
                invitationPreviewIncludeFree = decoder.bool(),
            )
        } else withCalendarMailboxMap
        val withUnreadTargets = if (hasCurrentMailFields && decoder.hasRemaining) {
            withOtherInboxSetting.map { it.withEncodedUnreadCountTargets(decoder.value()) }
        } else withOtherInboxSetting
        val withCalendarIntervals = if (hasCurrentMailFields && decoder.hasRemaining) {
            // A negative value means no per-account interval and becomes null.
            withUnreadTargets.map { it.copy(calendarSyncIntervalMinutes = decoder.int().takeIf { value -> value >= 0 }?.let(::normalizeSyncIntervalMinutes)) }
        } else withUnreadTargets
        val cardDavIntervals = if (hasCurrentMailFields && decoder.hasRemaining) {
            // Values come in id and interval pairs; an odd count fails the require, and a
            // non-numeric interval throws from toInt.
            CollectionFields.decode(decoder.value()).chunked(2).associate {
                require(it.size == 2)
                it[0] to normalizeSyncIntervalMinutes(it[1].toInt())
            }
        } else emptyMap()
        // A CardDAV account whose id is missing from the interval map gets 15 minutes; with
        // duplicate ids, associate keeps the last interval.
        return MorgaVaultSnapshot(
            accounts = withCalendarIntervals,
            activeEmailAddress = activeEmailAddress,
            preferences = withInvitationPreview,
            cardDavAccounts = cardDavAccounts.map { account ->
                account.copy(source = account.source.copy(syncIntervalMinutes = cardDavIntervals[account.id] ?: 15))
            },
        )
    }
}
