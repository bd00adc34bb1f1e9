/*
 * Serializes a list of outgoing mails into a string of length-prefixed fields and parses it back.
 * encode checks each item's receipt rules, picks the lowest version tag able to hold every
 * optional value present, then writes a header and per-item fields whose optional sections are
 * gated by that tag. decode walks the string with one shared offset and derives cumulative version
 * flags, so a newer tag also reads every older section. It rejects trailing text and duplicate
 * draft ids. Both directions run validateReceipt, so a receipt-retaining item must meet the same
 * constraints whether written or read.
 */
package de.teltedex.caldavmail.domain

/** Length-prefixed encoding keeps draft content unambiguous.
 *
 * `mail-outbox-v7` layout:
 *
 *   version
 *   itemCount
 *   repeated:
 *     draftId
 *     accountKey
 *     state.name
 *     to
 *     cc
 *     bcc
 *     subject
 *     body
 *     remoteMailboxId
 *     remoteUid
 *     encodedMime
 *     prepared
 *     htmlPresent
 *     htmlFragment?
 *     inReplyTo
 *     references
 *     remoteUidValidity
 *     fromAlias
 *     retainCalendarReplyReceipt
 *
 * Older encodings infer the compatible optional sections from their version
 * markers.  A malformed or impossible representation is rejected.
 */
internal object MailOutboxCodec {
    fun encode(items: List<OutgoingMail>): String = buildString {
        items.forEach(::validateReceipt)
        // The first matching condition wins and applies to the whole list. For example, one item
        // with a fromAlias and another with bodyHtml give v6, and every item then writes the v3
        // through v6 sections, even with default values.
        val version = when {
            items.any { it.retainCalendarReplyReceipt } -> "mail-outbox-v7"
            items.any { it.draft.fromAlias.isNotBlank() } -> "mail-outbox-v6"
            items.any { it.draft.remoteUidValidity > 0L } -> "mail-outbox-v5"
            items.any { it.draft.inReplyTo.isNotBlank() } -> "mail-outbox-v4"
            items.any { it.draft.bodyHtml != null } -> "mail-outbox-v3"
            else -> "mail-outbox-v2"
        }
        appendField(version)
        appendField(items.size.toString())
        for (item in items) {
            appendField(item.draft.id)
            appendField(item.draft.accountKey)
            appendField(item.state.name)
            appendField(item.draft.to)
            appendField(item.draft.cc)
            appendField(item.draft.bcc)
            appendField(item.draft.subject)
            appendField(item.draft.body)
            appendField(item.draft.remoteMailboxId)
            appendField(item.draft.remoteUid)
            appendField(item.draft.encodedMime)
            appendField(if (item.prepared) "1" else "0")
            // encode picks only v2 through v7, so this gate means v3 or newer.
            if (!version.isV1() && !version.isV2()) {
                val html = item.draft.bodyHtml
                appendField(if (html == null) "0" else "1")
                // The fragment follows only a "1" flag, matching decode, which reads the extra
                // field only then.
                if (html != null) appendField(html)
            }
            if (!version.isV1() && !version.isV2() && !version.isV3()) {
                appendField(item.draft.inReplyTo)
                appendField(item.draft.references)
            }
            // There is no isV5 helper; this condition holds for v5, v6 and v7.
            if (!version.isV1() && !version.isV2() && !version.isV3() && !version.isV4()) {
                appendField(item.draft.remoteUidValidity.toString())
            }
            if (version.isV6() || version.isV7()) appendField(item.draft.fromAlias)
            if (version.isV7()) {
                appendField(if (item.retainCalendarReplyReceipt) "1" else "0")
            }
        }
    }

    fun decode(raw: String): List<OutgoingMail> {
        var offset = 0
        // Reads a decimal length up to the next ':' and then exactly that many characters. For
        // example, at offset 0 of "5:hello" it returns "hello" and moves offset to 7. A
        // non-numeric prefix, including an empty one, makes toInt throw.
        fun readField(): String {
            val separator = raw.indexOf(':', startIndex = offset)
            // indexOf returns -1 when no ':' remains, which fails this check.
            require(separator >= offset) { "Invalid mail outbox" }
            val length = raw.substring(offset, separator).toInt()
            // The length may not exceed the characters left after the colon, so substring cannot
            // run past the end.
            require(length >= 0 && length <= raw.length - separator - 1) { "Invalid mail outbox" }
            val start = separator + 1
            val end = start + length
            offset = end
            return raw.substring(start, end)
        }

        val version = readField()
        // Each flag includes all newer tags. A v5 record therefore sets v5, v4 and v3, and reads
        // the HTML, thread and uid-validity fields.
        val v7 = version == "mail-outbox-v7"
        val v6 = v7 || version == "mail-outbox-v6"
        val v5 = v6 || version == "mail-outbox-v5"
        val v4 = v5 || version == "mail-outbox-v4"
        val v3 = v4 || version == "mail-outbox-v3"
        val v1 = version == "mail-outbox-v1"
        require(v3 || v1 || version == "mail-outbox-v2")
        val count = readField().toInt()
        // The count is bounded before List allocates that many entries.
        require(count in 0..10_000)
        val result = List(count) {
            val id = readField()
            val accountKey = readField()
            // valueOf throws on a state name the enum does not declare.
            val state = OutgoingMailState.valueOf(readField())
            val base = MailDraft(
                id = id,
                accountKey = accountKey,
                to = readField(),
                cc = readField(),
                bcc = readField(),
                subject = readField(),
                body = readField()
            )
            // v1 records end after body, so the handoff fields and later sections keep
            // OutgoingMail's and MailDraft's default values.
            if (v1) {
                OutgoingMail(base, state)
            } else {
                val withHandoff = base.copy(
                    remoteMailboxId = readField(),
                    remoteUid = readField(),
                    encodedMime = readField()
                )
                val prepared = readField() == "1"
                val bodyHtml = if (v3) {
                    when (readField()) {
                        "0" -> null
                        "1" -> readField()
                        else -> throw IllegalArgumentException("Invalid mail outbox HTML field")
                    }
                } else {
                    null
                }
                val withThread = if (v4) {
                    withHandoff.copy(
                        inReplyTo = readField(),
                        references = readField()
                    )
                } else {
                    withHandoff
                }
                // toLong throws on a malformed number.
                val uidValidity = if (v5) readField().toLong() else 0L
                val alias = if (v6) readField() else ""
                val receipt = if (v7) {
                    when (readField()) {
                        "0" -> false
                        "1" -> true
                        else -> error("Invalid mail handoff receipt")
                    }
                } else {
                    false
                }
                val draft = withThread.copy(
                    bodyHtml = bodyHtml,
                    remoteUidValidity = uidValidity,
                    fromAlias = alias
                )
                // Decoded receipt items get the same checks encode applies.
                OutgoingMail(draft, state, prepared, receipt).also(::validateReceipt)
            }
        }
        // Every character must be consumed, so any trailing data rejects the whole outbox.
        require(offset == raw.length)
        // Duplicate draft ids reject the outbox.
        require(result.map { it.draft.id }.distinct().size == result.size)
        return result
    }

    private fun validateReceipt(item: OutgoingMail) {
        // Items that do not retain a receipt skip every check.
        if (!item.retainCalendarReplyReceipt) return
        val draft = item.draft
        require(
            draft.id.startsWith("calendar-reply:") &&
                draft.accountKey.isNotBlank() &&
                item.prepared &&
                draft.remoteMailboxId == "@calendar" &&
                item.state in setOf(
                    OutgoingMailState.QUEUED,
                    OutgoingMailState.SENDING,
                    OutgoingMailState.REVIEW,
                    OutgoingMailState.SENT,
                    OutgoingMailState.INVALID
                )
        )
        // A receipt item must either carry encoded MIME or be receipt-only and equal to what
        // calendarReplyReceipt() returns for it.
        require(
            draft.encodedMime.isNotBlank() ||
                (item.isCalendarReplyReceiptOnly() && item == item.calendarReplyReceipt())
        )
    }

    private fun StringBuilder.appendField(value: String) {
        // The prefix counts UTF-16 chars from String.length, matching the substring indices decode
        // uses.
        append(value.length).append(':').append(value)
    }

    private fun String.isV1() = this == "mail-outbox-v1"
    private fun String.isV2() = this == "mail-outbox-v2"
    private fun String.isV3() = this == "mail-outbox-v3"
    private fun String.isV4() = this == "mail-outbox-v4"
    private fun String.isV6() = this == "mail-outbox-v6"
    private fun String.isV7() = this == "mail-outbox-v7"
}
