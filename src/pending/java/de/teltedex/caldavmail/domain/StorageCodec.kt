package de.teltedex.caldavmail.domain

/**
 * Local wire format for values stored on this device.
 *
 * Every value is length-prefixed. Account names, server hosts, folder names,
 * and attachment names can therefore contain ':', '\u001F', and arbitrary
 * Unicode without creating ambiguous records.
 */
object StorageCodec {
    private class Encoder {
        private val target = StringBuilder()

        fun value(value: String): Unit {
            // The character count comes before the colon, so a reader takes exactly that many
            // characters and the value itself may contain ':' or digits. Example: "a:b" becomes
            // "3:a:b".
            target.append(value.length).append(':').append(value)
        }

        fun int(value: Int): Unit { value(value.toString()) }

        fun long(value: Long): Unit { value(value.toString()) }

        fun bool(value: Boolean): Unit { value(if (value) "1" else "0") }

        fun finish(): String = target.toString()
    }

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

    fun encodeStringSet(values: Set<String>): String = Encoder().run {
        value(STRING_SET_VERSION)
        // Blank and duplicate entries are dropped and the rest sorted, so equal sets always encode
        // to the same string.
        val sorted = values
            .filter(String::isNotBlank)
            .distinct()
            .sorted()
        int(sorted.size)
        sorted.forEach(::value)
        finish()
    }

    fun decodeStringSet(raw: String): Set<String> = Decoder(raw).run {
        requireVersion(value(), STRING_SET_VERSION)
        // The count comes first, then exactly that many values. Duplicates collapse in the
        // resulting set.
        List(count()) { value() }.toSet()
    }

    fun encodeAccounts(accounts: List<AccountDraft>): String = Encoder().run {
        value(ACCOUNTS_VERSION)
        // The account count is written before the fields, and every later section holds exactly
        // one value per account in the same order.
        int(accounts.size)
        accounts.forEach { encodeAccountFields(this, it) }

        // Optional trailing sections: writing a later section forces every earlier one to be written too.
        val needsUnreadSettings =
            accounts.any {
                !it.showUnreadInOtherInboxes ||
                    it.unreadCountTargetAccountKeys != null ||
                    it.calendarSyncIntervalMinutes != null
            }
        val needsMailAliases = needsUnreadSettings ||
            accounts.any { it.mailAliases.isNotEmpty() }
        val needsMailTls = needsMailAliases ||
            accounts.any { hasExplicitMailTls(it) }
        val needsMailSignature = needsMailTls || accounts.any { it.signatureHtml.isNotEmpty() }
        val needsUnreadInboxVisibility =
            needsMailSignature || accounts.any { it.showUnreadInboxIndicator != null }
        val needsMailboxAppearance =
            needsUnreadInboxVisibility ||
                accounts.any { it.mailboxOverrides.isNotEmpty() }
        val needsSignatureUsage =
            needsMailboxAppearance ||
                accounts.any { it.signatureUsage != MailSignatureUsage() }
        // Sections are written oldest-implied first: signature usage, then mailbox appearance, and
        // so on down to unread settings. Reordering these blocks changes the format.
        if (needsSignatureUsage) {
            accounts.forEach { signatureUsage(this, it.signatureUsage) }
        }
        if (needsMailboxAppearance) {
            accounts.forEach { account -> value(encodeMailboxOverrides(account.mailboxOverrides)) }
        }
        if (needsUnreadInboxVisibility) {
            // A null indicator is written as an empty value, which keeps one slot per account.
            accounts.forEach { value(it.showUnreadInboxIndicator?.toString().orEmpty()) }
        }
        if (needsMailSignature) accounts.forEach { value(it.signatureHtml) }
        if (needsMailTls) accounts.forEach { value(encodeMailTls(it)) }
        if (needsMailAliases) accounts.forEach { value(encodeMailAliases(it.mailAliases)) }
        // Alias signatures are written when unread settings follow or when any alias has a
        // signature. This keeps their slot in place for the sections that come after.
        if (needsUnreadSettings ||
            accounts.any { account -> account.mailAliases.any { it.signatureHtml.isNotEmpty() } }
        ) {
            accounts.forEach { value(encodeAliasSignatureHtml(it)) }
        }
        if (needsUnreadSettings) accounts.forEach { bool(it.showUnreadInOtherInboxes) }
        // The unread-count target section is needed when targets are set or when a sync interval
        // follows, so the interval always lands in a known position.
        if (accounts.any { it.unreadCountTargetAccountKeys != null || it.calendarSyncIntervalMinutes != null }) {
            accounts.forEach { value(encodeUnreadCountTargets(it)) }
        }
        if (accounts.any { it.calendarSyncIntervalMinutes != null }) {
            accounts.forEach {
                // -1 marks an absent interval. Set values are normalized before writing.
                int(it.calendarSyncIntervalMinutes?.let(::normalizeSyncIntervalMinutes) ?: -1)
            }
        }
        finish()
    }

}
