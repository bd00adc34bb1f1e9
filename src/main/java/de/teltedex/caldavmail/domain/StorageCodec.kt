/*
 * Converts accounts, preferences, mailbox snapshots, loaded message content and string sets to
 * single strings and back. A private Encoder appends each field as its length, a colon and its
 * text, and a private Decoder reads the fields back in the same order by advancing an offset.
 * Every record starts with a version tag, and each decoder reads that tag first to pick the
 * matching field layout, so older stored strings still load. The encoders write the newest
 * layouts; messages use v6 or v7 depending on one field. Many fields added later sit at the end of
 * a record and are read only while the decoder still has input. Fields carry no names, so an
 * encoder and the decoder branch for its version must handle exactly the same fields in exactly
 * the same order.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

/**
 * Version tags that decodeAccounts compares with the first field of a stored account list.
 * accountsVersionV8 has the same text as ACCOUNTS_VERSION, which encodeAccounts writes, so freshly
 * written lists take the v8 branch.
 */
private const val accountsVersionV2 = "accounts-v2"

private const val accountsVersionV3 = "accounts-v3"

private const val accountsVersionV4 = "accounts-v4"

private const val accountsVersionV5 = "accounts-v5"

private const val accountsVersionV6 = "accounts-v6"

private const val accountsVersionV7 = "accounts-v7"

private const val accountsVersionV8 = "accounts-v8"

/**
 * Local wire format for values stored on this device.
 *
 * Every value is length-prefixed. Account names, server hosts, folder names,
 * and attachment names can therefore contain ':', '\u001F', and arbitrary
 * Unicode without creating ambiguous records.
 */
object StorageCodec {
    /**
     * Builds one string by appending fields. The typed helpers all store their value as text, so
     * every field on the wire has the same length-prefixed shape and the Decoder needs only the
     * field order, not type markers.
     */
    private class Encoder {
        /**
         * Holds the encoded output. One Encoder serves one record, and finish returns everything
         * appended so far.
         */
        private val target = StringBuilder()

        /**
         * Appends the text's length in UTF-16 chars, a colon, then the text, with no separator
         * before the next field. For example "a:b" becomes "3:a:b" and the empty string becomes
         * "0:". Decoder.value counts length in the same unit because it calls substring on the
         * same String type.
         */
        fun value(value: String): Unit {
            target.append(value.length).append(':').append(value)
        }

        /**
         * Numbers are written as decimal text, so int(42) produces "2:42" and int(-1) produces
         * "2:-1"; Decoder.int and Decoder.long parse that text back.
         */
        fun int(value: Int): Unit { value(value.toString()) }

        fun long(value: Long): Unit { value(value.toString()) }

        /**
         * Booleans are stored as "1" or "0", giving "1:1" or "1:0" on the wire; Decoder.bool
         * rejects any other text.
         */
        fun bool(value: Boolean): Unit { value(if (value) "1" else "0") }

        /**
         * Returns the accumulated text without resetting the builder.
         */
        fun finish(): String = target.toString()
    }

    /**
     * Each stored record begins with one of these tags, and its decoder chooses the layout from
     * the tag. A changed layout needs either a new tag or an optional field at the end of the
     * record, or existing stored data would be misread.
     */
    private const val LEGACY_ACCOUNT_VERSION = "account-v1"
    private const val LEGACY_ACCOUNT_V2_VERSION = "account-v2"
    private const val LEGACY_ACCOUNT_V3_VERSION = "account-v3"
    private const val LEGACY_ACCOUNT_V4_VERSION = "account-v4"
    private const val LEGACY_ACCOUNT_V5_VERSION = "account-v5"
    private const val LEGACY_ACCOUNT_V6_VERSION = "account-v6"
    private const val ACCOUNT_VERSION = "account-v7"
    private const val LEGACY_MAILBOX_VERSION = "mailbox-v1"
    private const val ENVELOPE_MAILBOX_VERSION = "mailbox-v2"
    private const val TREE_MAILBOX_VERSION = "mailbox-v3"
    private const val DATED_MAILBOX_VERSION = "mailbox-v4"
    private const val MAILBOX_VERSION = "mailbox-v5"
    private const val LEGACY_MESSAGE_VERSION = "message-v1"
    private const val LEGACY_HTML_MESSAGE_VERSION = "message-v2"
    private const val LEGACY_ENVELOPE_MESSAGE_VERSION = "message-v3"
    private const val LEGACY_HEADER_MESSAGE_VERSION = "message-v4"
    private const val LEGACY_THREAD_MESSAGE_VERSION = "message-v5"
    private const val MESSAGE_VERSION = "message-v6"
    private const val INVITATION_SHOW_AS_MESSAGE_VERSION = "message-v7"
    private const val LEGACY_PREFERENCES_VERSION = "preferences-v1"
    private const val LEGACY_PREFERENCES_V2_VERSION = "preferences-v2"
    private const val LEGACY_PREFERENCES_V3_VERSION = "preferences-v3"
    private const val LEGACY_PREFERENCES_V4_VERSION = "preferences-v4"
    private const val LEGACY_PREFERENCES_V5_VERSION = "preferences-v5"
    private const val LEGACY_PREFERENCES_V6_VERSION = "preferences-v6"
    private const val LEGACY_PREFERENCES_V7_VERSION = "preferences-v7"
    private const val LEGACY_PREFERENCES_V8_VERSION = "preferences-v8"
    private const val LEGACY_PREFERENCES_V9_VERSION = "preferences-v9"
    private const val LEGACY_PREFERENCES_V10_VERSION = "preferences-v10"
    private const val LEGACY_PREFERENCES_V11_VERSION = "preferences-v11"
    private const val LEGACY_PREFERENCES_V12_VERSION = "preferences-v12"
    private const val LEGACY_PREFERENCES_V13_VERSION = "preferences-v13"
    private const val LEGACY_PREFERENCES_V14_VERSION = "preferences-v14"
    private const val PREFERENCES_VERSION = "preferences-v15"
    private const val LEGACY_ACCOUNTS_VERSION = "accounts-v2"
    private const val LEGACY_ACCOUNTS_V3_VERSION = "accounts-v3"
    private const val LEGACY_ACCOUNTS_V4_VERSION = "accounts-v4"
    private const val LEGACY_ACCOUNTS_V5_VERSION = "accounts-v5"
    private const val LEGACY_ACCOUNTS_V6_VERSION = "accounts-v6"
    private const val LEGACY_ACCOUNTS_V7_VERSION = "accounts-v7"
    private const val ACCOUNTS_VERSION = "accounts-v8"
    private const val STRING_SET_VERSION = "string-set-v1"

    /**
     * Drops blank strings and duplicates and sorts the rest, so equal sets always encode to the
     * same text whatever their iteration order. For {"b", " ", "a"} the result is
     * "13:string-set-v11:21:a1:b": the tag, the count 2 and the two values.
     */
    fun encodeStringSet(values: Set<String>): String = Encoder().run {
        value(STRING_SET_VERSION)
        val sorted = values
            .filter(String::isNotBlank)
            .distinct()
            .sorted()
        // The count is taken from the filtered list, so it always matches the number of values
        // that follow.
        int(sorted.size)
        sorted.forEach(::value)
        finish()
    }

    /**
     * Throws IllegalStateException unless the first field is the string-set tag. The count must
     * lie in 0..100000 as enforced by Decoder.count. Blank strings present in the input are kept,
     * and toSet removes any duplicates.
     */
    fun decodeStringSet(raw: String): Set<String> = Decoder(raw).run {
        requireVersion(value(), STRING_SET_VERSION)
        List(count()) { value() }.toSet()
    }

    /**
     * Writes the tag, the account count and each account's base record. The optional per-account
     * data follows as column-like sections, and each section holds one entry per account in list
     * order.
     */
    fun encodeAccounts(accounts: List<AccountDraft>): String = Encoder().run {
        value(ACCOUNTS_VERSION)
        int(accounts.size)
        accounts.forEach { encodeAccountFields(it) }

        // Optional trailing sections: writing a later section forces every earlier one to be written too.
        val needsUnreadSettings =
            accounts.any {
                // The other-inbox flag counts as needed only when it is false. Target lists and
                // the calendar interval also require it, because their sections come after it.
                !it.showUnreadInOtherInboxes ||
                    it.unreadCountTargetAccountKeys != null ||
                    it.calendarSyncIntervalMinutes != null
            }
        // Each flag ORs in the one before it, so a need further down the chain switches on every
        // earlier section. Example: if the only non-default data is one account's non-empty
        // signatureHtml, then needsMailSignature, needsUnreadInboxVisibility,
        // needsMailboxAppearance and needsSignatureUsage become true. Signature usage, mailbox
        // overrides, indicator and signature HTML are then written for every account, and nothing
        // after them.
        val needsMailAliases = needsUnreadSettings ||
            accounts.any { it.mailAliases.isNotEmpty() }
        val needsMailTls = needsMailAliases ||
            accounts.any { it.hasExplicitMailTls() }
        val needsMailSignature = needsMailTls || accounts.any { it.signatureHtml.isNotEmpty() }
        val needsUnreadInboxVisibility =
            needsMailSignature || accounts.any { it.showUnreadInboxIndicator != null }
        val needsMailboxAppearance =
            needsUnreadInboxVisibility ||
                accounts.any { it.mailboxOverrides.isNotEmpty() }
        val needsSignatureUsage =
            needsMailboxAppearance ||
                accounts.any { it.signatureUsage != MailSignatureUsage() }
        // Sections are written in the reverse of the order the flags were computed, with signature
        // usage first and the calendar interval last. decodeAccounts reads them in the same order,
        // so moving a block here requires moving its counterpart there.
        if (needsSignatureUsage) {
            accounts.forEach { signatureUsage(it.signatureUsage) }
        }
        if (needsMailboxAppearance) {
            // Mailbox overrides, the indicator, signature HTML, TLS, aliases and alias signatures
            // each become one length-prefixed value per account, whatever inner format their
            // helper produces, so the outer framing is unaffected.
            accounts.forEach { account -> value(encodeMailboxOverrides(account.mailboxOverrides)) }
        }
        if (needsUnreadInboxVisibility) {
            // A null indicator is stored as the empty string. decodeAccounts turns "true" or
            // "false" back into the boolean and any other text, including "", into null.
            accounts.forEach { value(it.showUnreadInboxIndicator?.toString().orEmpty()) }
        }
        if (needsMailSignature) accounts.forEach { value(it.signatureHtml) }
        if (needsMailTls) accounts.forEach { value(it.encodeMailTls()) }
        if (needsMailAliases) accounts.forEach { value(encodeMailAliases(it.mailAliases)) }
        // The alias-signature section is written when a later section is needed and also whenever
        // any alias has signature HTML. An account with such an alias has a non-empty alias list,
        // so the alias section before this one is written too.
        if (needsUnreadSettings ||
            accounts.any { account -> account.mailAliases.any { it.signatureHtml.isNotEmpty() } }
        ) {
            accounts.forEach { value(it.encodeAliasSignatureHtml()) }
        }
        // Written for every account once any account has a false flag, a target list or an
        // interval, because the target and interval sections follow this one.
        if (needsUnreadSettings) accounts.forEach { bool(it.showUnreadInOtherInboxes) }
        // Target lists are written when any account has targets or an interval, because the
        // interval section comes after this one.
        if (accounts.any { it.unreadCountTargetAccountKeys != null || it.calendarSyncIntervalMinutes != null }) {
            accounts.forEach { value(it.encodeUnreadCountTargets()) }
        }
        // Accounts without an interval are stored as -1 so the column keeps one entry per account.
        // Set values are normalized before writing, and decoding turns any negative value back
        // into null.
        if (accounts.any { it.calendarSyncIntervalMinutes != null }) {
            accounts.forEach {
                int(it.calendarSyncIntervalMinutes?.let(::normalizeSyncIntervalMinutes) ?: -1)
            }
        }
        finish()
    }

    /**
     * Reads the tag and dispatches to the layout for that version; any other tag throws
     * IllegalStateException. Older versions store fewer fields per account, which is expressed
     * through the flags passed to Decoder.account. Only v8 has trailing sections.
     */
    fun decodeAccounts(raw: String): List<AccountDraft> {
        val decoder = Decoder(raw)
        return when (val version = decoder.value()) {
            accountsVersionV8 -> {
                // All base records are read before any trailing section, matching encodeAccounts,
                // which writes all records first.
                val accounts = List(decoder.count()) { decoder.account(true, true, true, true, true) }
                // Later fields follow all account records; each one is applied only if still present.
                val withSignatures = if (decoder.hasRemaining) {
                    // Each section is read by a map over the list in account order, so it consumes
                    // exactly one entry per account and is applied to either all accounts or none.
                    accounts.map { draft ->
                        draft.copy(
                            signatureUsage = decoder.signatureUsage(),
                        )
                    }
                } else {
                    accounts
                }
                // hasRemaining is checked once per section, not once per account. A section cut
                // off partway therefore makes the Decoder throw instead of being skipped.
                val withMailboxOverrides = if (decoder.hasRemaining) {
                    withSignatures.map { draft ->
                        draft.copy(
                            mailboxOverrides = decodeMailboxOverrides(decoder.value()),
                        )
                    }
                } else {
                    withSignatures
                }
                // Any text other than exactly "true" or "false" gives null, so the empty
                // placeholder written for an unset indicator round-trips to null.
                val withIndicator = if (decoder.hasRemaining) {
                    withMailboxOverrides.map { draft ->
                        draft.copy(
                            showUnreadInboxIndicator = decoder.value().toBooleanStrictOrNull(),
                        )
                    }
                } else {
                    withMailboxOverrides
                }
                val withFormat = if (decoder.hasRemaining) {
                    withIndicator.map { draft ->
                        draft.copy(
                            signatureHtml = decoder.value(),
                        )
                    }
                } else {
                    withIndicator
                }
                // The TLS entry is parsed by withEncodedMailTls, the counterpart of encodeMailTls
                // in the encoder.
                val withStructuredTransport = if (decoder.hasRemaining) {
                    withFormat.map { draft ->
                        draft.withEncodedMailTls(decoder.value())
                    }
                } else {
                    withFormat
                }
                val withAliases = if (decoder.hasRemaining) {
                    withStructuredTransport.map { draft ->
                        draft.copy(mailAliases = decodeMailAliases(decoder.value()))
                    }
                } else {
                    withStructuredTransport
                }
                val withAliasSignatures = if (decoder.hasRemaining) {
                    withAliases.map { draft ->
                        draft.withEncodedAliasSignatureHtml(decoder.value())
                    }
                } else {
                    withAliases
                }
                // The other-inbox flag is a strict "1" or "0" boolean, so this section throws on
                // any other stored text.
                val withOtherInboxFlag = if (decoder.hasRemaining) {
                    withAliasSignatures.map { draft ->
                        draft.copy(showUnreadInOtherInboxes = decoder.bool())
                    }
                } else {
                    withAliasSignatures
                }
                val withUnreadCountTargets = if (decoder.hasRemaining) {
                    withOtherInboxFlag.map { draft ->
                        draft.withEncodedUnreadCountTargets(decoder.value())
                    }
                } else {
                    withOtherInboxFlag
                }
                // The calendar interval is the last section read here.
                if (decoder.hasRemaining) {
                    withUnreadCountTargets.map { draft ->
                        draft.copy(
                            // A negative stored value means no per-account interval.
                            calendarSyncIntervalMinutes = decoder.int()
                                .takeIf { it >= 0 }
                                ?.let(::normalizeSyncIntervalMinutes),
                        )
                    }
                } else {
                    withUnreadCountTargets
                }
            }

            // In v7 records the signature field is absent and is read as the empty string; no
            // trailing sections are read.
            accountsVersionV7 -> {
                List(decoder.count()) { decoder.account(true, true, true, true) }
            }

            // v6 lacks the account identity fields, so accountId and displayName stay empty and
            // category, provider and authentication take the fallbacks set in Decoder.account.
            accountsVersionV6 -> {
                List(decoder.count()) { decoder.account(true, true, true) }
            }

            // v5 stores no writable flag per calendar collection, so every collection is read as
            // writable.
            accountsVersionV5 -> {
                List(decoder.count()) { decoder.account(true, true, false) }
            }

            // v4 also lacks the default new-event calendar account and URL, which are read as
            // empty strings.
            accountsVersionV4 -> {
                List(decoder.count()) { decoder.account(true, false, false) }
            }

            // v3 stores only the ten connection fields, and every other account value keeps the
            // AccountDraft default.
            accountsVersionV3 -> {
                List(decoder.count()) { decoder.account(false, false, false) }
            }

            // v2 stores eight fields per account, passed positionally to AccountDraft. Kotlin
            // evaluates arguments left to right, so the reads happen in argument order: four
            // strings, an int, a string, an int and a string.
            accountsVersionV2 -> {
                List(decoder.count()) {
                    AccountDraft(
                        decoder.value(), decoder.value(), decoder.value(),
                        decoder.value(), decoder.int(), decoder.value(),
                        decoder.int(), decoder.value(),
                    )
                }
            }

            else -> throw IllegalStateException(
                "Nicht unterstützte Kontospeicher-Version: $version",
            )
        }
    }

    // Writes each field as "<length>:<text>" so the parts can be read back without separators.

    fun encodePreferences(preferences: MailPreferences): String =
        Encoder().apply {
            // Always writes the v15 layout. Each number is clamped to the same range the decoder
            // applies and each list is trimmed, so a stored value reads back without further
            // repair. The three invitation-preview fields go last because decodePreferences treats
            // them as optional for v15.
            value("preferences-v15")
            value(preferences.processedInvitationDestination.name)
            value(preferences.processedInvitationFolder)
            value(preferences.swipeLeftAction.name)
            value(preferences.swipeRightAction.name)
            // The visible count is clamped, so 75 becomes 50. The ID list has blanks and
            // duplicates removed and is cut at 50 entries, and its size is written from the
            // filtered list.
            int(preferences.visibleCustomFolderCount.coerceIn(0, 50))
            val selectedFolders = preferences.selectedCustomFolderIds.filter(String::isNotBlank).distinct().take(50)
            int(selectedFolders.size)
            selectedFolders.forEach(::value)
            // Row height is clamped to 64..140, line spacing to 0..8 and reading scale to 80..150;
            // for example, a row height of 200 is stored as 140.
            int(preferences.mailRowHeightDp.coerceIn(64, 140))
            int(preferences.mailLineSpacingDp.coerceIn(0, 8))
            int(preferences.readingTextScalePercent.coerceIn(80, 150))
            // Both intervals go through normalizeSyncIntervalMinutes, the same function the
            // decoder applies to them.
            int(normalizeSyncIntervalMinutes(preferences.mailSyncIntervalMinutes))
            int(normalizeSyncIntervalMinutes(preferences.calendarSyncIntervalMinutes))
            // The favorite, selected, device and synced device calendar lists each keep at most
            // 100 non-blank, distinct IDs. This matches the coerceAtMost(100) applied when
            // reading.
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
            // The start hour is clamped to 0..23 and the end hour to start+1..24, so the end
            // always lies after the start. With a start of 22, an end of 10 becomes 23; a start of
            // 30 is stored as 23 with an end of 24.
            int(preferences.calendarDayStartHour.coerceIn(0, 23))
            int(preferences.calendarDayEndHour.coerceIn(preferences.calendarDayStartHour.coerceIn(0, 23) + 1, 24))
            // Day colors are cut to their first nine characters.
            value(preferences.calendarTodayColor.take(9))
            value(preferences.calendarSaturdayColor.take(9))
            value(preferences.calendarSundayColor.take(9))
            // Only entries whose value is '#' followed by exactly six hex digits are kept, at most
            // 200 and one per ID. The color is stored upper-case, so "#a1b2c3" is written as
            // "#A1B2C3" and "red" is dropped.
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
            // An unset reminder is stored as -1, and a set one is clamped to 0..525600. Decoding
            // turns negative values back into null.
            int(preferences.defaultEventReminderMinutes?.coerceIn(0, 525600) ?: -1)
            // Entries need a non-blank key and value. Keys that differ only in letter case keep
            // just the first entry, and at most 100 entries are written as key/value pairs.
            val lastEventCalendars = preferences.lastEventCalendarIdsByMailAccount.entries
                .filter { it.key.isNotBlank() && it.value.isNotBlank() }
                .distinctBy { it.key.lowercase(Locale.ROOT) }
                .take(100)
            int(lastEventCalendars.size)
            lastEventCalendars.forEach { (accountKey, calendarId) ->
                value(accountKey)
                value(calendarId)
            }
            // Each account is followed by its own folder count and folder names, giving a nested
            // list. Every count here is read back through Decoder.count, which accepts only
            // 0..100000.
            int(preferences.calendarMailFolders.size)
            preferences.calendarMailFolders.forEach { (account, folders) ->
                value(account)
                int(folders.size)
                folders.forEach(::value)
            }
            // Invitation preview minutes are clamped to 0..240. These three values form the
            // optional tail of v15.
            int(preferences.invitationPreviewBeforeMinutes.coerceIn(0, 240))
            int(preferences.invitationPreviewAfterMinutes.coerceIn(0, 240))
            bool(preferences.invitationPreviewIncludeFree)
        }.finish()

    /**
     * Tags recognized by decodePreferences; encodePreferences writes the text of PREFERENCES_V15.
     */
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
     * Reads the tag and builds MailPreferences from that version's layout; fields an older version
     * lacks keep the MailPreferences defaults. Enum names are parsed with valueOf, which throws
     * IllegalArgumentException for an unknown name. An unknown tag throws IllegalStateException.
     */
    fun decodePreferences(raw: String): MailPreferences {
        val decoder = Decoder(raw)
        val version = decoder.value()
        return when (version) {
            // v1 holds only the invitation destination and folder, the two swipe actions and the
            // visible folder count.
            PREFERENCES_V1 -> MailPreferences(
                processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
                processedInvitationFolder = decoder.value(),
                swipeLeftAction = MailSwipeAction.valueOf(decoder.value()),
                swipeRightAction = MailSwipeAction.valueOf(decoder.value()),
                visibleCustomFolderCount = decoder.int().coerceIn(0, 50)
            )

            // From v2 on, the selected custom folder IDs follow the count. They are read as
            // stored, without the blank filter the encoder applies.
            PREFERENCES_V2 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = List(decoder.count()) { decoder.value() }
                )
            }

            // v3 adds the row height after the folder list.
            PREFERENCES_V3 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = leftFolders,
                    mailRowHeightDp = decoder.int().coerceIn(64, 140)
                )
            }

            // v4 stores the reading scale directly after the row height. v5 inserts line spacing
            // between those two, so the same position holds a different setting in the two
            // versions.
            PREFERENCES_V4 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = leftFolders,
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150)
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
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = leftFolders,
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    mailLineSpacingDp = decoder.int().coerceIn(0, 8),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150)
                )
            }

            // v6 appends the mail sync interval, normalized as in the encoder.
            PREFERENCES_V6 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = leftFolders,
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    mailLineSpacingDp = decoder.int().coerceIn(0, 8),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150),
                    mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                )
            }

            // v7 appends the calendar sync interval after the mail interval.
            PREFERENCES_V7 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = leftFolders,
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    mailLineSpacingDp = decoder.int().coerceIn(0, 8),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150),
                    mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int())
                )
            }

            // v11 through v15 share one reader. The common prefix is read here, and each later
            // version adds fields at the end, which the explicit version checks below pick up. A
            // v11 record passes through every check with defaults or derived values.
            PREFERENCES_V15,
            PREFERENCES_V14,
            PREFERENCES_V13,
            PREFERENCES_V12,
            PREFERENCES_V11 -> {
                // Named arguments are evaluated in the order they are written at the call site, so
                // this order is the read order. Reordering these arguments would shift every later
                // field.
                val decoded = MailPreferences(
                    processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
                    processedInvitationFolder = decoder.value(),
                    swipeLeftAction = MailSwipeAction.valueOf(decoder.value()),
                    swipeRightAction = MailSwipeAction.valueOf(decoder.value()),
                    visibleCustomFolderCount = decoder.int().coerceIn(0, 50),
                    selectedCustomFolderIds = List(decoder.count()) { decoder.value() },
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    mailLineSpacingDp = decoder.int().coerceIn(0, 8),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150),
                    mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    favoriteCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    selectedCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    includeDeviceCalendars = decoder.bool(),
                    syncLocalCalendarsToCloud = decoder.bool(),
                    selectedDeviceCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    calendarDayStartHour = decoder.int().coerceIn(0, 23),
                    calendarDayEndHour = decoder.int().coerceIn(1, 24),
                    calendarTodayColor = decoder.value(),
                    calendarSaturdayColor = decoder.value(),
                    calendarSundayColor = decoder.value(),
                    calendarColors = if (version != PREFERENCES_V11) {
                        // Colors exist from v12 on, stored as an ID followed by its color. A
                        // repeated ID keeps the last color because toMap overwrites earlier
                        // entries.
                        List(decoder.count().coerceAtMost(200)) {
                            decoder.value() to decoder.value()
                        }.toMap()
                    } else {
                        emptyMap()
                    }
                )
                // Example: a v12 record with syncLocalCalendarsToCloud true and device calendars
                // [a, b] loads with synced calendars [a, b] and a 60-minute reminder. With the
                // flag false, the synced list is empty.
                val withCalendarSync =
                    if (version == PREFERENCES_V15 || version == PREFERENCES_V14 || version == PREFERENCES_V13) {
                        decoded.copy(
                            syncedDeviceCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                            // Negative stored values mean "not set".
                            defaultEventReminderMinutes = decoder.int()
                                .takeIf { it >= 0 }
                                ?.coerceIn(0, 525600)
                        )
                    } else {
                        // Versions without device calendar data keep the selection only when local calendars sync to the cloud.
                        decoded.copy(
                            syncedDeviceCalendarIds = if (decoded.syncLocalCalendarsToCloud) {
                                decoded.selectedDeviceCalendarIds
                            } else {
                                emptyList()
                            },
                            defaultEventReminderMinutes = 60
                        )
                    }
                // Last-used calendars per mail account exist from v14 on; a repeated key keeps the
                // last calendar ID.
                val withLastCalendar = if (version == PREFERENCES_V15 || version == PREFERENCES_V14) {
                    withCalendarSync.copy(
                        lastEventCalendarIdsByMailAccount = List(decoder.count().coerceAtMost(100)) {
                            decoder.value() to decoder.value()
                        }.toMap()
                    )
                } else {
                    withCalendarSync
                }
                // Calendar mail folders exist only in v15, stored as each account key followed by
                // a counted list of folder names.
                val withMailFolders = if (version == PREFERENCES_V15) {
                    withLastCalendar.copy(
                        calendarMailFolders = List(decoder.count()) {
                            decoder.value() to List(decoder.count()) { decoder.value() }
                        }.toMap()
                    )
                } else {
                    withLastCalendar
                }
                // Later additions to v15 are optional trailing values.
                if (version == PREFERENCES_V15 && decoder.hasRemaining) {
                    // All three values are read together once any input remains, so a tail holding
                    // fewer than three values throws.
                    withMailFolders.copy(
                        invitationPreviewBeforeMinutes = decoder.int().coerceIn(0, 240),
                        invitationPreviewAfterMinutes = decoder.int().coerceIn(0, 240),
                        invitationPreviewIncludeFree = decoder.bool()
                    )
                } else {
                    withMailFolders
                }
            }

            // v10 adds the calendar lists, the device calendar settings and the day hours to the
            // v7 layout, but no colors.
            PREFERENCES_V10 -> {
                val destination = ProcessedInvitationDestination.valueOf(decoder.value())
                val folder = decoder.value()
                val leadingAction = MailSwipeAction.valueOf(decoder.value())
                val trailingAction = MailSwipeAction.valueOf(decoder.value())
                val leftCount = decoder.int().coerceIn(0, 50)
                val leftFolders = List(decoder.count()) { decoder.value() }
                MailPreferences(
                    processedInvitationDestination = destination,
                    processedInvitationFolder = folder,
                    swipeLeftAction = leadingAction,
                    swipeRightAction = trailingAction,
                    visibleCustomFolderCount = leftCount,
                    selectedCustomFolderIds = leftFolders,
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    mailLineSpacingDp = decoder.int().coerceIn(0, 8),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150),
                    mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    favoriteCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    selectedCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    includeDeviceCalendars = decoder.bool(),
                    syncLocalCalendarsToCloud = decoder.bool(),
                    selectedDeviceCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    calendarDayStartHour = decoder.int().coerceIn(0, 23),
                    calendarDayEndHour = decoder.int().coerceIn(1, 24)
                )
            }

            // v8 ends after the favorite and selected calendar lists; v9 also stores the device
            // calendar flags and list.
            PREFERENCES_V8,
            PREFERENCES_V9 -> {
                val base = MailPreferences(
                    processedInvitationDestination = ProcessedInvitationDestination.valueOf(decoder.value()),
                    processedInvitationFolder = decoder.value(),
                    swipeLeftAction = MailSwipeAction.valueOf(decoder.value()),
                    swipeRightAction = MailSwipeAction.valueOf(decoder.value()),
                    visibleCustomFolderCount = decoder.int().coerceIn(0, 50),
                    selectedCustomFolderIds = List(decoder.count()) { decoder.value() },
                    mailRowHeightDp = decoder.int().coerceIn(64, 140),
                    mailLineSpacingDp = decoder.int().coerceIn(0, 8),
                    readingTextScalePercent = decoder.int().coerceIn(80, 150),
                    mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    calendarSyncIntervalMinutes = normalizeSyncIntervalMinutes(decoder.int()),
                    favoriteCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() },
                    selectedCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                )
                // Only v9 reads these three extra fields; v8 leaves them at their defaults.
                if (version == PREFERENCES_V9) {
                    base.copy(
                        includeDeviceCalendars = decoder.bool(),
                        syncLocalCalendarsToCloud = decoder.bool(),
                        selectedDeviceCalendarIds = List(decoder.count().coerceAtMost(100)) { decoder.value() }
                    )
                } else {
                    base
                }
            }

            else -> error("Nicht unterstützte Einstellungs-Version: $version")
        }
    }

    
    /**
     * Always writes the account-v7 layout: the base record, then optional trailing fields in a
     * fixed order. Each trailing field is present only if it or any later field is needed.
     */
    fun encodeAccount(account: AccountDraft): String {
        val encoder = Encoder()
        encoder.value("account-v7")
        encoder.encodeAccountFields(account)
        // An optional field is also written whenever a field after it is written, so positions stay fixed.
        val writeOtherInboxSetting = account.showUnreadInOtherInboxes == false ||
            account.unreadCountTargetAccountKeys != null ||
            account.calendarSyncIntervalMinutes != null
        // Example: an account whose only non-default data is one alias without signature HTML sets
        // writeAliases. That also switches on TLS, signature HTML, indicator, overrides and
        // signature usage, so six trailing sections are written (signature usage as three
        // booleans), and decodeAccount reads exactly those.
        val writeAliases = writeOtherInboxSetting ||
            account.mailAliases.isNotEmpty()
        val writeMailTls = writeAliases ||
            account.hasExplicitMailTls()
        val writeSignatureHtml = writeMailTls ||
            account.signatureHtml.isNotEmpty()
        val writeUnreadInboxIndicator = writeSignatureHtml ||
            account.showUnreadInboxIndicator != null
        val writeMailboxOverrides = account.mailboxOverrides.isNotEmpty() ||
            writeUnreadInboxIndicator
        val writeSignatureUsage = writeMailboxOverrides ||
            account.signatureUsage != MailSignatureUsage()
        // Fields are written in this order, and decodeAccount checks hasRemaining before each one
        // in the same order.
        if (writeSignatureUsage) encoder.signatureUsage(account.signatureUsage)
        if (writeMailboxOverrides) encoder.value(encodeMailboxOverrides(account.mailboxOverrides))
        if (writeUnreadInboxIndicator) encoder.value(account.showUnreadInboxIndicator?.toString().orEmpty())
        if (writeSignatureHtml) encoder.value(account.signatureHtml)
        if (writeMailTls) encoder.value(account.encodeMailTls())
        if (writeAliases) encoder.value(encodeMailAliases(account.mailAliases))
        // Alias signatures are written when any alias carries signature HTML or a later field is
        // needed. An alias with signature HTML also makes writeAliases true, so the alias list is
        // always written before this field.
        if (account.mailAliases.any { it.signatureHtml.isNotEmpty() } || account.showUnreadInOtherInboxes == false ||
            account.unreadCountTargetAccountKeys != null || account.calendarSyncIntervalMinutes != null) {
            encoder.value(account.encodeAliasSignatureHtml())
        }
        // The flag is written only when it is false or when targets or an interval follow it. A
        // true flag with nothing after it is left out, so decodeAccount uses the AccountDraft
        // default.
        if (account.showUnreadInOtherInboxes == false || account.unreadCountTargetAccountKeys != null ||
            account.calendarSyncIntervalMinutes != null) encoder.bool(account.showUnreadInOtherInboxes)
        if (account.unreadCountTargetAccountKeys != null || account.calendarSyncIntervalMinutes != null) {
            encoder.value(account.encodeUnreadCountTargets())
        }
        // Unlike encodeAccounts, no -1 placeholder is needed here: a single account writes the
        // interval only when it is set, normalized first.
        if (account.calendarSyncIntervalMinutes != null) encoder.int(normalizeSyncIntervalMinutes(account.calendarSyncIntervalMinutes))
        return encoder.finish()
    }
    
    /**
     * Chooses the layout from the tag. The single-account tags are one step behind the list tags:
     * account-v2 reads like accounts-v3, account-v3 like accounts-v4, and so on up to account-v6
     * like accounts-v7. account-v7 adds the signature and the trailing fields, and unknown tags
     * throw IllegalStateException.
     */
    fun decodeAccount(raw: String): AccountDraft {
        val decoder = Decoder(raw)
        return when (val version = decoder.value()) {
            "account-v1" -> AccountDraft(
                decoder.value(), decoder.value(), decoder.value(),
                decoder.value(), decoder.int(), decoder.value(),
                decoder.int(), decoder.value()
            )
            "account-v2" -> decoder.account(false, false, false)
            "account-v3" -> decoder.account(true, false, false)
            "account-v4" -> decoder.account(true, true, false)
            "account-v5" -> decoder.account(true, true, true)
            "account-v6" -> decoder.account(true, true, true, true)
            "account-v7" -> decoder.account(true, true, true, true, true).let { account ->
                if (decoder.hasRemaining) {
                    // Each trailing field is applied only while input remains, in the order
                    // encodeAccount writes them. A record that stops early keeps defaults for
                    // every later field.
                    account.copy(signatureUsage = decoder.signatureUsage())
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    account.copy(mailboxOverrides = decodeMailboxOverrides(decoder.value()))
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    // "true" or "false" become the boolean; the empty placeholder and any other
                    // text become null.
                    account.copy(showUnreadInboxIndicator = decoder.value().toBooleanStrictOrNull())
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    account.copy(signatureHtml = decoder.value())
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    account.withEncodedMailTls(decoder.value())
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    account.copy(mailAliases = decodeMailAliases(decoder.value()))
                } else account
            }.let { account ->
                if (decoder.hasRemaining) account.withEncodedAliasSignatureHtml(decoder.value()) else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    account.copy(showUnreadInOtherInboxes = decoder.bool())
                } else account
            }.let { account ->
                if (decoder.hasRemaining) account.withEncodedUnreadCountTargets(decoder.value()) else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    // A negative value is read as no interval; any other value is normalized like
                    // the other sync intervals.
                    val minutes = decoder.int()
                    account.copy(calendarSyncIntervalMinutes = minutes.takeIf { it >= 0 }
                        ?.let(::normalizeSyncIntervalMinutes))
                } else {
                    account
                }
            }
            else -> error("Nicht unterstützte Konto-Version: $version")
        }
    }
    
    /**
     * Writes the mailbox-v5 layout: the mailbox list, the message list, then the optional UID
     * trailer.
     */
    fun encodeMailbox(snapshot: MailboxSnapshot): String {
        val encoder = Encoder()
        encoder.value("mailbox-v5"); encoder.int(snapshot.mailboxes.size)
        // Each mailbox is six fields: id, display name, unread count, role name, hierarchy
        // delimiter and the selectable flag.
        snapshot.mailboxes.forEach {
            encoder.value(it.id); encoder.value(it.displayName)
            encoder.int(it.unreadCount); encoder.value(it.role.name); encoder.value(it.hierarchyDelimiter)
            encoder.bool(it.selectable)
        }
        encoder.int(snapshot.messages.size)
        // Each message is thirteen fields, and decodeMailbox reads them in the same order.
        snapshot.messages.forEach {
            encoder.value(it.id); encoder.value(it.mailboxId); encoder.value(it.senderName)
            encoder.value(it.senderAddress); encoder.value(it.subject); encoder.value(it.preview)
            encoder.long(it.receivedAtEpochMillis); encoder.bool(it.isRead); encoder.bool(it.isStarred)
            encoder.bool(it.hasAttachments)
            // An unknown attachment size is stored as -1 and read back as null.
            encoder.value(it.recipientAddresses); encoder.long(it.attachmentBytes ?: -1L)
            encoder.long(it.displayAtEpochMillis)
        }
        // uidValidity is written only when positive, and uidNext only after it, so the decoder can
        // tell from the remaining input which of the two are present. A positive uidNext with a
        // zero uidValidity is not stored.
        if (snapshot.uidValidity > 0L) {
            encoder.long(snapshot.uidValidity)
            if (snapshot.uidNext > 0L) encoder.long(snapshot.uidNext)
        }
        return encoder.finish()
    }
    

    /**
     * Accepts mailbox-v1 through v5; require throws IllegalArgumentException for any other tag.
     * Each later version adds fields, tracked by the flags below.
     */
    fun decodeMailbox(raw: String): MailboxSnapshot {
        val decoder = Decoder(raw)
        val version = decoder.value()
        require(
            version == "mailbox-v5" || version == "mailbox-v4"
                || version == "mailbox-v3"
                || version == "mailbox-v2" || version == "mailbox-v1",
        )
        // v4 and v5 store attachment sizes and may carry the UID trailer; v3 and later store the
        // delimiter and the selectable flag.
        val hasAttachmentSizes = version == "mailbox-v5" || version == "mailbox-v4"
        val hasTree = hasAttachmentSizes || version == "mailbox-v3"
        // Mailboxes from versions without tree data get "/" as their delimiter and are treated as
        // selectable.
        val mailboxes = List(decoder.count()) {
            Mailbox(
                id = decoder.value(),
                displayName = decoder.value(),
                unreadCount = decoder.int(),
                role = MailboxRole.valueOf(decoder.value()),
                hierarchyDelimiter = if (hasTree) decoder.value() else "/",
                selectable = if (hasTree) decoder.bool() else true,
            )
        }
        // v1 messages have no recipient field, so it is read as empty. v5 adds
        // displayAtEpochMillis, which older versions leave at the MailMessageSummary default.
        val messages = List(decoder.count()) {
            val message = MailMessageSummary(
                    id = decoder.value(),
                    mailboxId = decoder.value(),
                    senderName = decoder.value(),
                    senderAddress = decoder.value(),
                    subject = decoder.value(),
                    preview = decoder.value(),
                    receivedAtEpochMillis = decoder.long(),
                    isRead = decoder.bool(),
                    isStarred = decoder.bool(),
                    hasAttachments = decoder.bool(),
                    recipientAddresses = if (version == "mailbox-v1") "" else decoder.value(),
                    attachmentBytes = if (hasAttachmentSizes) {
                        decoder.long().takeIf { it >= 0L }
                    } else null,
                )
                // Only mailbox-v5 stores the UID of each message.
                if (version == "mailbox-v5") message.copy(displayAtEpochMillis = decoder.long()) else message
        }
        // The trailer is read only for v4 and v5 and only if input remains, and negative values
        // become 0. uidNext is read only when uidValidity is positive, mirroring encodeMailbox.
        val uidValidity = if (hasAttachmentSizes && decoder.hasRemaining) {
            decoder.long().coerceAtLeast(0L)
        } else 0L
        val uidNext = if (uidValidity > 0L && decoder.hasRemaining) {
            decoder.long().coerceAtLeast(0L)
        } else 0L
        return MailboxSnapshot(
            mailboxes = mailboxes,
            messages = messages,
            uidValidity = uidValidity,
            uidNext = uidNext,
        )
    }

    /**
     * Writes message-v7 when the invitation has a showAs value and message-v6 otherwise; showAs is
     * the only field that differs between the two layouts.
     */
    fun encodeMessage(content: LoadedMessageContent): String = Encoder().apply {
        val invitationShowAs = content.invitation?.showAs
        value(if (invitationShowAs == null) "message-v6" else "message-v7")
        value(content.text)
        value(content.html)
        value(content.senderAddress)
        value(content.recipientAddresses)
        bool(content.convertedFromHtml)
        bool(content.truncated)
        int(content.attachments.size)
        // Each attachment is five fields: part ID, file name, MIME type, size and inline flag.
        content.attachments.forEach { attachment ->
            value(attachment.partId)
            value(attachment.fileName)
            value(attachment.mimeType)
            int(attachment.size)
            bool(attachment.inline)
        }
        // A presence flag comes before the invitation block so that decodeMessage knows whether to
        // read it.
        bool(content.invitation != null)
        content.invitation?.let { invitation ->
            value(invitation.method)
            value(invitation.uid)
            int(invitation.sequence)
            value(invitation.summary)
            value(invitation.description)
            value(invitation.location)
            value(invitation.organizer)
            int(invitation.attendees.size)
            invitation.attendees.forEach { value(it) }
            long(invitation.startEpochMillis)
            long(invitation.endEpochMillis)
            value(invitation.timeZoneId)
            value(invitation.recurrenceRule)
            value(invitation.recurrenceId)
            value(invitation.periodLabel)
            bool(invitation.actionable)
            value(invitation.recurrenceTimeZoneId)
            // showAs is the last field in the block and is written only with the message-v7 tag,
            // which the decoder checks before reading it.
            invitationShowAs?.let { value(it.name) }
        }
        // Headers also use a presence flag. Inside the block, messageId has its own flag because
        // it can be null, while the other header fields are always written.
        bool(content.headers != null)
        content.headers?.let { headers ->
            value(headers.from)
            value(headers.to)
            value(headers.cc)
            value(headers.date)
            value(headers.subject)
            value(headers.replyTo)
            bool(headers.messageId != null)
            headers.messageId?.let { value(it) }
            value(headers.replyReferences)
        }
        // The calendar parsing version goes last; decodeMessage reads it only when input remains
        // and uses 0 otherwise.
        int(content.calendarParsingVersion)
    }.finish()

    /**
     * Accepts message-v1 through v7; check throws IllegalStateException for anything else. Each
     * flag below also covers every newer version, so a field added in one version is read for that
     * version and all later ones.
     */
    fun decodeMessage(raw: String): LoadedMessageContent {
        val decoder = Decoder(raw)
        val version = decoder.value()
        check(
            version == "message-v7"
                || version == "message-v6"
                || version == "message-v5"
                || version == "message-v4"
                || version == "message-v3"
                || version == "message-v2" || version == "message-v1",
        ) { "Der lokale Speicher hat eine nicht unterstützte Version." }
        val hasInvitationShowAs = version == "message-v7"
        val hasRecurrenceZone = hasInvitationShowAs || version == "message-v6"
        val hasThreadHeaders = hasRecurrenceZone || version == "message-v5"
        val hasHeaders = hasThreadHeaders || version == "message-v4"
        val hasEnvelope = hasHeaders || version == "message-v3"
        val hasHtml = hasEnvelope || version == "message-v2"
        // Fields missing from old versions become empty strings: v1 has no HTML, and v1 and v2
        // have no sender or recipients.
        val text = decoder.value()
        val html = if (hasHtml) decoder.value() else ""
        val sender = if (hasEnvelope) decoder.value() else ""
        val recipients = if (hasEnvelope) decoder.value() else ""
        val converted = decoder.bool()
        val truncated = decoder.bool()
        // Attachment fields are passed positionally in the order encodeMessage writes them. Kotlin
        // evaluates arguments left to right, so the reads keep that order.
        val attachments = List(decoder.count()) {
            AttachmentSummary(decoder.value(), decoder.value(), decoder.value(), decoder.int(), decoder.bool())
        }
        // The named arguments below are evaluated in written order, which is also the order in
        // which encodeMessage wrote the invitation fields.
        val invitation = if (decoder.bool()) {
            CalendarInvitationDetails(
                method = decoder.value(),
                uid = decoder.value(),
                sequence = decoder.int(),
                summary = decoder.value(),
                description = decoder.value(),
                location = decoder.value(),
                organizer = decoder.value(),
                attendees = List(decoder.count()) { decoder.value() },
                startEpochMillis = decoder.long(),
                endEpochMillis = decoder.long(),
                timeZoneId = decoder.value(),
                recurrenceRule = decoder.value(),
                recurrenceId = decoder.value(),
                periodLabel = decoder.value(),
                actionable = decoder.bool(),
                recurrenceTimeZoneId = if (hasRecurrenceZone) decoder.value() else "",
                showAs = if (hasInvitationShowAs) CalendarShowAs.valueOf(decoder.value()) else null,
            )
        } else null
        // Versions before v4 never wrote the presence flag. The && stops before decoder.bool(), so
        // no field is consumed and headers are null.
        val headers = if (hasHeaders && decoder.bool()) {
            MailHeaderDetails(
                from = decoder.value(),
                to = decoder.value(),
                cc = decoder.value(),
                date = decoder.value(),
                subject = decoder.value(),
                replyTo = decoder.value(),
            ).run {
                // messageId and reply references exist from v5 on; messageId is read only when its
                // flag is "1".
                if (hasThreadHeaders) {
                    copy(
                        messageId = if (decoder.bool()) decoder.value() else null,
                        replyReferences = decoder.value(),
                    )
                } else this
            }
        } else null
        // Reads the trailing parsing version if any input is left; records without it report 0.
        val calendarParsingVersion = if (decoder.hasRemaining) {
            decoder.int()
        } else 0
        return LoadedMessageContent(
            text = text,
            convertedFromHtml = converted,
            truncated = truncated,
            attachments = attachments,
            invitation = invitation,
            html = html,
            senderAddress = sender,
            recipientAddresses = recipients,
            headers = headers,
            calendarParsingVersion = calendarParsingVersion,
        )
    }

    /**
     * Throws IllegalStateException with the unsupported-version message when the tag differs from
     * the expected one.
     */
    private fun requireVersion(actual: String, expected: String) {
        check(actual == expected) { "Der lokale Speicher hat eine nicht unterstützte Version." }
    }

    /**
     * Writes the fixed account fields in the order Decoder.account reads them with every flag set:
     * connection data, notify flag, mail interval, calendar collections, invitation settings,
     * new-event calendar, identity fields and signature.
     */
    private fun Encoder.encodeAccountFields(account: AccountDraft) {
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
        bool(account.notifyNewMail)
        int(normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes))
        // At most 100 calendar collections are stored.
        int(account.calendarCollections.size.coerceAtMost(100))
        // The list is capped the same way as the count, so the count always matches the entries
        // written. Each collection takes three fields.
        account.calendarCollections.take(100).forEach { calendar ->
            value(calendar.url)
            value(calendar.displayName)
            bool(calendar.isWritable)
        }
        // Enum values are stored by name; Decoder.account falls back to a default when a stored
        // name is unknown.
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

    /**
     * Signature usage is three booleans, written in the order new mail, reply, forward.
     */
    private fun Encoder.signatureUsage(usage: MailSignatureUsage) {
        bool(usage.newMail)
        bool(usage.reply)
        bool(usage.forward)
    }

    /**
     * Reads the three flags left to right. They round-trip only if MailSignatureUsage takes new
     * mail, reply and forward as its first three parameters, in the order Encoder.signatureUsage
     * writes them.
     */
    private fun Decoder.signatureUsage(): MailSignatureUsage =
        MailSignatureUsage(bool(), bool(), bool())

    // Reads an account; the flags say which optional sections the stored text contains.
    private fun Decoder.account(
        includeAccountPreferences: Boolean,
        includeNewEventCalendar: Boolean,
        includeCalendarWritable: Boolean,
        includeAccountIdentity: Boolean = false,
        includeSignature: Boolean = false,
    ): AccountDraft {
        // The ten connection fields come first in every layout that uses this reader. When
        // includeAccountPreferences is false the record ends there, and all other AccountDraft
        // fields keep their defaults.
        val emailAddress = value()
        val username = value()
        val password = value()
        val imapHost = value()
        val imapPort = int()
        val smtpHost = value()
        val smtpPort = int()
        val calendarUrl = value()
        val calendarUsername = value()
        val calendarPassword = value()
        if (!includeAccountPreferences) {
            return AccountDraft(
                emailAddress = emailAddress, username = username, password = password, imapHost = imapHost,
                imapPort = imapPort, smtpHost = smtpHost, smtpPort = smtpPort, calendarUrl = calendarUrl,
                calendarUsername = calendarUsername, calendarPassword = calendarPassword,
            )
        }
        // Named arguments are evaluated in written order, so the reads happen exactly in this
        // sequence. Fields behind a false flag are not read and get fixed fallbacks instead.
        return AccountDraft(
            emailAddress = emailAddress, username = username, password = password, imapHost = imapHost,
            imapPort = imapPort, smtpHost = smtpHost, smtpPort = smtpPort, calendarUrl = calendarUrl,
            calendarUsername = calendarUsername, calendarPassword = calendarPassword,
            notifyNewMail = bool(),
            mailSyncIntervalMinutes = normalizeSyncIntervalMinutes(int()),
            calendarCollections = run {
                // The collection count is capped at 100, matching the encoder. Without the
                // writable flag, each collection is treated as writable.
                val count = count().coerceAtMost(100)
                List(count) {
                    CalendarCollection(
                        url = value(),
                        displayName = value(),
                        isWritable = if (includeCalendarWritable) bool() else true,
                    )
                }
            },
            invitationCalendarMode = runCatching { enumValueOf<InvitationCalendarMode>(value()) }
                .getOrDefault(InvitationCalendarMode.ALWAYS_USE_SELECTED),
            defaultInvitationCalendarUrl = value(),
            defaultNewEventCalendarAccountEmail = if (includeNewEventCalendar) value() else "",
            defaultNewEventCalendarUrl = if (includeNewEventCalendar) value() else "",
            accountId = if (includeAccountIdentity) value() else "",
            displayName = if (includeAccountIdentity) value() else "",
            category = if (includeAccountIdentity) {
                // Stored enum names that no longer match are replaced by fallbacks instead of
                // failing: MAIL_AND_CALENDAR for category, OTHER for provider, PASSWORD for
                // authentication and ALWAYS_USE_SELECTED for the invitation mode.
                runCatching { enumValueOf<AccountCategory>(value()) }
                    .getOrDefault(AccountCategory.MAIL_AND_CALENDAR)
            } else {
                AccountCategory.MAIL_AND_CALENDAR
            },
            provider = if (includeAccountIdentity) {
                runCatching { enumValueOf<AccountProvider>(value()) }.getOrDefault(AccountProvider.OTHER)
            } else {
                AccountProvider.OTHER
            },
            authentication = if (includeAccountIdentity) {
                runCatching { enumValueOf<AccountAuthentication>(value()) }.getOrDefault(AccountAuthentication.PASSWORD)
            } else {
                AccountAuthentication.PASSWORD
            },
            signature = if (includeSignature) value() else "",
        )
    }

    // Writes values as "<length>:<text>".

    // Reads values written by Encoder, failing on any malformed input.
    private class Decoder(private val data: String) {
        /**
         * Position of the next unread character. Each read advances it past one whole field, and
         * it never moves backwards.
         */
        private var offset = 0
        /**
         * True while unread text remains; the decoders use it to decide whether an optional
         * trailing field was written.
         */
        val hasRemaining: Boolean get() = offset < data.length
        fun value(): String {
            // The first colon after the offset ends the length prefix, because a decimal length
            // contains no colon; colons inside the text are skipped because the text is taken by
            // length. Reading "3:a:b" from offset 0 finds the colon at index 1, takes length 3,
            // returns "a:b" and moves the offset to 5.
            val separator = data.indexOf(':', offset)
            if (separator < 0) malformed()
            val length = data.substring(offset, separator).toIntOrNull()
                ?: malformed()
            // A negative length, or one running past the end of the data, is malformed, so
            // truncated input throws instead of returning a shorter string.
            if (length < 0 || separator + 1 + length > data.length) malformed()
            return data.substring(separator + 1, separator + 1 + length).also {
                offset = separator + 1 + length
            }
        }

        /**
         * Numbers must parse completely; text such as "12x" or an empty value throws.
         */
        fun int(): Int = value().toIntOrNull() ?: malformed()
        fun long(): Long = value().toLongOrNull() ?: malformed()
        /**
         * Only "1" and "0" are accepted, and the error message includes the stored text.
         */
        fun bool(): Boolean = when (val raw = value()) {
            "1" -> true
            "0" -> false
            else -> malformed("Ungültiger Wahrheitswert: $raw")
        }

        /**
         * Counts are limited to 0..100000, so a damaged count cannot request a negative or huge
         * list size; any value outside that range throws.
         */
        fun count(): Int = int().takeIf { it in 0..100_000 } ?: malformed()

        /**
         * Every read failure throws IllegalStateException, by default with the generic
         * corrupted-storage message.
         */
        private fun malformed(message: String = "Der lokale Speicher ist beschädigt."): Nothing =
            throw IllegalStateException(message)
    }
}
