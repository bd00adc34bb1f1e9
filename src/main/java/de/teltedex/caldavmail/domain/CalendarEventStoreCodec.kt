/*
 * Converts a calendar event store snapshot into one flat string of length-prefixed fields and
 * back, and does the same for single cloud records. encode derives a chain of feature flags from
 * the snapshot, writes the lowest store version tag that can hold all present data, and then
 * writes records, per-record metadata and optional trailing sections in a fixed order. decode
 * reads a version tag from v1 to v21 and turns it into matching flags, which decide which fields
 * it reads in that same order. By default it then gives fresh ids to records with duplicate ids.
 * The private event helpers hold the field sequence shared by store and record formats, and
 * Encoder/Decoder implement the "length:text" framing.
 */
package de.teltedex.caldavmail.domain

/**
 * Stateless: every public call builds its own Encoder or Decoder, so calls share no state.
 */
object CalendarEventStoreCodec {
    private const val LEGACY_VERSION = "calendar-event-store-v1"
    private const val EXTENDED_VERSION = "calendar-event-store-v2"
    private const val ALL_DAY_VERSION = "calendar-event-store-v3"
    private const val PARTICIPATION_VERSION = "calendar-event-store-v4"
    private const val PARTICIPANT_ROLES_VERSION = "calendar-event-store-v5"
    private const val ATTENDEE_VERSION = "calendar-event-store-v6"
    private const val SCHEDULING_VERSION = "calendar-event-store-v7"
    /**
     * v8 is the tag written when a snapshot carries none of the optional data; v9 adds only
     * recurrence properties on top of it.
     */
    private const val PREVIOUS_VERSION = "calendar-event-store-v8"
    private const val VERSION = "calendar-event-store-v9"
    private const val SHOW_AS_VERSION = "calendar-event-store-v10"
    private const val ORIGINAL_VERSION = "calendar-event-store-v11"
    private const val ORIGINAL_SOURCE_VERSION = "calendar-event-store-v12"
    private const val CLOUD_FORMAT_VERSION = "calendar-event-store-v13"
    private const val CLOUD_SOURCE_FORMAT_VERSION = "calendar-event-store-v14"
    private const val SOURCE_CONFLICT_VERSION = "calendar-event-store-v15"
    private const val AUTHORITATIVE_SOURCE_VERSION = "calendar-event-store-v16"
    private const val CALENDAR_TOMBSTONE_VERSION = "calendar-event-store-v17"
    private const val DELETED_SOURCE_CONFLICT_VERSION = "calendar-event-store-v18"
    private const val TYPED_CONFLICT_DELETION_VERSION = "calendar-event-store-v19"
    private const val MIXED_SOURCE_CONFLICT_VERSION = "calendar-event-store-v20"
    private const val BUFFER_VERSION = "calendar-event-store-v21"
    /**
     * Record tags use their own numbering for single cloud records; encodeRecord writes v7 to v9
     * as string literals.
     */
    private const val ORIGINAL_RECORD_VERSION = "calendar-event-record-v10"
    private const val BUFFER_RECORD_VERSION = "calendar-event-record-v11"

    /**
     * Checks only the first framed field: for a v10 record the raw text starts with
     * "25:calendar-event-record-v10", because the tag is 25 characters long. A record whose tag is
     * v11 or below v10 fails the regionMatches and yields false.
     */
    internal fun isOriginalRecord(raw: String): Boolean {
        // With no ':' at all the text cannot be a framed record, so the check fails early instead
        // of calling substring with -1.
        val separator = raw.indexOf(':')
        return separator >= 0 && raw.substring(0, separator).toIntOrNull() == ORIGINAL_RECORD_VERSION.length &&
            raw.regionMatches(separator + 1, ORIGINAL_RECORD_VERSION, 0, ORIGINAL_RECORD_VERSION.length)
    }

    fun encode(snapshot: CalendarEventStoreSnapshot): String {
        val encoder = Encoder()
        // Validation runs before any field is written, so a snapshot that fails it produces no
        // output at all.
        validateCalendarCloudFormats(snapshot.cloudRecordFormats)
        validateCalendarCloudFormats(snapshot.cloudSourceFormats)
        validateOriginalSourceConflicts(snapshot.originalSourceConflicts)
        snapshot.validateOriginalSourceScopes()
        snapshot.validateCalendarTombstones()
        // Each flag implies all older ones; the newest needed store version is written.
        val hasBufferData = snapshot.records.any {
            it.event.origin == de.teltedex.caldavmail.domain.CalendarEventOrigin.CALDAV &&
                it.event.teamTimeBuffers != null
        }
        // These three conditions are the same ones the decoder refuses in stores older than v20,
        // so any of them forces at least that version.
        val hasMixedSourceConflictData = hasBufferData || snapshot.originalSourceConflicts.any { conflict ->
            conflict.records.any { it.original == null } ||
                conflict.sources.any {
                    // Decodes the source payload only to inspect its first field; the payload
                    // itself is stored unchanged.
                    CollectionFields.decode(it.payload).firstOrNull() == "calendar-source-v1"
                } ||
                conflict.deletedSources.any { it.formatVersion != 2 }
        }
        val hasTypedConflictDeletionData = hasMixedSourceConflictData ||
            snapshot.originalSourceConflicts.any { conflict -> conflict.deletions.any { it.formatVersion != 2 } }
        val hasDeletedSourceConflictData = hasTypedConflictDeletionData ||
            snapshot.originalSourceConflicts.any { it.deletedSources.isNotEmpty() }
        val hasCalendarTombstoneData = hasDeletedSourceConflictData ||
            snapshot.calendarTombstones.isNotEmpty()
        val hasAuthoritativeOriginalSourceData = hasCalendarTombstoneData ||
            snapshot.authoritativeOriginalSourceScopes.isNotEmpty()
        val hasOriginalSourceConflictData = hasAuthoritativeOriginalSourceData ||
            snapshot.originalSourceConflicts.isNotEmpty()
        val hasCloudSourceFormatData = hasOriginalSourceConflictData ||
            snapshot.cloudSourceFormats.isNotEmpty()
        val hasCloudFormatData = hasCloudSourceFormatData ||
            snapshot.cloudRecordFormats.isNotEmpty() ||
            snapshot.records.any {
                (it.conflict?.formatVersion ?: 1) > 1
            }
        val hasOriginalSourceData = hasCloudFormatData || snapshot.originalSources.isNotEmpty()
        val hasOriginalData = hasOriginalSourceData ||
            snapshot.records.any {
                // A conflict payload that is itself a v10 record carries an original link, so the
                // store must be at least v11.
                it.original != null || it.conflict?.let { conflict -> isOriginalRecord(conflict.payload) } == true
            }
        val hasShowAs = hasOriginalData ||
            snapshot.records.any { it.event.showAs != de.teltedex.caldavmail.domain.CalendarShowAs.BUSY }
        val hasRecurrenceProperties = hasShowAs ||
            snapshot.records.any { it.event.recurrenceProperties.isNotEmpty() }
        encoder.value(
            when {
                hasBufferData -> BUFFER_VERSION
                hasMixedSourceConflictData -> MIXED_SOURCE_CONFLICT_VERSION
                hasTypedConflictDeletionData -> TYPED_CONFLICT_DELETION_VERSION
                hasDeletedSourceConflictData -> DELETED_SOURCE_CONFLICT_VERSION
                hasCalendarTombstoneData -> CALENDAR_TOMBSTONE_VERSION
                hasAuthoritativeOriginalSourceData -> AUTHORITATIVE_SOURCE_VERSION
                hasOriginalSourceConflictData -> SOURCE_CONFLICT_VERSION
                hasCloudSourceFormatData -> CLOUD_SOURCE_FORMAT_VERSION
                hasCloudFormatData -> CLOUD_FORMAT_VERSION
                hasOriginalSourceData -> ORIGINAL_SOURCE_VERSION
                hasOriginalData -> ORIGINAL_VERSION
                hasShowAs -> SHOW_AS_VERSION
                hasRecurrenceProperties -> VERSION
                else -> PREVIOUS_VERSION
            },
        )
        // Header order is fixed: version, sync revision, record count, then one block per record;
        // decode reads exactly this order.
        encoder.long(snapshot.syncRevision)
        encoder.int(snapshot.records.size)
        snapshot.records.forEach { record ->
            encoder.value(record.recordId)
            encoder.value(record.sourceId)
            encoder.long(record.remoteRevision)
            encoder.bool(record.dirty)
            encoder.bool(record.deleted)
            encoder.long(record.modifiedAtEpochMillis)
            event(encoder, record.event)
            // Each flag appends one field after the event fields; decode only reads them when its
            // version flags are set, so these conditions must match the chosen tag.
            if (hasRecurrenceProperties) encoder.value(record.event.recurrenceProperties)
            if (hasShowAs) encoder.value(record.event.showAs.name)
            if (hasBufferData) {
                timeBuffers(
                    encoder,
                    record.event.takeIf {
                        it.origin == de.teltedex.caldavmail.domain.CalendarEventOrigin.CALDAV
                    }?.teamTimeBuffers,
                )
            }
            // A missing original link is written as an empty string, which decode maps back to
            // null.
            if (hasOriginalData) encoder.value(record.original?.encode().orEmpty())
        }
        encoder.value(snapshot.cloudUserId)
        encoder.bool(snapshot.coreInitialized)
        // A second pass over the same records writes the metadata block: record id, local version
        // and conflict. decode pairs it with the first block by id, or by position when ids
        // repeat.
        encoder.int(snapshot.records.size)
        snapshot.records.forEach { record ->
            encoder.value(record.recordId)
            encoder.long(record.localVersion)
            encoder.value(
                record.conflict?.let { conflict ->
                    if (hasCloudFormatData) {
                        // The encoded conflict revision must be non-negative and the format
                        // version must fit 1..65535; decode enforces the same ranges, so a failing
                        // value is rejected here rather than producing a store it cannot read.
                        require(conflict.formatVersion in 1..65535 && conflict.revision >= 0)
                        // Conflict fields are nested through CollectionFields into one framed
                        // value; the field count (4 from v13 on, else 3) tells decode which layout
                        // to expect.
                        CollectionFields.encode(
                            conflict.revision.toString(),
                            conflict.payload,
                            conflict.deleted.toString(),
                            conflict.formatVersion.toString(),
                        )
                    } else {
                        CollectionFields.encode(
                            conflict.revision.toString(),
                            conflict.payload,
                            conflict.deleted.toString(),
                        )
                    }
                }.orEmpty(),
            )
        }
        // The catalog block is optional before v12: it is written only when there is catalog data,
        // and decode detects it by leftover input. From v12 on it must be present so that the
        // later sections start at a known place.
        if (hasOriginalSourceData || snapshot.calendarCatalogInitialized || snapshot.calendars.isNotEmpty()) {
            encoder.bool(snapshot.calendarCatalogInitialized)
            // Calendars are written twice: first their definition and revision, then a list of id,
            // version and dirty flag that decode merges back by id.
            encoder.int(snapshot.calendars.size)
            snapshot.calendars.forEach { calendar ->
                encoder.value(calendar.id)
                encoder.value(calendar.encode())
                encoder.long(calendar.revision)
            }
            encoder.int(snapshot.calendars.size)
            snapshot.calendars.forEach { calendar ->
                encoder.value(calendar.id)
                encoder.long(calendar.version)
                encoder.bool(calendar.dirty)
            }
        }
        if (hasOriginalSourceData) {
            // Two original sources with the same source id and document id would be ambiguous, so
            // the pair must be unique; decode checks the same rule.
            val sourceKeys = snapshot.originalSources.map { it.sourceId to it.document.id }
            require(sourceKeys.distinct().size == sourceKeys.size)
            encoder.int(snapshot.originalSources.size)
            snapshot.originalSources.forEach { source ->
                require(source.sourceId.isNotBlank())
                encoder.value(source.sourceId)
                encoder.value(source.document.encode())
            }
        }
        if (hasCloudFormatData) {
            encoder.int(snapshot.cloudRecordFormats.size)
            // Sorting by id makes the output deterministic no matter how the map iterates.
            snapshot.cloudRecordFormats.toSortedMap().forEach { (id, format) ->
                encoder.value(id)
                encoder.int(format.minimumVersion)
                encoder.long(format.revision)
            }
        }
        if (hasCloudSourceFormatData) {
            encoder.int(snapshot.cloudSourceFormats.size)
            snapshot.cloudSourceFormats.toSortedMap().forEach { (id, format) ->
                encoder.value(id)
                encoder.int(format.minimumVersion)
                encoder.long(format.revision)
            }
        }
        // Each conflict is written as its remote revision, then sources, records, deletions and,
        // from v18, deleted sources, each list preceded by its count.
        if (hasOriginalSourceConflictData) {
            encoder.int(snapshot.originalSourceConflicts.size)
            snapshot.originalSourceConflicts.forEach { conflict ->
                encoder.long(conflict.remoteRevision)
                encoder.int(conflict.sources.size)
                conflict.sources.forEach { source ->
                    encoder.value(source.id)
                    encoder.long(source.revision)
                    encoder.value(source.payload)
                }
                encoder.int(conflict.records.size)
                conflict.records.forEach { record ->
                    encoder.long(record.remoteRevision)
                    // Conflict records are nested in the single-record format, so their version
                    // tag is chosen per record by encodeRecord.
                    encoder.value(encodeRecord(record))
                }
                encoder.int(conflict.deletions.size)
                conflict.deletions.forEach { deletion ->
                    encoder.value(deletion.id)
                    encoder.long(deletion.revision)
                    // The deletion format version is only stored from v19; older stores imply 2,
                    // which is why any other value raises the version.
                    if (hasTypedConflictDeletionData) encoder.int(deletion.formatVersion)
                }
                if (hasDeletedSourceConflictData) {
                    encoder.int(conflict.deletedSources.size)
                    conflict.deletedSources.forEach { deletion ->
                        encoder.value(deletion.id)
                        encoder.long(deletion.revision)
                        // Deleted-source format versions exist only from v20; before that decode
                        // assumes 2.
                        if (hasMixedSourceConflictData) encoder.int(deletion.formatVersion)
                    }
                }
            }
        }
        if (hasAuthoritativeOriginalSourceData) {
            encoder.int(snapshot.authoritativeOriginalSourceScopes.size)
            // Scopes are sorted so that equal sets always produce the same text.
            snapshot.authoritativeOriginalSourceScopes.sorted().forEach(encoder::value)
        }
        if (hasCalendarTombstoneData) {
            encoder.int(snapshot.calendarTombstones.size)
            snapshot.calendarTombstones.forEach { tombstone ->
                encoder.value(tombstone.id)
                // A tombstone is stored as one entry holding definition, revision, version and
                // dirty flag, unlike live calendars, which are split over two lists.
                encoder.value(tombstone.encode())
                encoder.long(tombstone.revision)
                encoder.long(tombstone.version)
                encoder.bool(tombstone.dirty)
            }
        }
        return encoder.finish()
    }

    /**
     * Public entry point: duplicate record ids are replaced, and onRepair is called when that
     * happens.
     */
    fun decode(raw: String, onRepair: () -> Unit = {}): CalendarEventStoreSnapshot =
        decode(raw, repairIds = true, onRepair)

    /**
     * Keeps duplicate ids as stored, so nothing is rewritten and onRepair is never called.
     */
    internal fun decodeForRetention(raw: String): CalendarEventStoreSnapshot =
        decode(raw, repairIds = false, onRepair = {})

    private fun decode(
        raw: String,
        repairIds: Boolean,
        onRepair: () -> Unit,
    ): CalendarEventStoreSnapshot {
        val decoder = Decoder(raw)
        // The first framed field is always the store version tag, which decides how the rest is
        // read.
        val version = decoder.value()
        // Each newer store version implies all features of the older ones.
        val hasBuffers = version == BUFFER_VERSION
        val hasMixedSourceConflicts = hasBuffers || version == MIXED_SOURCE_CONFLICT_VERSION
        val hasTypedConflictDeletions =
            hasMixedSourceConflicts || version == TYPED_CONFLICT_DELETION_VERSION
        val hasDeletedSourceConflicts =
            hasTypedConflictDeletions || version == DELETED_SOURCE_CONFLICT_VERSION
        val hasCalendarTombstones = hasDeletedSourceConflicts || version == CALENDAR_TOMBSTONE_VERSION
        val hasAuthoritativeOriginalSources =
            hasCalendarTombstones || version == AUTHORITATIVE_SOURCE_VERSION
        val hasOriginalSourceConflicts = hasAuthoritativeOriginalSources || version == SOURCE_CONFLICT_VERSION
        val hasCloudSourceFormats = hasOriginalSourceConflicts || version == CLOUD_SOURCE_FORMAT_VERSION
        val hasCloudFormats = hasCloudSourceFormats || version == CLOUD_FORMAT_VERSION
        val hasOriginalSources = hasCloudFormats || version == ORIGINAL_SOURCE_VERSION
        val hasOriginal = hasOriginalSources || version == ORIGINAL_VERSION
        // From v11 on a boolean field must be exactly "0" or "1"; this must be set before the
        // first bool() call, since older stores are read with lenient booleans.
        decoder.strictBooleans = hasOriginal
        val hasShowAs = hasOriginal || version == SHOW_AS_VERSION
        val hasMetadata = hasShowAs || version == VERSION || version == PREVIOUS_VERSION
        // Any tag outside v1 to v21 is rejected before further fields are read.
        if (!hasMetadata && version != SCHEDULING_VERSION && version != ATTENDEE_VERSION &&
            version != PARTICIPANT_ROLES_VERSION && version != PARTICIPATION_VERSION &&
            version != ALL_DAY_VERSION && version != EXTENDED_VERSION && version != LEGACY_VERSION
        ) throw UnsupportedCalendarStorageVersion()
        val syncRevision = decoder.long()
        // Counts are bounded so that a corrupt count fails fast instead of looping or allocating a
        // huge list.
        val records = List(decoder.count(100000)) {
            StoredCalendarEvent(
                recordId = decoder.value(),
                sourceId = decoder.value(),
                remoteRevision = decoder.long(),
                dirty = decoder.bool(),
                deleted = decoder.bool(),
                modifiedAtEpochMillis = decoder.long(),
                event = event(
                    decoder = decoder,
                    hasExtendedFields = version != LEGACY_VERSION,
                    hasAllDay = hasMetadata || version == SCHEDULING_VERSION ||
                        version == ATTENDEE_VERSION || version == PARTICIPANT_ROLES_VERSION ||
                        version == PARTICIPATION_VERSION || version == ALL_DAY_VERSION,
                    hasParticipationStatus = hasMetadata || version == SCHEDULING_VERSION ||
                        version == ATTENDEE_VERSION || version == PARTICIPANT_ROLES_VERSION ||
                        version == PARTICIPATION_VERSION,
                    hasParticipantRoles = hasMetadata || version == SCHEDULING_VERSION ||
                        version == ATTENDEE_VERSION || version == PARTICIPANT_ROLES_VERSION,
                    hasAttendeeStatuses = hasMetadata || version == SCHEDULING_VERSION ||
                        version == ATTENDEE_VERSION,
                    hasScheduling = hasMetadata || version == SCHEDULING_VERSION,
                    hasRecurrenceProperties = hasShowAs || version == VERSION,
                    hasShowAs = hasShowAs,
                    hasBuffers = hasBuffers,
                ),
                original = if (hasOriginal) decoder.value().takeIf(String::isNotEmpty)?.let(CalendarOriginalLink::decode) else null,
            )
        }
        val withRecords = CalendarEventStoreSnapshot(syncRevision = syncRevision, records = records)
        val withMetadata = when {
            // Stores before v8 end after the record block, so local versions, conflicts and
            // calendars keep the snapshot's defaults.
            !hasMetadata -> withRecords
            else -> {
                val cloudUserId = decoder.value()
                val coreInitialized = decoder.bool()
                val metadata = List(decoder.count(100000)) {
                    val recordId = decoder.value()
                    // A stored local version must be at least 1; 0 or a negative value marks the
                    // store as corrupt.
                    val localVersion = decoder.long().also { require(it > 0) }
                    val conflictValue = decoder.value()
                    val conflict = conflictValue.takeIf(String::isNotEmpty)?.let { encoded ->
                        val fields = CollectionFields.decode(encoded)
                        // The conflict field count must match the store layout: 4 with format
                        // version from v13, else 3 with format version 1.
                        require(fields.size == if (hasCloudFormats) 4 else 3)
                        val formatVersion = if (hasCloudFormats) {
                            fields[3].toInt().also { require(it in 1..65535) }
                        } else 1
                        val conflictRevision = fields[0].toLong()
                        // Negative conflict revisions are only refused from v13, matching the
                        // encoder's rule; older stores are read as they are.
                        require(!hasCloudFormats || conflictRevision >= 0)
                        CollectionRemote(
                            revision = conflictRevision,
                            payload = fields[1],
                            deleted = fields[2].toBooleanStrict(),
                            formatVersion = formatVersion,
                        )
                    }
                    Triple(recordId, localVersion, conflict)
                }
                // The metadata block must list exactly as many entries as the record block.
                require(metadata.size == withRecords.records.size)
                val ids = metadata.map { it.first }
                // With unique ids each record looks up its metadata by id, so order does not
                // matter. With duplicates the blocks are paired by position and each pair must
                // carry the same id; records [x, x] with metadata [x, y] fail at the second pair.
                val updatedRecords = if (ids.toSet().size == ids.size) {
                    val byId = metadata.associateBy({ it.first }, { it.second to it.third })
                    withRecords.records.map { record ->
                        val (localVersion, conflict) = byId.getValue(record.recordId)
                        record.copy(localVersion = localVersion, conflict = conflict)
                    }
                } else {
                    withRecords.records.zip(metadata) { record, (id, localVersion, conflict) ->
                        require(record.recordId == id)
                        record.copy(localVersion = localVersion, conflict = conflict)
                    }
                }
                // Before v12 the catalog may be missing entirely; its presence is taken from
                // whether input remains.
                val hasCatalog = decoder.hasRemaining
                val calendarCatalogInitialized = hasCatalog && decoder.bool()
                // From v11, once the catalog flag has been read, the calendar list must follow;
                // the same check later requires the version list.
                require(!hasOriginal || !hasCatalog || decoder.hasRemaining) { "Unvollständiger Kalenderkatalog." }
                val calendars = if (decoder.hasRemaining) {
                    List(decoder.count(100000)) {
                        MorgaCalendarDefinition.decode(decoder.value(), decoder.value(), decoder.long())
                    }
                } else emptyList()
                require(!hasOriginal || !hasCatalog || decoder.hasRemaining) {
                    "Unvollständige Kalenderkatalog-Versionen."
                }
                val calendarUpdates = if (decoder.hasRemaining) {
                    List(decoder.count(100000)) { decoder.value() to (decoder.long() to decoder.bool()) }.toMap()
                } else emptyMap()
                // Calendar versions and dirty flags are applied by id; a calendar without an entry
                // in the second list keeps the values from its decoded definition.
                withRecords.copy(
                    records = updatedRecords,
                    cloudUserId = cloudUserId,
                    coreInitialized = coreInitialized,
                    calendars = calendars.map { calendar ->
                        calendarUpdates[calendar.id]?.let { (version, dirty) ->
                            calendar.copy(version = version, dirty = dirty)
                        } ?: calendar
                    },
                    calendarCatalogInitialized = calendarCatalogInitialized,
                )
            }
        }
        val withOriginalSources = if (hasOriginalSources) {
            withMetadata.copy(originalSources = List(decoder.count(100000)) {
                val sourceId = decoder.value().also { require(it.isNotBlank()) }
                CalendarOriginalSource(
                    sourceId = sourceId,
                    document = CalendarOriginalReference.decode(decoder.value()),
                )
            }.also {
                // Same (sourceId, document id) uniqueness that encode requires.
                require(it.distinctBy { source -> source.sourceId to source.document.id }.size == it.size)
            })
        } else withMetadata
        val withCloudFormats = if (hasCloudFormats) {
            val values = List(decoder.count(100000)) {
                decoder.value() to CalendarCloudRecordFormat(decoder.int(), decoder.long())
            }
            withOriginalSources.copy(
                cloudRecordFormats = values.toMap().also { map ->
                    require(map.size == values.size)
                    validateCalendarCloudFormats(map)
                },
            )
        } else withOriginalSources
        val withCloudSourceFormats = if (hasCloudSourceFormats) {
            val values = List(decoder.count(100000)) {
                decoder.value() to CalendarCloudRecordFormat(decoder.int(), decoder.long())
            }
            withCloudFormats.copy(
                cloudSourceFormats = values.toMap().also { map ->
                    require(map.size == values.size)
                    validateCalendarCloudFormats(map)
                },
            )
        } else withCloudFormats
        val withOriginalSourceConflicts = if (hasOriginalSourceConflicts) {
            withCloudSourceFormats.copy(
                originalSourceConflicts = List(decoder.count(100000)) {
                    CalendarOriginalSourceConflict(
                        remoteRevision = decoder.long(),
                        sources = List(decoder.count(100000)) {
                            CalendarOriginalConflictSource(
                                id = decoder.value(),
                                revision = decoder.long(),
                                payload = decoder.value(),
                            )
                        },
                        records = List(decoder.count(100000)) {
                            val remoteRevision = decoder.long()
                            // Conflict records have no stored deletion flag, so they are decoded
                            // as not deleted, with the revision stored just before them.
                            decodeRecord(decoder.value(), remoteRevision, deleted = false)
                        },
                        deletions = List(decoder.count(100000)) {
                            CalendarOriginalConflictDeletion(
                                id = decoder.value(),
                                revision = decoder.long(),
                                formatVersion = if (hasTypedConflictDeletions) decoder.int() else 2,
                            )
                        },
                        deletedSources = if (hasDeletedSourceConflicts) List(decoder.count(100000)) {
                            CalendarOriginalConflictDeletion(
                                id = decoder.value(),
                                revision = decoder.long(),
                                formatVersion = if (hasMixedSourceConflicts) decoder.int() else 2,
                            )
                        } else emptyList(),
                    ).also { conflict ->
                        require(
                            hasMixedSourceConflicts ||
                                (
                                    conflict.records.all { it.original != null } &&
                                        conflict.sources.all {
                                            CollectionFields.decode(it.payload).firstOrNull() != "calendar-source-v1"
                                        } &&
                                        conflict.deletedSources.all { it.formatVersion == 2 }
                                    ),
                        )
                    }
                }.also(::validateOriginalSourceConflicts),
            )
        } else withCloudSourceFormats
        val withAuthoritativeOriginalSources = if (hasAuthoritativeOriginalSources) {
            val scopes = List(decoder.count(100000)) { decoder.value() }
            withOriginalSourceConflicts.copy(authoritativeOriginalSourceScopes = scopes.toSet().also {
                // A repeated scope would vanish in the set, so the size check makes it an error.
                require(it.size == scopes.size)
            }).also { it.validateOriginalSourceScopes() }
        } else withOriginalSourceConflicts
        val withCalendarTombstones = if (hasCalendarTombstones) {
            withAuthoritativeOriginalSources.copy(calendarTombstones = List(decoder.count(100000)) {
                val value = MorgaCalendarDefinition.decode(decoder.value(), decoder.value(), decoder.long())
                // Tombstone entries carry version and dirty directly after the definition, in the
                // order encode wrote them.
                value.copy(version = decoder.long(), dirty = decoder.bool())
            }).also { it.validateCalendarTombstones() }
        } else withAuthoritativeOriginalSources
        // From v11 the input must be fully consumed; data left over after the last known section
        // is rejected instead of ignored.
        require(!hasOriginal || !decoder.hasRemaining) {
            "Nicht unterstützte zusätzliche Terminspeicherfelder."
        }
        return if (repairIds) repairDuplicateIds(withCalendarTombstones, onRepair) else withCalendarTombstones
    }

    private fun repairDuplicateIds(
        snapshot: CalendarEventStoreSnapshot,
        onRepair: () -> Unit,
    ): CalendarEventStoreSnapshot {
        val authoritative = snapshot.records.associateBy { it.recordId }
        // associateBy keeps the last record per id, so equal sizes mean all ids are unique and the
        // snapshot is returned untouched without calling onRepair.
        if (authoritative.size == snapshot.records.size) return snapshot
        val conflicts = snapshot.cloudRecordFormats.toMutableMap()
        // The last record per id keeps it; earlier duplicates get fresh ids.
        val repaired = snapshot.records.distinct().map { record ->
            if (record == authoritative.getValue(record.recordId)) record else {
                /**
                 * A renamed duplicate is treated as a new local record: remote revision 0, local
                 * version 1 and no conflict, so it no longer claims the remote state of the id it
                 * lost.
                 */
                val recordId = newCalendarRecordId()
                snapshot.cloudRecordFormats[record.recordId]?.let {
                    // The cloud format minimum version of the old id carries over to the new id
                    // with revision 0; the entry for the old id stays with the record that kept
                    // it.
                    conflicts[recordId] = CalendarCloudRecordFormat(it.minimumVersion, 0)
                }
                record.copy(recordId = recordId, remoteRevision = 0, localVersion = 1, conflict = null)
            }
        }
        onRepair()
        validateCalendarCloudFormats(conflicts)
        return snapshot.copy(records = repaired, cloudRecordFormats = conflicts)
    }

    /**
     * Writes one record without remote revision, dirty, deleted or local version; decodeRecord
     * gets revision and deletion from its caller.
     */
    fun encodeRecord(record: StoredCalendarEvent): String {
        val encoder = Encoder()
        // Same CALDAV-only buffer rule as in encode; each flag implies the ones below, as in the
        // store format.
        val hasBufferData = record.event.origin == de.teltedex.caldavmail.domain.CalendarEventOrigin.CALDAV &&
            record.event.teamTimeBuffers != null
        val hasOriginal = hasBufferData || record.original != null
        val hasShowAs = hasOriginal ||
            record.event.showAs != de.teltedex.caldavmail.domain.CalendarShowAs.BUSY
        val hasRecurrenceProperties = hasShowAs || record.event.recurrenceProperties.isNotEmpty()
        encoder.value(
            when {
                hasBufferData -> BUFFER_RECORD_VERSION
                // v10 is never written here: any original link gets the v11 tag, whose original
                // field may be empty.
                hasOriginal -> ORIGINAL_RECORD_VERSION
                hasShowAs -> "calendar-event-record-v9"
                hasRecurrenceProperties -> "calendar-event-record-v8"
                else -> "calendar-event-record-v7"
            },
        )
        encoder.value(record.recordId)
        encoder.value(record.sourceId)
        encoder.long(record.modifiedAtEpochMillis)
        event(encoder, record.event)
        if (hasRecurrenceProperties) encoder.value(record.event.recurrenceProperties)
        if (hasShowAs) encoder.value(record.event.showAs.name)
        if (hasBufferData) timeBuffers(encoder, record.event.teamTimeBuffers)
        if (hasOriginal) encoder.value(record.original?.encode().orEmpty())
        return encoder.finish()
    }

    /**
     * Reads a record written by encodeRecord, taking remote revision and deleted flag from the
     * caller because the record text does not contain them.
     */
    fun decodeRecord(raw: String, revision: Long, deleted: Boolean): StoredCalendarEvent {
        val decoder = Decoder(raw)
        val version = decoder.value()
        // The tag is parsed and then rebuilt, so only exact forms pass:
        // "calendar-event-record-v07" parses to 7 but rebuilds as "...-v7" and is rejected, as are
        // tags above 11 or below 1.
        val recordVersion = version.removePrefix("calendar-event-record-v").toIntOrNull()
        require(recordVersion != null && version == "calendar-event-record-v$recordVersion" && recordVersion in 1..11) {
            "Nicht unterstützte Cloud-Terminversion."
        }
        // Records from v10 on use strict booleans, the same rule as stores from v11.
        decoder.strictBooleans = recordVersion >= 10
        val recordId = decoder.value()
        val sourceId = decoder.value()
        val modifiedAt = decoder.long()
        return StoredCalendarEvent(
            recordId = recordId,
            sourceId = sourceId,
            remoteRevision = revision,
            deleted = deleted,
            modifiedAtEpochMillis = modifiedAt,
            event = event(
                decoder,
                hasExtendedFields = recordVersion >= 2,
                hasAllDay = recordVersion >= 3,
                hasParticipationStatus = recordVersion >= 4,
                hasParticipantRoles = recordVersion >= 5,
                hasAttendeeStatuses = recordVersion >= 6,
                hasScheduling = recordVersion >= 7,
                hasRecurrenceProperties = recordVersion >= 8,
                hasShowAs = recordVersion >= 9,
                hasBuffers = recordVersion >= 11,
            ),
            original = (
                if (recordVersion == 10) CalendarOriginalLink.decode(decoder.value())
                else if (recordVersion >= 11) decoder.value().takeIf(String::isNotEmpty)?.let(CalendarOriginalLink::decode)
                else null
                ),
        ).also { require(recordVersion < 10 || !decoder.hasRemaining) { "Nicht unterstützte zusätzliche Cloud-Terminfelder." } }
    }

    /**
     * A missing value or missing minute count becomes an empty field, so null and unset minutes
     * survive a round trip.
     */
    private fun timeBuffers(encoder: Encoder, value: CalendarEventTimeBuffers?) {
        encoder.value(value?.beforeMinutes?.toString().orEmpty())
        encoder.value(value?.afterMinutes?.toString().orEmpty())
    }

    /**
     * Blank fields become null; a field that is not blank and not an integer makes toInt throw.
     */
    private fun timeBuffers(decoder: Decoder): CalendarEventTimeBuffers? {
        val before = decoder.value().takeIf(String::isNotBlank)?.toInt()
        val after = decoder.value().takeIf(String::isNotBlank)?.toInt()
        // Buffers with both sides unset are returned as null, so an empty pair is not stored as an
        // object with no values.
        return CalendarEventTimeBuffers(before, after).takeIf { it != CalendarEventTimeBuffers() }
    }

    /**
     * Field order and count here must match the decoding event function exactly; each added field
     * is also gated by a version flag there.
     */
    private fun event(encoder: Encoder, event: CalendarEvent) {
        encoder.value(event.uid)
        encoder.value(event.calendarId)
        encoder.value(event.title)
        encoder.value(event.description)
        encoder.value(event.location)
        encoder.long(event.startEpochMillis)
        encoder.long(event.endEpochMillis)
        encoder.value(event.timeZoneId)
        encoder.value(event.organizer)
        encoder.int(event.attendees.size)
        event.attendees.forEach(encoder::value)
        encoder.int(event.sequence)
        encoder.value(event.recurrenceRule.orEmpty())
        encoder.value(event.recurrenceId.orEmpty())
        encoder.value(event.origin.name)
        encoder.value(event.sourceName)
        encoder.value(event.reminderMinutes?.toString().orEmpty())
        // At most 20 attachments are written, the same limit the decoder enforces; any further
        // attachments are dropped.
        encoder.int(event.attachments.size.coerceAtMost(20))
        event.attachments.take(20).forEach { attachment ->
            encoder.value(attachment.fileName)
            encoder.value(attachment.mimeType)
            encoder.int(attachment.size)
            encoder.value(attachment.base64Data)
        }
        encoder.value(event.resourceId)
        encoder.value(event.etag)
        encoder.bool(event.allDay)
        encoder.value(event.participationStatus?.name.orEmpty())
        encoder.int(event.optionalAttendees.size)
        event.optionalAttendees.forEach(encoder::value)
        encoder.int(event.attendeeStatuses.size)
        event.attendeeStatuses.forEach { (email, status) ->
            encoder.value(email)
            encoder.value(status.name)
        }
        encoder.int(event.attendeeResponseRevisions.size)
        event.attendeeResponseRevisions.forEach { (email, revision) ->
            encoder.value(email)
            encoder.value(revision)
        }
        // Cancellation is a presence flag followed by three fields only when it is true, so the
        // decoder reads the flag first.
        encoder.bool(event.cancellation != null)
        event.cancellation?.let { cancellation ->
            encoder.int(cancellation.sequence)
            encoder.value(cancellation.stamp)
            encoder.value(cancellation.comment)
        }
    }

    /**
     * The flags say which field groups the stored version contains; a group that is missing gets
     * an empty or default value instead of being read.
     */
    private fun event(
        decoder: Decoder,
        hasExtendedFields: Boolean,
        hasAllDay: Boolean,
        hasParticipationStatus: Boolean,
        hasParticipantRoles: Boolean,
        hasAttendeeStatuses: Boolean,
        hasScheduling: Boolean,
        hasRecurrenceProperties: Boolean = false,
        hasShowAs: Boolean = false,
        hasBuffers: Boolean = false,
    ): CalendarEvent {
        val uid = decoder.value()
        val calendarId = decoder.value()
        val title = decoder.value()
        val description = decoder.value()
        val location = decoder.value()
        val start = decoder.long()
        val end = decoder.long()
        val timeZone = decoder.value()
        val organizer = decoder.value()
        val attendees = List(decoder.count(10000)) { decoder.value() }
        val sequence = decoder.int()
        val recurrenceRule = decoder.value().ifBlank { null }
        val recurrenceId = decoder.value().ifBlank { null }
        // An unknown origin name falls back to MORGA_LOCAL instead of failing the whole store.
        val origin = runCatching {
            CalendarEventOrigin.valueOf(decoder.value())
        }.getOrDefault(CalendarEventOrigin.MORGA_LOCAL)
        val sourceName = decoder.value()
        // A reminder that is not an integer, including the empty field written for null, becomes
        // null.
        val reminderMinutes = if (hasExtendedFields) decoder.value().toIntOrNull() else null
        val attachments = if (hasExtendedFields) {
            List(decoder.count(20)) {
                CalendarEventAttachment(
                    fileName = decoder.value(),
                    mimeType = decoder.value(),
                    size = decoder.int(),
                    base64Data = decoder.value(),
                )
            }
        } else emptyList()
        val resourceId = if (hasExtendedFields) decoder.value() else ""
        val etag = if (hasExtendedFields) decoder.value() else ""
        val allDay = if (hasAllDay) decoder.bool() else false
        val participationStatus = if (hasParticipationStatus) {
            // An empty or unknown participation status becomes null instead of an error.
            decoder.value().takeIf(String::isNotBlank)
                ?.let { runCatching { InvitationAnswer.valueOf(it) }.getOrNull() }
        } else null
        val optionalAttendees = if (hasParticipantRoles) {
            List(decoder.count(10000)) { decoder.value() }.toSet()
        } else emptySet()
        val attendeeStatuses = if (hasAttendeeStatuses) {
            // Email and status are read in pairs in that order; entries whose status is not a
            // known InvitationAnswer are read and then dropped.
            List(decoder.count(10000)) { decoder.value() to runCatching { InvitationAnswer.valueOf(decoder.value()) }.getOrNull() }
                .mapNotNull { (email, status) -> status?.let { email to it } }
                .toMap()
        } else emptyMap()
        val attendeeResponseRevisions = if (hasScheduling) {
            List(decoder.count(10000)) { decoder.value() to decoder.value() }.toMap()
        } else emptyMap()
        // The cancellation flag is only read when scheduling fields exist, because && skips
        // decoder.bool() otherwise.
        val cancellation = if (hasScheduling && decoder.bool()) CalendarCancellation(
            decoder.int(), decoder.value(), decoder.value()
        ) else null
        val recurrenceProperties = if (hasRecurrenceProperties) decoder.value() else ""
        val showAs = if (hasShowAs) {
            // Unlike origin, an unknown showAs name makes valueOf throw and the decode fails.
            CalendarShowAs.valueOf(decoder.value())
        } else CalendarShowAs.BUSY
        val teamTimeBuffers = if (hasBuffers) timeBuffers(decoder) else null
        return CalendarEvent(
            uid = uid,
            calendarId = calendarId,
            title = title,
            description = description,
            location = location,
            startEpochMillis = start,
            endEpochMillis = end,
            timeZoneId = timeZone,
            organizer = organizer,
            attendees = attendees,
            sequence = sequence,
            recurrenceRule = recurrenceRule,
            recurrenceId = recurrenceId,
            origin = origin,
            sourceName = sourceName,
            reminderMinutes = reminderMinutes,
            attachments = attachments,
            resourceId = resourceId,
            etag = etag,
            allDay = allDay,
            participationStatus = participationStatus,
            optionalAttendees = optionalAttendees,
            attendeeStatuses = attendeeStatuses,
            attendeeResponseRevisions = attendeeResponseRevisions,
            cancellation = cancellation,
            recurrenceProperties = recurrenceProperties,
            showAs = showAs,
            teamTimeBuffers = teamTimeBuffers,
        )
    }

    /**
     * Writes each field as its length in characters, a colon, and the raw text, so values may
     * contain colons or digits without escaping.
     */
    private class Encoder {
        private val value = StringBuilder()

        fun value(raw: String) {
            // For example "abc" becomes "3:abc", the int 42 becomes "2:42" and true becomes "1:1".
            value.append(raw.length).append(':').append(raw)
        }

        fun int(raw: Int) = value(raw.toString())
        fun long(raw: Long) = value(raw.toString())
        fun bool(raw: Boolean) = value(if (raw) "1" else "0")
        fun finish(): String = value.toString()
    }

    /**
     * Reads fields in the order they were written; position always points at the start of the next
     * length prefix.
     */
    private class Decoder(private val source: String) {
        private var position = 0
        var strictBooleans: Boolean = false
        val hasRemaining: Boolean get() = position < source.length

        /**
         * For the source "3:abc2:42", the first call finds the colon at 1, reads length 3, returns
         * "abc" and moves to 5; the next call returns "42" and moves to 9, so hasRemaining becomes
         * false.
         */
        fun value(): String {
            val separator = source.indexOf(':', position).also {
                require(it >= 0) { "Der Terminspeicher ist beschädigt." }
            }
            val length = source.substring(position, separator).toIntOrNull()
                ?: error("Der Terminspeicher ist beschädigt.")
            // The length must be non-negative and must not run past the end of the input, so a
            // truncated store fails here instead of in substring.
            require(length >= 0 && separator + 1 + length <= source.length) { "Der Terminspeicher ist beschädigt." }
            val end = separator + 1 + length
            position = end
            return source.substring(separator + 1, end)
        }

        fun int(): Int = value().toIntOrNull() ?: error("Der Terminspeicher ist beschädigt.")
        fun long(): Long = value().toLongOrNull() ?: error("Der Terminspeicher ist beschädigt.")
        /**
         * In lenient mode any text other than "1" reads as false; in strict mode only "0" and "1"
         * are accepted.
         */
        fun bool(): Boolean = value().also {
            require(!strictBooleans || it == "0" || it == "1") {
                "Ungültiges Wahrheitsfeld im Terminspeicher."
            }
        } == "1"
        /**
         * Counts outside 0..maximum, negative ones included, are treated as corruption.
         */
        fun count(maximum: Int): Int = int().also {
            require(it in 0..maximum) { "Der Terminspeicher ist beschädigt." }
        }
    }
}

/** The stored calendar data was written by a newer version of the program, which this one cannot read. */
class UnsupportedCalendarStorageVersion : IllegalStateException("Nicht unterstützte Version des Terminspeichers.")
