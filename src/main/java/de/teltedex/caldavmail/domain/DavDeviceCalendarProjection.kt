/*
 * Turns a CalDAV resource into native device calendar events and compares such projections.
 * prepareDavDeviceCalendarProjection checks the resource against its stored original and projects
 * every component. It then enforces coverage, unique entity keys, forbidden columns and size
 * limits before returning a DavDeviceCalendarProjection. davCalendarOccurrenceEntityKey builds the
 * key for each event, and davCalendarSameNativeProjection matches two projections by those keys.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class DavDeviceCalendarProjection(
    val resourceId: String,
    val remoteVersion: String,
    val original: CalendarOriginalReference,
    val participantAddresses: Set<String>,
    val events: List<DavDeviceProjectedCalendarEvent>,
    val schemaVersion: Int = 2
)

/**
 * With originalStart 1000 and allDay false, the kind field is "INSTANT" and the last field is
 * "1000". A null start gives "MASTER" and an empty last field, and allDay is then ignored.
 */
fun davCalendarOccurrenceEntityKey(uid: String, allDay: Boolean, originalStart: Long?): String =
    CollectionFields.encode(
        "dav-calendar-entity-v1",
        uid,
        when {
            originalStart == null -> "MASTER"
            allDay -> "DATE"
            else -> "INSTANT"
        },
        originalStart?.toString() ?: "")

fun davCalendarSameNativeProjection(
    wanted: List<DavDeviceProjectedCalendarEvent>,
    received: List<DavDeviceProjectedCalendarEvent>,
): Boolean {
    val expected = wanted.associateBy { it.entityKey }
    val actual = received.associateBy { it.entityKey }
    // A duplicate key shrinks its map below the list size, so lists with duplicates are never
    // equal.
    if (expected.size != wanted.size || actual.size != received.size || actual.keys != expected.keys) return false
    return expected.all { (key, want) ->
        val got = actual.getValue(key)
        (want.values.keys + got.values.keys).all {
            davCalendarNativeValueEquivalent(it, want.values[it], got.values[it])
        } &&
            encodeDavCalendarChildren(want.attendees) == encodeDavCalendarChildren(got.attendees) &&
            encodeDavCalendarChildren(want.reminders) == encodeDavCalendarChildren(got.reminders)
    }
}

suspend fun prepareDavDeviceCalendarProjection(
    resource: CalDavResource,
    originals: CalendarOriginalDocuments,
    reference: CalendarOriginalReference,
    ownAddresses: Set<String>,
    schemaVersion: Int = 2,
): DavDeviceCalendarProjection = withContext(Dispatchers.Default) {
    reference.validate()
    require(reference.interpretationTimeZone.isNotBlank()) { "Der Zeitzonenkontext des Kalenderoriginals fehlt." }
    validateDavDeviceCalendarResource(resource)
    val document = originals.load(reference)
    require(document.text == resource.icalendar) {
        "Die DAV-Ressource stimmt nicht mit dem gesicherten Original überein."
    }
    // Addresses are trimmed, and any that are blank after trimming are dropped.
    val participantScope = ownAddresses.mapTo(mutableSetOf()) { it.trim() }.filter { it.isNotEmpty() }.toSet()
    require(schemaVersion in 1..2)
    val nativeEvents = projectDavDeviceCalendarDocument(document, participantScope, schemaVersion)
    // Every document component must yield at least one event, and no event may point to a
    // component outside the document.
    require(
        nativeEvents.isNotEmpty() &&
            nativeEvents.mapTo(mutableSetOf()) { it.originalComponent } == document.components.toSet(),
    )
    require(nativeEvents.map { it.entityKey }.toSet().size == nativeEvents.size)
    // Columns that projected event values must not set.
    val forbidden = setOf(
        "_id",
        "calendar_id",
        "_sync_id",
        "dirty",
        "deleted",
    ) + (1..10).map { "sync_data$it" }
    require(nativeEvents.none { event -> event.values.keys.any { it in forbidden } })
    // One base row plus one per event, attendee and reminder. Two events with three attendees and
    // one reminder in all give 1 + 2 + 4 = 7.
    val rows = 1L + nativeEvents.sumOf { 1L + it.attendees.size + it.reminders.size }
    // Counts the characters of every key and value, with null values counted as 0, across event
    // values, attendees and reminders.
    val bytes = nativeEvents.sumOf { event ->
        event.values.entries.sumOf { (key, value) -> (key.length + (value?.length ?: 0)).toLong() } +
            (event.attendees + event.reminders).sumOf { child -> child.entries.sumOf { (key, value) -> (key.length + (value?.length ?: 0)).toLong() } }
    }
    // Exceeding either limit throws instead of returning a partial projection.
    if (rows > 100_000L ||
        bytes > 32_000_000L
    ) {
        throw DavDeviceCalendarProjectionUnsupported("inventory_limit")
    }
    DavDeviceCalendarProjection(
        resource.href,
        resource.etag,
        reference,
        participantScope,
        nativeEvents,
        schemaVersion,
    )
}
