package de.teltedex.caldavmail.domain

class StorageCodec {
    /**
     * Always three flags in the order newMail, reply, forward, matching Decoder.signatureUsage.
     */
    private fun Encoder.signatureUsage(usage: MailSignatureUsage) {
        bool(usage.newMail)
        bool(usage.reply)
        bool(usage.forward)
    }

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
        // Fields are read in fixed order with no names, so this order must match the writer
        // exactly or every later field shifts.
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
        // Text without preferences ends after the calendar password; all later fields keep the
        // AccountDraft defaults.
        if (!includeAccountPreferences) {
            return AccountDraft(
                emailAddress = emailAddress, username = username, password = password, imapHost = imapHost,
                imapPort = imapPort, smtpHost = smtpHost, smtpPort = smtpPort, calendarUrl = calendarUrl,
                calendarUsername = calendarUsername, calendarPassword = calendarPassword,
            )
        }
        return AccountDraft(
            emailAddress = emailAddress, username = username, password = password, imapHost = imapHost,
            imapPort = imapPort, smtpHost = smtpHost, smtpPort = smtpPort, calendarUrl = calendarUrl,
            calendarUsername = calendarUsername, calendarPassword = calendarPassword,
            calendarReadEnabled = bool(),
            syncIntervalMinutes = normalizeSyncIntervalMinutes(int()),
            availableCalendars = run {
                // count() has already rejected anything outside 0..100000; at most 100 calendar
                // entries are read here.
                val count = count().coerceAtMost(100)
                List(count) {
                    CalendarCollection(
                        path = value(),
                        name = value(),
                        writable = if (includeCalendarWritable) bool() else true,
                    )
                }
            },
            invitationCalendarMode = runCatching { enumValueOf<InvitationCalendarMode>(value()) }
                .getOrDefault(InvitationCalendarMode.ALWAYS_USE_SELECTED),
            mailDraftsPath = value(),
            newEventCalendarUrl = if (includeNewEventCalendar) value() else "",
            newEventCalendarName = if (includeNewEventCalendar) value() else "",
            accountDisplayName = if (includeAccountIdentity) value() else "",
            accountEmailAddress = if (includeAccountIdentity) value() else "",
            accountCategory = if (includeAccountIdentity) {
                runCatching { enumValueOf<AccountCategory>(value()) }
                    .getOrDefault(AccountCategory.MAIL_AND_CALENDAR)
            } else {
                AccountCategory.MAIL_AND_CALENDAR
            },
            mailProvider = if (includeAccountIdentity) {
                runCatching { enumValueOf<AccountProvider>(value()) }.getOrDefault(AccountProvider.OTHER)
            } else {
                AccountProvider.OTHER
            },
            mailAuthentication = if (includeAccountIdentity) {
                runCatching { enumValueOf<AccountAuthentication>(value()) }.getOrDefault(AccountAuthentication.PASSWORD)
            } else {
                AccountAuthentication.PASSWORD
            },
            mailSignature = if (includeSignature) value() else "",
        )
    }

    // Writes values as "<length>:<text>".
    private class Encoder {
        private val output = StringBuilder()
        fun value(value: String) {
            output.append(value.length).append(':').append(value)
        }

        /**
         * Numbers travel as text, so -5 is written as "2:-5".
         */
        fun int(value: Int) = value(value.toString())
        fun long(value: Long) = value(value.toString())
        /**
         * Only "1" and "0" are written, and the decoder rejects anything else.
         */
        fun bool(value: Boolean) = value(if (value) "1" else "0")
        fun finish(): String = output.toString()
    }

    // Reads values written by Encoder, failing on any malformed input.
    private class Decoder(private val data: String) {
        private var offset = 0
        val hasRemaining: Boolean get() = offset < data.length
        /**
         * The length prefix counts UTF-16 chars, so the text itself may contain ':'; for example
         * "5:a:b:c" reads as "a:b:c" and moves offset to 7.
         */
        fun value(): String {
            val separator = data.indexOf(':', offset)
            if (separator < 0) malformed()
            val length = data.substring(offset, separator).toIntOrNull()
                ?: malformed()
            // Rejects negative lengths and lengths that run past the end, so substring never
            // throws out of range.
            if (length < 0 || separator + 1 + length > data.length) malformed()
            return data.substring(separator + 1, separator + 1 + length).also {
                offset = separator + 1 + length
            }
        }

        fun int(): Int = value().toIntOrNull() ?: malformed()
        fun long(): Long = value().toLongOrNull() ?: malformed()
        fun bool(): Boolean = when (val raw = value()) {
            "1" -> true
            "0" -> false
            else -> malformed("Ungültiger Wahrheitswert: $raw")
        }

        /**
         * Bounds list sizes so a corrupted count cannot request a huge allocation.
         */
        fun count(): Int = int().takeIf { it in 0..100_000 } ?: malformed()

        private fun malformed(message: String = "Der lokale Speicher ist beschädigt."): Nothing =
            throw IllegalStateException(message)
    }
}
