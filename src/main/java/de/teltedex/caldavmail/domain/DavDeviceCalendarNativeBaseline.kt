/*
 * Captures an immutable snapshot of one device calendar event with its attendee, reminder and
 * extended-property rows, and serializes it to a versioned string. The capture method filters an
 * inventory down to the rows whose event_id matches the event, and then `of` validates and
 * normalizes them. The decode method reverses encode and runs the same validation again. Each
 * group is sorted by id and rebuilt, so the same rows in any input order encode identically.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarNativeBaseline private constructor(
    val event: DavDeviceCalendarRow,
    val attendees: List<DavDeviceCalendarRow>,
    val reminders: List<DavDeviceCalendarRow>,
    val properties: List<DavDeviceCalendarRow>
) {
    val providerVersion: String
        get() = davCalendarNativeEventRevision(event, attendees, reminders, properties)

    fun encode(): String {
        val groups = listOf(attendees, reminders, properties).map { rows ->
            rows.map { it.encode() }.toTypedArray().let(CollectionFields::encode)
        }
        // The encoding has five fields: the version tag, the event row, and then one nested
        // encoded list per group in the order attendees, reminders, properties. The decode method
        // depends on exactly this order.
        return (listOf("dav-calendar-native-baseline-v1", event.encode()) + groups)
            .toTypedArray()
            .let(CollectionFields::encode)
            .also { require(it.length <= 32_000_000) }
    }

    companion object {
        fun capture(
            inventory: DavDeviceCalendarInventory,
            event: DavDeviceCalendarRow
        ): DavDeviceCalendarNativeBaseline {
            val attendees = inventory.attendees.filter { it["event_id"] == event.id.toString() }
            val reminders = inventory.reminders.filter { it["event_id"] == event.id.toString() }
            val properties = inventory.extendedProperties
                .filter { it["event_id"] == event.id.toString() }
            return of(event, attendees, reminders, properties)
        }

        fun of(
            event: DavDeviceCalendarRow,
            attendees: List<DavDeviceCalendarRow>,
            reminders: List<DavDeviceCalendarRow>,
            properties: List<DavDeviceCalendarRow>
        ): DavDeviceCalendarNativeBaseline {
            // Only a clean event can be captured: it must not be dirty or deleted, and lastSynced
            // must equal "0". Anything else fails with IllegalArgumentException.
            require(
                event["dirty"] == "0" &&
                    event["deleted"] == "0" &&
                    event["lastSynced"] == "0"
            )
            val grouped = listOf(attendees, reminders, properties)
            // Counts the event itself plus every child row. For example, 3 attendees, 2 reminders
            // and 0 properties give 6. The limit is 100,000.
            val total = 1L + grouped.sumOf { rows -> rows.size.toLong() }
            require(total <= 100_000)
            grouped.forEach { rows ->
                require(rows.map { it.id }.toSet().size == rows.size)
                rows.forEach { require(it["event_id"] == event.id.toString()) }
            }
            // Sums the key and value lengths across the event and all child rows, counting null
            // values as zero, as a size guard before encoding.
            val bytes = listOf(listOf(event)).plus(grouped).sumOf { rows ->
                rows.sumOf { row ->
                    row.values.entries.sumOf { it.key.length.toLong() + (it.value?.length ?: 0) }
                }
            }
            require(bytes <= 32_000_000L)
            val sorted = grouped.map { rows -> rows.sortedBy { it.id }.map { DavDeviceCalendarRow.of(it.values) } }
            return DavDeviceCalendarNativeBaseline(
                DavDeviceCalendarRow.of(event.values),
                sorted[0],
                sorted[1],
                sorted[2]
            )
        }

        /**
         * Any validation failure, including the round-trip check below, surfaces as
         * DavDeviceCalendarBaselineUnavailable with reason "format". A wrong field count or
         * version tag gives "version".
         */
        fun decode(value: String): DavDeviceCalendarNativeBaseline =
            try {
                require(value.length <= 32_000_000)
                val fields = CollectionFields.decode(value)
                if (fields.size != 5 || fields[0] != "dav-calendar-native-baseline-v1") {
                    throw DavDeviceCalendarBaselineUnavailable("version")
                }
                // Only the canonical encoding is accepted.
                of(
                    decodeRow(fields[1]),
                    decodeRows(fields[2]),
                    decodeRows(fields[3]),
                    decodeRows(fields[4])
                ).also { require(it.encode() == value) }
            } catch (unavailable: DavDeviceCalendarBaselineUnavailable) {
                throw unavailable
            } catch (e: IllegalArgumentException) {
                throw DavDeviceCalendarBaselineUnavailable("format")
            } catch (e: IllegalStateException) {
                throw DavDeviceCalendarBaselineUnavailable("format")
            }

        /**
         * Rejects a row whose re-encoding differs from the input, so only canonical row text
         * decodes.
         */
        private fun decodeRow(raw: String): DavDeviceCalendarRow {
            val row = DavDeviceCalendarRow.of(decodeDavCalendarValues(raw))
            require(row.encode() == raw)
            return row
        }

        private fun decodeRows(raw: String): List<DavDeviceCalendarRow> =
            CollectionFields.decode(raw)
                .also { require(it.size < 100_000) }
                .map(::decodeRow)
    }
}
