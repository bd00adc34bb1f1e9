package de.teltedex.caldavmail.domain

/**
 * Encodes the payload with its groups sorted by document id and each group's
 * members sorted by record id, so equal payloads encode identically.
 */
fun CalendarOriginalSourcePayload.canonicalConflictPayload(): String =
    copy(
        groups = groups
            .sortedBy { it.reference.document.id }
            .map { group ->
                group.copy(members = group.members.sortedBy(CalendarOriginalSourceMember::recordId))
            }
    ).encode()

/**
 * Copy of the record with deleted, remote revision, local version and etag reset to fixed values.
 */
fun StoredCalendarEvent.canonicalRemoteRecord(): StoredCalendarEvent =
    copy(
        deleted = false,
        remoteRevision = 0L,
        localVersion = 1L,
        event = event.copy(etag = ""),
    )
