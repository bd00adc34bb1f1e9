/*
 * Checks a CalDAV resource's address and version tag before it is used, and turns a calendar
 * document into device calendar events. Conversion goes through AndroidCalendarProjection, and
 * each event's attendees and reminders become maps of strings. An Unsupported failure from the
 * projection is rethrown as DavDeviceCalendarProjectionUnsupported with the same code.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.AndroidCalendarProjection
import de.teltedex.caldavmail.protocol.CalDavEntityTag
import java.net.URI

/**
 * Returns nothing: an invalid resource makes require throw IllegalArgumentException.
 */
fun validateDavDeviceCalendarResource(resource: CalDavResource) {
    val href = URI(resource.href)
    require(
        href.scheme in setOf("http", "https") &&
            !href.host.isNullOrEmpty() &&
            href.rawUserInfo == null &&
            href.rawFragment == null,
    )
    // The etag must yield an identity, so a resource with no usable version is refused.
    require(CalDavEntityTag.identity(resource.etag) != null) {
        "Für die DAV-Ressource fehlt eine sichere Version."
    }
}

/** Projiziert ein CalDAV-Dokument auf Android-Kalenderzeilen samt Teilnehmern und Erinnerungen. */
fun projectDavDeviceCalendarDocument(
    document: CalendarOriginalDocument,
    ownAddresses: Set<String>,
    schemaVersion: Int = 2,
): List<DavDeviceProjectedCalendarEvent> {
    // Only versions 1 and 2 are accepted, and below this only 2 turns on the flag passed to the
    // projection.
    require(schemaVersion in 1..2)
    return try {
        AndroidCalendarProjection
            .project(
                document.text,
                document.reference.interpretationTimeZone,
                ownAddresses,
                schemaVersion >= 2,
            ).events()
            .map { event ->
                val key = event.original()
                DavDeviceProjectedCalendarEvent(
                    originalComponent =
                        CalendarOriginalComponent(
                            key.uid(),
                            key.recurrenceId(),
                            key.valueType(),
                            key.timeZone(),
                        ),
                    originalStart = event.originalStart(),
                    values = event.values().toMap(),
                    attendees =
                        event.attendees().map { row ->
                            mapOf(
                                "attendeeEmail" to row.email(),
                                "attendeeName" to row.name(),
                                "attendeeRelationship" to "${row.relationship()}",
                                "attendeeType" to "${row.type()}",
                                "attendeeStatus" to "${row.status()}",
                            )
                        },
                    reminders =
                        event.reminders().map { row ->
                            mapOf(
                                "minutes" to "${row.minutes()}",
                                "method" to "${row.method()}",
                            )
                        },
                )
            }
    } catch (unsupported: AndroidCalendarProjection.Unsupported) {
        // Only Unsupported is translated here; any other exception passes through unchanged.
        throw DavDeviceCalendarProjectionUnsupported(unsupported.code())
    }
}
