/*
 * Packs a calendar event's busy-time facts into a CollectionFields string and rebuilds an event
 * from such a record, and picks one record id per component uid. The encoder writes a v1 layout
 * without a family id or a v2 layout that appends the family id and is wrapped with the event's
 * team time buffers; the decoder undoes both in reverse order. Fields are positional, so both
 * functions must keep the same order.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

fun encodeTeamOriginalBusy(event: CalendarEvent, familyId: String? = null): String {
    val recurrence = event.recurrenceProperties.lines().filter(String::isNotBlank).map { raw ->
        // First colon outside quotes and escapes separates the property name and parameters from the value
        var quoted = false; var escaped = false; val colon = raw.indexOfFirst { ch ->
            if (escaped) { escaped = false; false } else when (ch) {
                '\\' -> { escaped = true; false }; '"' -> { quoted = !quoted; false }; ':' -> !quoted
                else -> false
            }
        }
        // Requiring a colon after index 0 rejects lines with no colon or an empty property name;
        // the quote and escape flags are reset so parameters such as TZID="a;b" are split only at
        // unquoted semicolons.
        require(colon > 0); val parts = mutableListOf<String>(); var start = 0; quoted = false; escaped = false
        raw.substring(0, colon).forEachIndexed { index, ch -> when { escaped -> escaped = false; ch == '\\' -> escaped = true; ch == '"' -> quoted = !quoted; ch == ';' && !quoted -> { parts += raw.substring(start, index); start = index + 1 } } }
        parts += raw.substring(start, colon); require(parts[0].uppercase(Locale.ROOT) in setOf("RDATE", "EXDATE"))
        // Parameter names are uppercased and a repeated name keeps its last value; only VALUE and
        // TZID survive to the encoded entry.
        val params = parts.drop(1).associate { entry -> require(entry.indexOf('=') > 0); entry.take(entry.indexOf('=')).uppercase(Locale.ROOT) to entry.drop(entry.indexOf('=') + 1) }
        // For example, "EXDATE;TZID=Europe/Berlin:20240101T090000" encodes as EXDATE, an empty
        // VALUE, Europe/Berlin, and 20240101T090000.
        CollectionFields.encode(parts[0].uppercase(Locale.ROOT), params["VALUE"].orEmpty(), params["TZID"].orEmpty(), raw.substring(colon + 1))
    }
    // The field order here (tag, start, end, allDay, zone, rule, recurrence id, properties,
    // cancelled flag, showAs, optional family id) fixes the indices the decoder reads.
    val encoded = CollectionFields.encode(*(listOf(if (familyId == null) "team-calendar-original-busy-v1" else "team-calendar-original-busy-v2", event.startEpochMillis.toString(), event.endEpochMillis.toString(), event.allDay.toString(), event.timeZoneId, event.recurrenceRule.orEmpty(), event.recurrenceId.orEmpty(), CollectionFields.encode(*recurrence.toTypedArray()), (event.cancellation != null).toString(), event.showAs.name) + listOfNotNull(familyId)).toTypedArray())
    return if (familyId == null) encoded else encodeTimeBuffers(encoded, event.teamTimeBuffers)
}

fun decodeTeamOriginalBusy(record: TeamCalendarPayload, sourceId: String, name: String, label: String): CalendarEvent {
    // The buffers are unwrapped before decoding, the reverse of the encoder's last step; the
    // family flag marks the v2 layout.
    val (timed, buffers) = unwrapTimeBuffers(record.plaintext); val fields = CollectionFields.decode(timed); val family = fields.firstOrNull() == "team-calendar-original-busy-v2"
    require((family && fields.size == 11) || (!family && fields.size == 10 && fields[0] == "team-calendar-original-busy-v1"))
    // A v2 family id must be a lowercase version-4 UUID; v1 records take the record id instead.
    val familyId = if (family) fields[10].also { require(it.matches(Regex("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}"))) } else record.id
    if (!family) require(fields[6].isBlank()) { "Diese Frei-/Belegtserie benötigt eine aktualisierte Serienzuordnung." }
    val start = fields[1].toLong(); val end = fields[2].toLong(); require(end >= start)
    val properties = CollectionFields.decode(fields[7]).joinToString("\r\n") { entry ->
        val part = CollectionFields.decode(entry); require(part.size == 4 && part[0] in setOf("RDATE", "EXDATE")); require(part[1] in setOf("", "DATE", "DATE-TIME", "PERIOD") && part[2].length <= 200 && part[2].none { it in "\r\n;" }); require(part[3].isNotBlank() && part[3].all { it in "0123456789TZ,+-PWHMSD/." })
        part[0] + (if (part[1].isEmpty()) "" else ";VALUE=${part[1]}") + (if (part[2].isEmpty()) "" else ";TZID=${part[2]}") + ":${part[3]}"
    }
    // Only busy data comes back: the title is the label, text fields are blank, and cancellation
    // keeps just its flag; a recurrence id X gives the uid familyId#X.
    return CalendarEvent(uid = familyId + fields[6].let { if (it.isBlank()) "" else "#$it" }, calendarId = sourceId, title = label, description = "", location = "", startEpochMillis = start, endEpochMillis = end, timeZoneId = fields[4], organizer = "", attendees = emptyList(), sequence = 0, recurrenceRule = fields[5].ifBlank { null }, recurrenceId = fields[6].ifBlank { null }, origin = CalendarEventOrigin.MORGA_LOCAL, sourceName = name, resourceId = record.id, etag = record.revision.toString(), allDay = fields[3].toBooleanStrict(), cancellation = if (fields[8].toBooleanStrict()) CalendarCancellation(0, "") else null, recurrenceProperties = properties, showAs = CalendarShowAs.valueOf(fields[9]), teamTimeBuffers = buffers, teamSeriesRecordId = familyId)
}

/**
 * A uid maps to its only member with a blank recurrence id; with none or several, the
 * lexicographically smallest record id is used.
 */
fun teamOriginalFamilies(groups: List<TeamCalendarOriginalGroup>): Map<String, String> = groups.flatMap { it.members }
    .groupBy { it.component.uid }
    .mapValues { (_, members) -> members.singleOrNull { it.component.recurrenceId.isBlank() }?.recordId ?: members.minOf { it.recordId } }
