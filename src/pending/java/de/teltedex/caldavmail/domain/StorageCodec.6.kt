package de.teltedex.caldavmail.domain

class StorageCodec {
    fun decodeMailbox(raw: String): MailboxSnapshot {
        val decoder = Decoder(raw)
        val version = decoder.value()
        require(
            version == "mailbox-v5" || version == "mailbox-v4"
                || version == "mailbox-v3"
                || version == "mailbox-v2" || version == "mailbox-v1",
        )
        // Version flags are cumulative: v4 and v5 add attachment sizes, and v3 and later add the
        // tree fields, so every newer version also reads all older fields in the same order.
        val hasAttachmentSizes = version == "mailbox-v5" || version == "mailbox-v4"
        val hasTree = hasAttachmentSizes || version == "mailbox-v3"
        val mailboxes = List(decoder.count()) {
            Mailbox(
                id = decoder.value(),
                name = decoder.value(),
                unreadCount = decoder.int_(),
                role = MailboxRole.valueOf(decoder.value()),
                pathDelimiter = if (hasTree) decoder.value() else "/",
                selectable = if (hasTree) decoder.bool() else true,
            )
        }
        val messages = List(decoder.count()) {
            val message = MailMessageSummary(
                    id = decoder.value(),
                    mailboxId = decoder.value(),
                    subject = decoder.value(),
                    sender = decoder.value(),
                    recipient = decoder.value(),
                    preview = decoder.value(),
                    receivedEpochMillis = decoder.long_(),
                    read = decoder.bool(),
                    flagged = decoder.bool(),
                    invitation = decoder.bool(),
                    recipients = if (version == "mailbox-v1") "" else decoder.value(),
                    attachmentCount = if (hasAttachmentSizes) {
                        // A negative stored attachment count means unknown and becomes null, not
                        // zero.
                        decoder.long_().takeIf { it >= 0L }
                    } else null,
                )
                // Only mailbox-v5 stores the UID of each message.
                if (version == "mailbox-v5") message.copy(uid = decoder.long_()) else message
        }
        // Snapshots written before UID tracking may end after the message list; those read as
        // uidValidity 0.
        val uidValidity = if (hasAttachmentSizes && decoder.hasRemaining) {
            decoder.long_().coerceAtLeast(0L)
        } else 0L
        // uidNext is read only after a positive uidValidity, so a zero validity always yields
        // uidNext 0 and any trailing field stays unread.
        val uidNext = if (uidValidity > 0L && decoder.hasRemaining) {
            decoder.long_().coerceAtLeast(0L)
        } else 0L
        return MailboxSnapshot(
            mailboxes = mailboxes,
            messages = messages,
            uidValidity = uidValidity,
            uidNext = uidNext,
        )
    }

    fun encodeMessage(content: LoadedMessageContent): String = Encoder().apply {
        val invitationShowAs = content.invitation?.showAs
        // The version tag depends on the data. Content without a showAs value is written as
        // message-v6, which has no trailing showAs field, so older readers still accept it.
        value(if (invitationShowAs == null) "message-v6" else "message-v7")
        value(content.text)
        value(content.html)
        value(content.senderAddress)
        value(content.recipientAddresses)
        bool(content.convertedFromHtml)
        bool(content.truncated)
        int_(content.attachments.size)
        content.attachments.forEach { attachment ->
            value(attachment.partId)
            value(attachment.fileName)
            value(attachment.mimeType)
            int_(attachment.size)
            bool(attachment.inline)
        }
        bool(content.invitation != null)
        content.invitation?.let { invitation ->
            value(invitation.method)
            value(invitation.uid)
            int_(invitation.sequence)
            value(invitation.summary)
            value(invitation.description)
            value(invitation.location)
            value(invitation.organizer)
            int_(invitation.attendees.size)
            invitation.attendees.forEach { value(it) }
            long_(invitation.startEpochMillis)
            long_(invitation.endEpochMillis)
            value(invitation.timeZoneId)
            value(invitation.recurrenceRule)
            value(invitation.recurrenceId)
            value(invitation.periodLabel)
            bool(invitation.actionable)
            value(invitation.recurrenceTimeZoneId)
            // This field is written only under message-v7, matching the tag chosen above. Writing
            // it under v6 would shift every later field for the decoder.
            invitationShowAs?.let { value(it.name) }
        }
        bool(content.headers != null)
        content.headers?.let { headers ->
            value(headers.from)
            value(headers.to)
            value(headers.cc)
            value(headers.date)
            value(headers.subject)
            value(headers.replyTo)
            // A presence flag precedes messageId so null stays distinct from an empty string.
            // replyReferences has no flag and is always written.
            bool(headers.messageId != null)
            headers.messageId?.let { value(it) }
            value(headers.replyReferences)
        }
        // This is written last so decodeMessage can treat its absence as 0 in older records.
        int_(content.calendarParsingVersion)
    }.finish()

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
        // Each flag implies the ones below it. For example, message-v5 enables thread headers,
        // headers, envelope and HTML, but not recurrence zone or showAs.
        val hasInvitationShowAs = version == "message-v7"
        val hasRecurrenceZone = hasInvitationShowAs || version == "message-v6"
        val hasThreadHeaders = hasRecurrenceZone || version == "message-v5"
        val hasHeaders = hasThreadHeaders || version == "message-v4"
        val hasEnvelope = hasHeaders || version == "message-v3"
        val hasHtml = hasEnvelope || version == "message-v2"
        val text = decoder.value()
        // Fields missing from older versions default to empty strings and are not read, which
        // keeps the decoder aligned with the stream.
        val html = if (hasHtml) decoder.value() else ""
        val sender = if (hasEnvelope) decoder.value() else ""
        val recipients = if (hasEnvelope) decoder.value() else ""
        val converted = decoder.bool()
        val truncated = decoder.bool()
        val attachments = List(decoder.count()) {
            AttachmentSummary(decoder.value(), decoder.value(), decoder.value(), decoder.int_(), decoder.bool())
        }
        val invitation = if (decoder.bool()) {
            CalendarInvitationDetails(
                method = decoder.value(),
                uid = decoder.value(),
                sequence = decoder.int_(),
                summary = decoder.value(),
                description = decoder.value(),
                location = decoder.value(),
                organizer = decoder.value(),
                attendees = List(decoder.count()) { decoder.value() },
                startEpochMillis = decoder.long_(),
                endEpochMillis = decoder.long_(),
                timeZoneId = decoder.value(),
                recurrenceRule = decoder.value(),
                recurrenceId = decoder.value(),
                periodLabel = decoder.value(),
                actionable = decoder.bool(),
                recurrenceTimeZoneId = if (hasRecurrenceZone) decoder.value() else "",
                showAs = if (hasInvitationShowAs) CalendarShowAs.valueOf(decoder.value()) else null,
            )
        } else null
        // Before message-v4 no header flag was written, so the flag is read only when hasHeaders
        // is true.
        val headers = if (hasHeaders && decoder.bool()) {
            MailHeaderDetails(
                from = decoder.value(),
                to = decoder.value(),
                cc = decoder.value(),
                date = decoder.value(),
                subject = decoder.value(),
                replyTo = decoder.value(),
            ).run {
                if (hasThreadHeaders) {
                    copy(
                        messageId = if (decoder.bool()) decoder.value() else null,
                        replyReferences = decoder.value(),
                    )
                } else this
            }
        } else null
        // A record with nothing left after the headers gets calendarParsingVersion 0.
        val calendarParsingVersion = if (decoder.hasRemaining) {
            decoder.int_()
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

    private fun requireVersion(actual: String, expected: String) {
        check(actual == expected) { "Der lokale Speicher hat eine nicht unterstützte Version." }
    }

    private fun Encoder.encodeAccountFields(account: AccountDraft) {
        value(account.emailAddress)
        value(account.username)
        value(account.password)
        value(account.imapHost)
        int_(account.imapPort)
        value(account.smtpHost)
        int_(account.smtpPort)
        value(account.calendarUrl)
        value(account.calendarUsername)
        value(account.calendarPassword)
        bool(account.notifyNewMail)
        // The interval is normalized before it is stored, so the stored value can differ from the
        // draft.
        int_(normalizeSyncIntervalMinutes(account.mailSyncIntervalMinutes))
        // At most 100 calendar collections are stored.
        int_(account.calendarCollections.size.coerceAtMost(100))
        account.calendarCollections.take(100).forEach { calendar ->
            value(calendar.url)
            value(calendar.displayName)
            bool(calendar.isWritable)
        }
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

    private class Encoder {
        private val target = StringBuilder()

        // Each value is written as "<length>:<value>".
        fun value(value: String) {
            // The prefix is the UTF-16 char count from String.length, not a byte count. For
            // example, "héllo" is written as "5:héllo".
            target.append(value.length).append(':').append(value)
        }

        fun int_(value: Int) = value(value.toString())

        fun long_(value: Long) = value(value.toString())

        /**
         * Booleans, ints and longs all go through value(), so true is written as "1:1" and the int
         * 42 as "2:42".
         */
        fun bool(value: Boolean) = value(if (value) "1" else "0")

        fun finish(): String = target.toString()
    }
}
