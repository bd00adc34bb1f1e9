/*
 * Keeps, per record id and per calendar id, the lowest cloud format version to write and the
 * highest revision seen. The observe functions raise one entry and return the same snapshot when
 * nothing changes, while retainCloudFormats merges an earlier snapshot's entries by maximum. Each
 * map written here passes validateCalendarCloudFormats.
 */
package de.teltedex.caldavmail.domain

import kotlin.math.max

/**
 * Format 2 is needed when the event keeps an original or its conflict payload is an original
 * record. A conflict stored with a higher format version raises the result to that version, e.g.
 * conflict version 3 gives 3.
 */
fun StoredCalendarEvent.minimumCloudFormat(): Int = max(
    if (original == null && (conflict == null || !CalendarEventStoreCodec.isOriginalRecord(conflict.payload))) 1 else 2,
    conflict?.formatVersion ?: 1
)

fun validateCalendarCloudFormats(formats: Map<String, CalendarCloudRecordFormat>) {
    // Caps each map at 100000 entries and keys at 200 characters.
    require(formats.size <= 100000)
    require(formats.keys.all { it.isNotBlank() && it.length <= 200 }) { "Ung\u00fcltige Kalender-Formatzuordnung." }
}

fun CalendarEventStoreSnapshot.observeCloudFormat(
    id: String,
    version: Int,
    revision: Long
): CalendarEventStoreSnapshot {
    require(version in 1..UShort.MAX_VALUE.toInt() && revision >= 0)
    // Version 1 is implied for records without an entry.
    if (version == 1 && id !in cloudRecordFormats) return this
    val old = cloudRecordFormats[id]
    // Stored entries start at version 2, so a later version 1 observation only moves the revision:
    // old (3, 10) plus version 1, revision 12 gives (3, 12).
    val next = CalendarCloudRecordFormat(
        minimumVersion = max(version, old?.minimumVersion ?: 2),
        revision = max(revision, old?.revision ?: 0L)
    )
    // Returns the same instance when the entry would not change, skipping validation and the copy.
    if (old == next) return this
    val formats = cloudRecordFormats + (id to next)
    validateCalendarCloudFormats(formats)
    return copy(cloudRecordFormats = formats)
}

// Merges the formats of both snapshots, keeping the highest version and revision seen.
fun CalendarEventStoreSnapshot.retainCloudFormats(
    before: CalendarEventStoreSnapshot
): CalendarEventStoreSnapshot {
    val formats = before.cloudRecordFormats.toMutableMap()
    fun observe(id: String, version: Int, revision: Long) {
        val old = formats[id]
        formats[id] = CalendarCloudRecordFormat(
            minimumVersion = max(version, old?.minimumVersion ?: 2),
            revision = max(revision, old?.revision ?: 0L)
        )
    }
    cloudRecordFormats.forEach { (id, format) -> observe(id, format.minimumVersion, format.revision) }
    (before.records.asSequence() + records.asSequence()).forEach { record ->
        record.conflict?.takeIf { it.formatVersion > 1 }?.let {
            // Only conflicts above format 1 create entries; records without an entry stay at the
            // implied version 1.
            observe(record.recordId, it.formatVersion, it.revision)
        }
        // Records that have an entry get its revision raised to the larger of the remote and
        // conflict revisions, from either snapshot.
        formats[record.recordId]?.let {
            observe(
                record.recordId,
                it.minimumVersion,
                max(record.remoteRevision, record.conflict?.revision ?: 0L)
            )
        }
    }
    validateCalendarCloudFormats(formats)
    val sources = before.cloudSourceFormats.toMutableMap()
    cloudSourceFormats.forEach { (id, format) ->
        val old = sources[id]
        sources[id] = CalendarCloudRecordFormat(
            max(format.minimumVersion, old?.minimumVersion ?: 2),
            max(format.revision, old?.revision ?: 0L)
        )
    }
    (before.calendars.asSequence() + before.calendarTombstones.asSequence() +
        calendars.asSequence() + calendarTombstones.asSequence()).forEach { calendar ->
            sources[calendar.id]?.let {
                sources[calendar.id] = it.copy(revision = max(it.revision, calendar.revision))
            }
        }
    validateCalendarCloudFormats(sources)
    return copy(cloudRecordFormats = formats, cloudSourceFormats = sources)
}

/**
 * A source needs at least format 2 when it is an authoritative original scope or owns any original
 * source; a stored entry can raise it higher.
 */
fun CalendarEventStoreSnapshot.minimumCloudSourceFormat(calendar: MorgaCalendarDefinition): Int =
    max(
        cloudSourceFormats[calendar.id]?.minimumVersion ?: 1,
        if (calendar.sourceId in authoritativeOriginalSourceScopes ||
            originalSources.any { it.sourceId == calendar.sourceId }
        ) 2 else 1
    )

fun CalendarEventStoreSnapshot.observeCloudSourceFormat(
    id: String,
    version: Int,
    revision: Long
): CalendarEventStoreSnapshot {
    require(version in 1..UShort.MAX_VALUE.toInt() && revision >= 0)
    // Same rules as observeCloudFormat, applied to source entries keyed by calendar id.
    if (version == 1 && id !in cloudSourceFormats) return this
    val old = cloudSourceFormats[id]
    val next = CalendarCloudRecordFormat(
        max(version, old?.minimumVersion ?: 2),
        max(revision, old?.revision ?: 0L)
    )
    if (old == next) return this
    val formats = cloudSourceFormats + (id to next)
    validateCalendarCloudFormats(formats)
    return copy(cloudSourceFormats = formats)
}
