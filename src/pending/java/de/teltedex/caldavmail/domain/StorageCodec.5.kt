package de.teltedex.caldavmail.domain

object StorageCodec {
    private class Encoder {private val target = StringBuilder()

        fun value(value: String) {
            // Length-prefixed framing, so values may contain ':' or digits; "abc" becomes "3:abc"
            // and an empty value becomes "0:".
            target.append(value.length).append(':').append(value)
        }

        fun int(value: Int) = value(value.toString())
        fun long(value: Long) = value(value.toString())
        /**
         * Booleans are stored as "1" or "0" rather than "true" or "false".
         */
        fun bool(value: Boolean) = value(if (value) "1" else "0")

        fun finish(): String = target.toString()
    }
    
    fun encodeAccount(account: AccountDraft): String {
        val encoder = Encoder()
        // The version tag selects the decode branch, so changing the field layout needs a new tag
        // and a matching branch.
        encoder.value("account-v7")
        encodeAccountFields(encoder, account)
        // An optional field is also written whenever a field after it is written, so positions stay fixed.
        val writeOtherInboxSetting = account.showUnreadInOtherInboxes == false ||
            account.unreadCountTargetAccountKeys != null ||
            account.calendarSyncIntervalMinutes != null
        // Each flag also covers every field written after it, so a later field never lands in an
        // earlier field's slot.
        val writeAliases = writeOtherInboxSetting ||
            account.mailAliases.isNotEmpty()
        val writeMailTls = writeAliases ||
            hasExplicitMailTls(account)
        val writeSignatureHtml = writeMailTls ||
            account.signatureHtml.isNotEmpty()
        val writeUnreadInboxIndicator = writeSignatureHtml ||
            account.showUnreadInboxIndicator != null
        val writeMailboxOverrides = account.mailboxOverrides.isNotEmpty() ||
            writeUnreadInboxIndicator
        val writeSignatureUsage = writeMailboxOverrides ||
            account.signatureUsage != MailSignatureUsage()
        // Write order must match the decode chain for account-v7 exactly: signature usage first,
        // unread-count targets, then sync interval last.
        if (writeSignatureUsage) encoder.signatureUsage(account.signatureUsage)
        if (writeMailboxOverrides) encoder.value(encodeMailboxOverrides(account.mailboxOverrides))
        if (writeUnreadInboxIndicator) encoder.value(account.showUnreadInboxIndicator?.toString().orEmpty())
        if (writeSignatureHtml) encoder.value(account.signatureHtml)
        if (writeMailTls) encoder.value(encodeMailTls(account))
        if (writeAliases) encoder.value(encodeMailAliases(account.mailAliases))
        // The alias signature slot is written when aliases carry signature HTML or any later field
        // is present, so the next field keeps its position.
        if (account.mailAliases.any { it.signatureHtml.isNotEmpty() } || account.showUnreadInOtherInboxes == false ||
            account.unreadCountTargetAccountKeys != null || account.calendarSyncIntervalMinutes != null) {
            encoder.value(encodeAliasSignatureHtml(account))
        }
        if (account.showUnreadInOtherInboxes == false || account.unreadCountTargetAccountKeys != null ||
            account.calendarSyncIntervalMinutes != null) encoder.bool(account.showUnreadInOtherInboxes)
        if (account.unreadCountTargetAccountKeys != null || account.calendarSyncIntervalMinutes != null) {
            encoder.value(encodeUnreadCountTargets(account))
        }
        // A null interval writes nothing; decoding treats a missing or negative stored value as
        // null.
        if (account.calendarSyncIntervalMinutes != null) encoder.int(normalizeSyncIntervalMinutes(account.calendarSyncIntervalMinutes))
        return encoder.finish()
    }
    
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
                    account.copy(signatureUsage = decoder.signatureUsage())
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    account.copy(mailboxOverrides = decodeMailboxOverrides(decoder.value()))
                } else account
            }.let { account ->
                if (decoder.hasRemaining) {
                    // Any text other than "true" or "false", including the empty string written
                    // for null, decodes to null.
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
                    val minutes = decoder.int()
                    // Negative stored minutes become null; other values are passed through
                    // normalizeSyncIntervalMinutes, as on encode.
                    account.copy(calendarSyncIntervalMinutes = minutes.takeIf { it >= 0 }
                        ?.let(::normalizeSyncIntervalMinutes))
                } else {
                    account
                }
            }
            else -> error("Nicht unterstützte Konto-Version: $version")
        }
    }
    
    fun encodeMailbox(snapshot: MailboxSnapshot): String {
        val encoder = Encoder()
        // Each list is preceded by its element count so the decoder knows how many records follow.
        encoder.value("mailbox-v5"); encoder.int(snapshot.mailboxes.size)
        snapshot.mailboxes.forEach {
            encoder.value(it.id); encoder.value(it.displayName)
            encoder.int(it.unreadCount); encoder.value(it.role.name); encoder.value(it.hierarchyDelimiter)
            encoder.bool(it.selectable)
        }
        encoder.int(snapshot.messages.size)
        snapshot.messages.forEach {
            encoder.value(it.id); encoder.value(it.mailboxId); encoder.value(it.senderName)
            encoder.value(it.senderAddress); encoder.value(it.subject); encoder.value(it.preview)
            encoder.long(it.receivedAtEpochMillis); encoder.bool(it.isRead); encoder.bool(it.isStarred)
            encoder.bool(it.hasAttachments)
            // A null attachment size is stored as -1.
            encoder.value(it.recipientAddresses); encoder.long(it.attachmentBytes ?: -1L)
            encoder.long(it.displayAtEpochMillis)
        }
        // uidNext is written only after a positive uidValidity, so a lone trailing long is always
        // uidValidity.
        if (snapshot.uidValidity > 0L) {
            encoder.long(snapshot.uidValidity)
            if (snapshot.uidNext > 0L) encoder.long(snapshot.uidNext)
        }
        return encoder.finish()
    }
    
}
