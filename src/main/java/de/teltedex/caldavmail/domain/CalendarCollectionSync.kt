/*
 * Merges calendar event and calendar source records from a cloud collection into an immutable
 * CalendarEventStoreSnapshot, and turns the snapshot back into a CollectionSnapshot for upload.
 * The receive functions drop any revision at or below the highest one already known, record the
 * cloud format they saw, and then adopt the data, delete it or park it as a conflict. After an
 * upload, the acknowledge functions store the server revision and clear dirty only if the record
 * did not change after it was sent. Event conflicts wait in the record's conflict field until
 * resolveCalendarConflict picks a side.
 */
package de.teltedex.caldavmail.domain

const val CALENDAR_EVENT_RECORD_TYPE = "calendar.event"

const val CALENDAR_SOURCE_RECORD_TYPE = "calendar.source"

/**
 * Together with the name below and version 1 at revision 0, this marks the automatically created
 * default calendar, which always gives way to an incoming cloud definition.
 */
const val DEFAULT_MORGA_CALENDAR_RECORD_ID = "00000000-0000-4000-8000-000000000000"

const val DEFAULT_MORGA_CALENDAR_NAME = "MOrga"

// MOrga-local calendars are visible unless explicitly marked "<id>:hidden"; others only when selected.
fun morgaCalendarIsVisible(id: String, selected: Collection<String>): Boolean = if (
    id.isMorgaLocalCalendarSource()
) {
    "$id:hidden" !in selected
} else {
    id in selected
}

/**
 * Both the plain entry and the ":hidden" entry are removed first, so the list never holds both.
 * Hiding adds a marker only for MOrga-local sources. For example, hiding a non-local "x" in ["x"]
 * gives [].
 */
fun updateMorgaCalendarVisibility(
    selected: List<String>,
    id: String,
    visible: Boolean
): List<String> = (selected - id - "$id:hidden") + listOfNotNull(
    if (visible) id else "$id:hidden".takeIf { id.isMorgaLocalCalendarSource() }
)

fun acknowledgeCalendarCloudEvent(
    current: CalendarEventStoreSnapshot,
    sent: CollectionRecord,
    revision: Long,
    keepDirty: Boolean = false
): CalendarEventStoreSnapshot {
    val old = current.records.find { it.recordId == sent.id }
    // The format is stored with the larger minimum and the highest revision seen so far, counting
    // a pending conflict's revision, so the stored format never moves backwards.
    val withFormat = current.observeCloudFormat(
        sent.id,
        maxOf(sent.minimumFormatVersion, old?.minimumCloudFormat() ?: 1),
        maxOf(revision, old?.remoteRevision ?: 0, old?.conflict?.revision ?: 0)
    )
    return withFormat.copy(records = withFormat.records.map { local ->
        if (local.recordId == sent.id && revision >= local.remoteRevision) {
            local.copy(
                remoteRevision = revision,
                dirty = keepDirty || local.localVersion != sent.version || local.conflict != null
            )
        } else {
            local
        }
    })
}

fun acknowledgeCalendarCloudSource(
    current: CalendarEventStoreSnapshot,
    sent: CollectionRecord,
    revision: Long,
    keepDirty: Boolean = false
): CalendarEventStoreSnapshot {
    // The sent id may belong to a live calendar or to a tombstone, so the same rule is applied to
    // both lists below.
    fun MorgaCalendarDefinition.acknowledged() = if (id == sent.id && revision >= this.revision) {
        copy(revision = revision, dirty = keepDirty || version != sent.version)
    } else {
        this
    }
    val local = (current.calendars + current.calendarTombstones).find { it.id == sent.id }
    return current.observeCloudSourceFormat(
        sent.id,
        maxOf(
            sent.minimumFormatVersion,
            local?.let { current.minimumCloudSourceFormat(it) } ?: 1),
        maxOf(revision, local?.revision ?: 0)
    ).let {
        it.copy(
            calendars = it.calendars.map { calendar -> calendar.acknowledged() },
            calendarTombstones = it.calendarTombstones.map { calendar -> calendar.acknowledged() }
        )
    }
}

fun receiveCalendarCloudEvent(
    snapshot: CalendarEventStoreSnapshot,
    id: String,
    remote: CollectionRemote
): CalendarEventStoreSnapshot {
    // Only formats 1 and 2 are accepted. Anything else throws IllegalArgumentException before the
    // snapshot is touched.
    require(remote.formatVersion in 1..2 && remote.revision >= 0) { "Nicht unterstütztes Kalender-Cloudformat." }
    val local = snapshot.records.find { it.recordId == id }
    val format = snapshot.cloudRecordFormats[id]
    // Each missing source counts as -1, so a first remote revision of 0 is still newer than what
    // is known.
    val known = maxOf(
        local?.remoteRevision ?: -1,
        local?.conflict?.revision ?: -1,
        format?.revision ?: -1
    )
    if (remote.revision <= known) {
        // A stale or repeated revision changes no data, but a format above 1 is still recorded at
        // the known revision.
        return if (remote.formatVersion > 1) {
            snapshot.observeCloudFormat(id, remote.formatVersion, known)
        } else {
            snapshot
        }
    }
    // Rejects a newer revision that would lower the format already required for this id.
    require(
        remote.formatVersion >= maxOf(
            local?.minimumCloudFormat() ?: 1, format?.minimumVersion ?: 1
        )
    ) { "Das Kalenderformat darf nicht auf eine ältere Version zurückgesetzt werden." }
    val snapshotWithFormat = snapshot.observeCloudFormat(id, remote.formatVersion, remote.revision)
    // Deleting a record that is not stored locally only records the format.
    if (local == null && remote.deleted) return snapshotWithFormat
    val payload = if (remote.deleted) {
        null
    } else {
        CalendarEventStoreCodec.decodeRecord(
            remote.payload, remote.revision, false
        ).also {
            require(it.recordId == id) { "Termin-ID und Cloud-Datensatz passen nicht zusammen." }
        }
    }
    // A format 2 payload must carry an original, and a format 1 payload must not.
    require(payload == null || (payload.original != null) == (remote.formatVersion == 2)) {
        "Kalenderoriginal und Cloudformat stimmen nicht überein."
    }
    // Two deletions count as identical. Live records are compared by sourceId, event and original.
    val identical = local != null && local.deleted == remote.deleted && (remote.deleted ||
            (local.sourceId == payload!!.sourceId && local.event == payload.event && local.original == payload.original))
    // When the local record is dirty and differs from the remote one, the local data is kept and
    // the remote version is stored as the conflict. Otherwise the remote deletion or payload wins,
    // and localVersion goes up by one so that acknowledgements of earlier sends no longer clear
    // dirty.
    val next = when {
        local == null -> requireNotNull(payload)
        local.dirty && !identical -> local.copy(conflict = remote)
        remote.deleted -> local.copy(
            remoteRevision = remote.revision,
            dirty = false,
            deleted = true,
            localVersion = local.localVersion + 1,
            conflict = null
        )
        else -> payload!!.copy(localVersion = local.localVersion + 1)
    }
    // Filtering and then appending moves the updated record to the end of the list.
    return snapshotWithFormat.copy(records = snapshotWithFormat.records.filterNot { it.recordId == id } + next)
}

fun receiveCalendarCloudDefinition(
    snapshot: CalendarEventStoreSnapshot,
    id: String,
    remote: CollectionRemote
): CalendarEventStoreSnapshot {
    require(remote.formatVersion == 1) { "Nicht unterstütztes Kalenderquellformat." }
    val existing = snapshot.calendars.find { it.id == id }
    val tombstone = snapshot.calendarTombstones.find { it.id == id }
    val format = snapshot.cloudSourceFormats[id]
    val known = maxOf(
        existing?.revision ?: -1,
        tombstone?.revision ?: -1,
        format?.revision ?: -1
    )
    // Uses the same staleness rule as for events. Stale definitions are ignored completely.
    if (remote.revision <= known) return snapshot
    val minimumFormat =
        existing?.let { snapshot.minimumCloudSourceFormat(it) } ?: format?.minimumVersion ?: 1
    // If a tombstone exists, or the local minimum format is above 1, a newer format 1 definition
    // throws. A tombstoned calendar is never brought back here.
    require(tombstone == null && minimumFormat == 1) {
        "Das Kalenderquellenformat darf nicht auf eine ältere Version zurückgesetzt werden."
    }
    val incoming = if (remote.deleted) {
        null
    } else {
        MorgaCalendarDefinition.decode(
            id, remote.payload, remote.revision
        )
    }
    val adopted = if (existing != null && incoming != null) {
        val automaticDefault =
            existing.id == DEFAULT_MORGA_CALENDAR_RECORD_ID && existing.revision == 0L && existing.name == DEFAULT_MORGA_CALENDAR_NAME && existing.version == 1L
        // A dirty local calendar whose name differs from the remote one keeps its data and only
        // takes the remote revision, so it stays dirty and is uploaded again.
        if (existing.dirty && !automaticDefault && incoming.name != existing.name) {
            existing.copy(revision = remote.revision)
        } else {
            incoming.copy(version = existing.version + 1)
        }
    } else {
        incoming
    }
    // A remote deletion of an unknown calendar changes nothing. A deletion of a known calendar
    // removes it from calendars without adding a tombstone.
    if (adopted == null && existing == null) return snapshot
    return snapshot.copy(calendars = snapshot.calendars.filterNot { it.id == id } + listOfNotNull(adopted))
}

fun resolveCalendarConflict(
    snapshot: CalendarEventStoreSnapshot,
    local: StoredCalendarEvent,
    useRemote: Boolean
): CalendarEventStoreSnapshot {
    // The record must carry a conflict, otherwise this throws IllegalArgumentException.
    val remote = requireNotNull(local.conflict)
    val merged = if (useRemote && !remote.deleted) {
        CalendarEventStoreCodec.decodeRecord(
            remote.payload, remote.revision, false
        ).also { require(it.recordId == local.recordId) }
    } else {
        // Keeping the local side still takes the remote revision, so the next upload is based on
        // the newest server state.
        local.copy(remoteRevision = remote.revision, deleted = if (useRemote) remote.deleted else local.deleted)
    }
    // The record becomes dirty only when the local side wins, so the local data is sent again.
    val resolved = merged.copy(
        dirty = !useRemote,
        localVersion = local.localVersion + 1,
        conflict = null
    )
    return snapshot.copy(records = snapshot.records.map { if (it.recordId == local.recordId) resolved else it })
}

fun calendarCollectionSnapshot(
    snapshot: CalendarEventStoreSnapshot,
    syncedDeviceSources: Set<String>?
): CollectionSnapshot {
    // Calendars whose source has originals or authoritative scopes need format 2, and so do
    // tombstones.
    val authoritativeSources =
        snapshot.originalSources.map { it.sourceId }.toSet() + snapshot.authoritativeOriginalSourceScopes
    val conflictedSources =
        snapshot.originalSourceConflicts.flatMap { it.view().scopes }.toSet()
    // Events affected by an original-source conflict are disabled, just as calendars are for
    // conflicted scopes.
    val conflictedEvents = snapshot.originalSourceConflicts.flatMap { conflict ->
        conflict.view().affectedLocalRecordIds(snapshot.records)
    }.toSet()
    val tombstoneIds = snapshot.calendarTombstones.map(MorgaCalendarDefinition::id).toSet()
    // Records are listed as live calendars, then tombstones, then events.
    return CollectionSnapshot(
        cursor = snapshot.syncRevision,
        records = (snapshot.calendars + snapshot.calendarTombstones).map { calendar ->
            CollectionRecord(
                type = CALENDAR_SOURCE_RECORD_TYPE,
                id = calendar.id,
                payload = calendar.encode(),
                revision = calendar.revision,
                version = calendar.version,
                dirty = calendar.dirty,
                deleted = calendar.id in tombstoneIds,
                enabled = calendar.sourceId !in conflictedSources,
                minimumFormatVersion = maxOf(
                    snapshot.cloudSourceFormats[calendar.id]?.minimumVersion ?: 1,
                    if (calendar.sourceId in authoritativeSources || calendar.id in tombstoneIds) 2 else 1
                )
            )
        } + snapshot.records.map { record ->
            CollectionRecord(
                type = CALENDAR_EVENT_RECORD_TYPE,
                id = record.recordId,
                payload = CalendarEventStoreCodec.encodeRecord(record),
                revision = record.remoteRevision,
                version = record.localVersion,
                dirty = record.dirty,
                deleted = record.deleted,
                enabled = record.recordId !in conflictedEvents && when (record.event.origin) {
                    /**
                     * CalDAV events are never enabled in this collection.
                     */
                    CalendarEventOrigin.CALDAV -> false
                    /**
                     * A null set of synced device sources enables every device-local event.
                     */
                    CalendarEventOrigin.DEVICE_LOCAL -> syncedDeviceSources?.contains(record.sourceId) != false
                    CalendarEventOrigin.MORGA_LOCAL -> true
                },
                conflict = record.conflict,
                minimumFormatVersion = maxOf(
                    record.minimumCloudFormat(),
                    snapshot.cloudRecordFormats[record.recordId]?.minimumVersion ?: 1
                )
            )
        }
    )
}
