/*
 * Keeps deleted calendar definitions as tombstones in an event store snapshot. Deleting a source
 * moves its definition from calendars to tombstones with a higher version, marks the source scope
 * authoritative and records cloud format 2 at the remote revision. Restoring moves it back.
 * Merging carries tombstones over from an earlier snapshot. Every path ends in
 * validateCalendarTombstones, which throws on any broken rule.
 */
package de.teltedex.caldavmail.domain

internal fun CalendarEventStoreSnapshot.validateCalendarTombstones() {
    // Allows at most 100000 tombstones, and no two may share an id.
    require(calendarTombstones.size <= 100000 && calendarTombstones.distinctBy { it.id }.size == calendarTombstones.size)
    val active = calendars.map(MorgaCalendarDefinition::id).toSet()
    val deletedSources = calendarTombstones.map(MorgaCalendarDefinition::sourceId).toSet()
    // Every deleted source must be an authoritative scope, which the deletion path sets before it
    // validates.
    require(authoritativeOriginalSourceScopes.containsAll(deletedSources))
    calendarTombstones.forEach { deleted ->
        require(deleted.id.isNotBlank() && deleted.id.length <= 200 && deleted.version > 0L && deleted.id !in active)
        // Round-trips each tombstone through its encoded form, so anything decode rejects fails
        // validation here.
        MorgaCalendarDefinition.decode(deleted.id, deleted.encode(), deleted.revision)
    }
    require(records.none { !it.deleted && it.sourceId in deletedSources } && originalSources.none { it.sourceId in deletedSources }) {
        "Eine gel\u00f6schte Kalenderquelle darf keine aktiven Daten enthalten."
    }
}

internal fun CalendarEventStoreSnapshot.withCalendarSourceDeletion(
    remote: MorgaCalendarDefinition
): CalendarEventStoreSnapshot {
    val current = calendars.firstOrNull { it.id == remote.id }
        ?: calendarTombstones.firstOrNull { it.id == remote.id }
    // The remote revision may not be older than the stored one or the recorded cloud format's. An
    // equal revision is accepted, so the same deletion can be repeated.
    require(remote.revision >= maxOf(current?.revision ?: 0L, cloudSourceFormats[remote.id]?.revision ?: 0L))
    require(records.none { !it.deleted && it.sourceId == remote.sourceId } &&
        originalSources.none { it.sourceId == remote.sourceId }
    )
    // Records that still carry an original are allowed only once the source scope has been made
    // authoritative.
    require(
        remote.sourceId in authoritativeOriginalSourceScopes ||
            records.none { it.sourceId == remote.sourceId && it.original != null }
    ) {
        "Der \u00e4ltere Originalbestand muss vor der Quellenl\u00f6schung ausdr\u00fccklich eingeordnet werden."
    }
    // Guards the version increment below against overflow.
    require(current == null || current.version < Long.MAX_VALUE)
    // Keeps the local name. The version continues from the current one, so 4 becomes 5, or it
    // starts at 1 when nothing was stored.
    val deleted = remote.copy(
        name = current?.name ?: remote.name,
        version = (current?.version ?: 0L) + 1L,
        deleted = true
    )
    // Drops any earlier tombstone for this id, so exactly one remains.
    return copy(
        calendars = calendars.filterNot { it.id == remote.id },
        calendarTombstones = calendarTombstones.filterNot { it.id == remote.id } + deleted
    ).withAuthoritativeOriginalSources(
        scopes = setOf(remote.sourceId),
        bindings = emptyList()
    ).observeCloudSourceFormat(remote.id, 2, remote.revision)
        .also(CalendarEventStoreSnapshot::validateCalendarTombstones)
}

internal fun CalendarEventStoreSnapshot.withRestoredEmptyCalendar(
    id: String
): CalendarEventStoreSnapshot {
    // single throws unless exactly one tombstone has this id.
    val deleted = calendarTombstones.single { it.id == id }
    require(deleted.version < Long.MAX_VALUE)
    return copy(
        calendars = calendars + deleted.copy(version = deleted.version + 1L, deleted = false),
        calendarTombstones = calendarTombstones.filterNot { it.id == id }
    ).withAuthoritativeOriginalSources(setOf(deleted.sourceId), emptyList())
        .also(CalendarEventStoreSnapshot::validateCalendarTombstones)
}

internal fun CalendarEventStoreSnapshot.retainCalendarTombstones(
    before: CalendarEventStoreSnapshot,
    restoring: Set<String> = emptySet()
): CalendarEventStoreSnapshot {
    if (calendarTombstones.isEmpty() && before.calendarTombstones.isEmpty()) return this
    val deleted = before.calendarTombstones
        .filterNot { it.id in restoring }
        .associateBy(MorgaCalendarDefinition::id)
        .toMutableMap()
    calendarTombstones.forEach { current ->
        val previous = deleted[current.id]
        // For an id in both snapshots, the newer tombstone may not go back in version or revision,
        // and then it replaces the old one. Ids found only in before survive unless they are
        // listed in restoring.
        require(previous == null || current.version >= previous.version && current.revision >= previous.revision)
        deleted[current.id] = current
    }
    val formats = cloudSourceFormats.toMutableMap()
    deleted.values.forEach { tombstone ->
        val previous = formats[tombstone.id]
        // Each kept tombstone raises its cloud format to at least 2 and to at least its own
        // revision. For example, a stored format (3, 7) with a tombstone revision of 9 becomes (3,
        // 9).
        formats[tombstone.id] = CalendarCloudRecordFormat(
            maxOf(2, previous?.minimumVersion ?: 2),
            maxOf(tombstone.revision, previous?.revision ?: 0L)
        )
    }
    validateCalendarCloudFormats(formats)
    return copy(
        cloudSourceFormats = formats,
        calendarTombstones = deleted.values.toList()
    ).also(CalendarEventStoreSnapshot::validateCalendarTombstones)
}
