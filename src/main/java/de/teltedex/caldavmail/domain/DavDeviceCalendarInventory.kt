/*
 * Builds an immutable snapshot of one bound device calendar and its event, attendee, reminder and
 * extended-property rows. It accepts the snapshot only when the binding, provider account and
 * calendar row agree, totals stay within limits, ids are unique per group, and each child row
 * points to an event in the snapshot. The stored lists are sorted by id, so input order does not
 * change the revision.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarInventory private constructor(
    val bindingId: String,
    val calendar: DavDeviceCalendarRow,
    val events: List<DavDeviceCalendarRow>,
    val attendees: List<DavDeviceCalendarRow>,
    val reminders: List<DavDeviceCalendarRow>,
    val extendedProperties: List<DavDeviceCalendarRow>,
    val revision: String,
) {
    companion object {
        fun create(
            binding: DavDeviceBinding,
            calendar: DavDeviceCalendarRow,
            events: List<DavDeviceCalendarRow>,
            attendees: List<DavDeviceCalendarRow>,
            reminders: List<DavDeviceCalendarRow>,
            extendedProperties: List<DavDeviceCalendarRow>,
        ): DavDeviceCalendarInventory {
            binding.validate()
            require(binding.source.kind == DavDeviceKind.CALENDAR)
            val provider = requireNotNull(binding.provider)
            require(provider.accountType == binding.source.kind.nativeAccountType && provider.accountName == binding.nativeAccountName)
            // The calendar row must be the provider's calendar and must carry the binding id in
            // cal_sync1.
            require(calendar.id == provider.calendarId && calendar["cal_sync1"] == binding.id)
            require(calendar["account_type"] == provider.accountType && calendar["account_name"] == provider.accountName)
            val groups = listOf(listOf(calendar), events, attendees, reminders, extendedProperties)
            // Allows at most 100,000 rows in total, counting the calendar row itself.
            require(groups.sumOf { it.size.toLong() } <= 100_000)
            // Size is the sum of key lengths plus value lengths, with null values counting as
            // zero, capped at 32,000,000 characters.
            require(groups.sumOf { rows -> rows.sumOf { row -> row.values.entries.sumOf { it.key.length.toLong() + (it.value?.length ?: 0) } } } <= 32_000_000L)
            // Ids must be unique within each group, but the same id may appear in different
            // groups.
            require(groups.all { rows -> rows.map { it.id }.toSet().size == rows.size })
            val eventIds = events.mapTo(HashSet()) { it.id }
            // Each event must belong to this calendar and have lastSynced equal to "0".
            require(events.all { it["calendar_id"] == calendar.id.toString() && it["lastSynced"] == "0" })
            // A child row with a missing or non-numeric event_id fails, because null is never in
            // eventIds.
            require(listOf(attendees, reminders, extendedProperties).all { rows -> rows.all { it["event_id"]?.toLongOrNull() in eventIds } })
            val sorted = groups.map { rows -> rows.sortedBy { it.id } }
            // The revision is a digest over the account identity and all groups' rows in id order.
            val encoded = CollectionFields.encode(
                "dav-calendar-inventory-v1", binding.id,
                provider.accountType, provider.accountName,
                *sorted.map { rows -> CollectionFields.encode(*rows.map(DavDeviceCalendarRow::encode).toTypedArray()) }.toTypedArray(),
            )
            require(encoded.length <= 32_000_000)
            // sorted[0] is the lone calendar row, so only indices 1 to 4 are stored as lists.
            return DavDeviceCalendarInventory(binding.id, calendar, sorted[1], sorted[2], sorted[3], sorted[4], calendarOriginalDigest(encoded.encodeToByteArray()))
        }
    }
}
