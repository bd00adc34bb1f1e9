/*
 * Turns the pending mutation list into one string and back, using length-prefixed fields: each
 * field is its character count, a colon, then the raw text, so values may contain colons. A
 * version tag comes first, then the item count, then each item's fields in a fixed order that
 * decode must read in exactly the same sequence. Only the newest tag is written. The three older
 * tags stay readable, and fields they lack get defaults.
 */
package de.teltedex.caldavmail.domain

object CalendarMutationQueueCodec {
    private const val ORIGINAL_VERSION = "calendar-mutation-queue-v1"
    private const val PREVIOUS_VERSION = "calendar-mutation-queue-v2"
    private const val SERIES_MOVE_VERSION = "calendar-mutation-queue-v3"
    private const val VERSION = "calendar-mutation-queue-v4"

    /**
     * The field order here must match decode. The event is nested as a complete record string from
     * CalendarEventStoreCodec, with the mutation id as the record id.
     */
    fun encode(items: List<PendingCalendarMutation>): String =
        Encoder().apply {
            value(VERSION)
            int(items.size)
            items.forEach { item ->
                value(item.id)
                value(item.type.name)
                value(item.accountEmail)
                value(item.calendar.url)
                value(item.calendar.displayName)
                bool(item.calendar.isVisible)
                value(item.calendar.sourceAccount)
                value(item.calendar.sourceType)
                bool(item.calendar.isWritable)
                value(item.sourceId)
                value(CalendarEventStoreCodec.encodeRecord(StoredCalendarEvent(item.id, item.sourceId, item.event)))
                // A null answer is written as an empty string, which decode maps back to null.
                value(item.answer?.name.orEmpty())
                value(item.comment)
                bool(item.notifyOrganizer)
                value(item.recurrenceScope.name)
                long(item.proposedStartEpochMillis)
                long(item.proposedEndEpochMillis)
                long(item.createdAtEpochMillis)
                int(item.attemptCount)
                value(item.lastError)
                value(item.seriesFingerprint)
                bool(item.seriesCopyFallback)
                value(item.replyBatchId)
                int(item.replyBatchSize)
                bool(item.replyReviewRequired)
            }
        }.finish()

    /**
     * Unknown tags are rejected with IllegalArgumentException, and so are enum names that valueOf
     * cannot resolve.
     */
    fun decode(raw: String): List<PendingCalendarMutation> {
        val decoder = Decoder(raw)
        val version = decoder.value()
        require(
            version in setOf(
                VERSION,
                SERIES_MOVE_VERSION,
                PREVIOUS_VERSION,
                ORIGINAL_VERSION,
            ),
        ) { "Nicht unterstützte Kalender-Warteschlange." }
        // Caps the item count at 10,000 before List allocates anything.
        val count = decoder.count(10_000)
        return List(count) {
            // Fields are gated by version. v1 has no fingerprint, which is read as "". v1 and v2
            // have no copy-fallback flag, and `&&` skips the read entirely. Only v4 carries the
            // reply batch id, the batch size and the review flag. For example, a v2 item reads a
            // fingerprint and then stops.
            PendingCalendarMutation(
                id = decoder.value(),
                type = CalendarMutationType.valueOf(decoder.value()),
                accountEmail = decoder.value(),
                calendar = CalendarCollection(
                    url = decoder.value(),
                    displayName = decoder.value(),
                    isVisible = decoder.bool(),
                    sourceAccount = decoder.value(),
                    sourceType = decoder.value(),
                    isWritable = decoder.bool(),
                ),
                sourceId = decoder.value(),
                event = CalendarEventStoreCodec.decodeRecord(
                    decoder.value(),
                    0L,
                    false,
                ).event,
                answer = decoder.value().takeIf(String::isNotBlank)?.let(InvitationAnswer::valueOf),
                comment = decoder.value(),
                notifyOrganizer = decoder.bool(),
                recurrenceScope = CalendarRecurrenceScope.valueOf(decoder.value()),
                proposedStartEpochMillis = decoder.long(),
                proposedEndEpochMillis = decoder.long(),
                createdAtEpochMillis = decoder.long(),
                attemptCount = decoder.int(),
                lastError = decoder.value(),
                seriesFingerprint =
                    if (version == ORIGINAL_VERSION) "" else decoder.value(),
                seriesCopyFallback =
                    version in setOf(SERIES_MOVE_VERSION, VERSION) && decoder.bool(),
                replyBatchId = if (version == VERSION) decoder.value() else "",
                replyBatchSize = if (version == VERSION) decoder.count(10_000) else 0,
                replyReviewRequired = version == VERSION && decoder.bool(),
            )
        }
    }

    private class Encoder {
        private val output = StringBuilder()
        /**
         * The prefix is String.length in UTF-16 units, the same unit that Decoder's substring
         * uses, so any text round-trips. For example, "ab:c" is written as "4:ab:c".
         */
        fun value(value: String) {
            output.append(value.length).append(':').append(value)
        }
        fun int(value: Int) = value(value.toString())
        fun long(value: Long) = value(value.toString())
        fun bool(value: Boolean) = value(if (value) "1" else "0")
        fun finish() = output.toString()
    }

    /**
     * position only moves forward; each read starts where the previous field ended.
     */
    private class Decoder(private val source: String) {
        private var position = 0
        fun value(): String {
            val separator = source.indexOf(':', position)
            require(separator >= 0) { "Die Kalender-Warteschlange ist beschädigt." }
            // A non-numeric prefix throws NumberFormatException from toInt rather than the
            // corruption message.
            val length = source.substring(position, separator).toInt()
            val start = separator + 1
            // Rejects negative lengths and lengths that run past the end of the input.
            require(length >= 0 && start + length <= source.length) {
                "Die Kalender-Warteschlange ist beschädigt."
            }
            return source.substring(start, start + length).also { position = start + length }
        }
        fun int() = value().toInt()
        fun long() = value().toLong()
        /**
         * Only "1" is true, and any other text reads as false.
         */
        fun bool() = value() == "1"
        /**
         * Values outside 0..max throw IllegalArgumentException.
         */
        fun count(max: Int) = int().also { require(it in 0..max) }
    }
}
