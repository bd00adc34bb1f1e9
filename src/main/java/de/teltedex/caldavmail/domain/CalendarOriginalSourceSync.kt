/*
 * Turns a calendar's original-source documents into an encrypted sync change and back, checking
 * that every live event with an original maps to exactly one component of one declared document.
 * externalize validates the snapshot and a provisional payload through validateCohort, which
 * delegates to validateSourceCohort on the local documents, before uploading through the document
 * sync held in files and encrypting the final payload. hydrate reverses this: it decrypts and
 * decodes a record, then downloads each referenced document and checks its components against the
 * declared members. Deletions carry no cipher in either direction.
 */
package de.teltedex.caldavmail.domain



/**
 * The document sync built below shares the service, session and key, so uploads and encryption use
 * the same key.
 */
class CalendarOriginalSourceSync(
    private val service: MorgaCloudService,
    private val session: MorgaCloudSession,
    private val key: String,
    private val local: CalendarOriginalDocuments,
    private val preferLocalOriginals: Boolean = false,
) {
    private val files: CalendarOriginalDocumentSync =
        CalendarOriginalDocumentSync(service, session, key, local)

    internal val localDocuments: CalendarOriginalDocuments
        get() = local

    /**
     * Builds a tombstone with no cipher. It accepts minimumFormatVersion 1 or 2 but always emits
     * format 2.
     */
    fun externalizeDeletion(record: CollectionRecord): MorgaSyncChange {
        require(record.type == "calendar.source" && record.deleted &&
            record.minimumFormatVersion in 1..2 &&
            record.revision >= 0)
        // The id must be non-blank, at most 200 characters and free of CR and LF. hydrate applies
        // the same rule.
        require(record.id.isNotBlank() && record.id.length <= 200 &&
            '\r' !in record.id && '\n' !in record.id)
        return MorgaSyncChange(record.type, record.id, record.revision, true, null, 2)
    }

    suspend fun externalize(
        snapshot: CalendarEventStoreSnapshot,
        id: String,
    ): MorgaSyncChange {
        // single throws when no calendar, or more than one, has this id.
        val calendar = snapshot.calendars.single { it.id == id }
        val sources = snapshot.originalSources.filter { it.sourceId == calendar.sourceId }
        // A calendar with no source documents passes only if its sourceId is listed as an
        // authoritative scope. Duplicate document ids across sources are rejected.
        require((sources.isNotEmpty() ||
                calendar.sourceId in snapshot.authoritativeOriginalSourceScopes) &&
            sources.distinctBy { it.document.id }.size == sources.size)
        // Refuses while any event of this source with an original still has a conflict, or while a
        // source conflict names this calendar.
        require(snapshot.records.none { it.sourceId == calendar.sourceId && it.original != null && it.conflict != null } &&
            snapshot.originalSourceConflicts.none { calendar.id in it.sourceIds }) {
            "Bitte den Originalkonflikt vor dem Quellenabgleich auflösen."
        }
        val records = snapshot.records.filter {
            it.sourceId == calendar.sourceId && !it.deleted && it.original != null
        }
        require(records.map(StoredCalendarEvent::recordId).distinct().size == records.size)
        val references = sources.map(CalendarOriginalSource::document).toSet()
        // Without this check, an event could point at a document that is never uploaded below.
        require(records.all { it.original!!.document in references }) {
            "Termin und aktuelle Originalquelle stimmen nicht überein."
        }
        val grouped = records.groupBy { it.original!!.document }
        // The list stays index-aligned with sources, and a source without events gets an empty
        // list. It is reused for both the provisional and the uploaded groups, so their
        // memberships are identical.
        val preparedMembers = sources.map { source ->
            grouped[source.document].orEmpty().map {
                CalendarOriginalSourceMember(it.recordId, it.original!!.component)
            }
        }
        // Validation payload uses a zeroed placeholder reference before the documents are uploaded.
        val prepared = CalendarOriginalSourcePayload(
            calendar,
            sources.mapIndexed { index, source ->
                CalendarOriginalSourceGroup(
                    CalendarOriginalRemoteReference("0".repeat(64), source.document),
                    preparedMembers[index],
                )
            },
        )
        // Validation runs before any upload, so a mismatch fails without uploading anything.
        validateCohort(listOf(prepared), records)
        // The set merges file ids that several documents share. Sorting gives a stable order.
        val uploadedFileIds = mutableSetOf<String>()
        val groups = sources.mapIndexed { index, source ->
            files.uploadWithFiles(source.document)
                .also { uploadedFileIds += it.fileIds }
                .let { CalendarOriginalSourceGroup(it.reference, preparedMembers[index]) }
        }
        val cipher = service.encryptCalendarSource(
            id,
            CalendarOriginalSourcePayload(calendar, groups).encode(),
            key,
        )
        require(cipher.vaultId == id && cipher.formatVersion == 2)
        // The revision comes from the calendar, not from a parameter.
        return MorgaSyncChange(
            "calendar.source", id, calendar.revision, false, cipher, 2,
            fileIds = uploadedFileIds.sorted(),
        )
    }

    suspend fun hydrate(record: MorgaSyncRecord): CalendarOriginalSourcePayload? {
        require(record.type == "calendar.source" && record.formatVersion == 2 &&
            record.revision >= 0)
        require(record.id.isNotBlank() && record.id.length <= 200 &&
            '\n' !in record.id && '\r' !in record.id)
        // A deleted record must carry no cipher and yields null.
        if (record.deleted) {
            require(record.cipher == null)
            return null
        }
        val cipher = requireNotNull(record.cipher)
        require(cipher.vaultId == record.id &&
            cipher.formatVersion == 2)
        val payload = CalendarOriginalSourcePayload.decode(
            record.id, service.openCalendarSource(record.id, cipher, key), record.revision,
        )
        // checkNotNull throws when a referenced document cannot be obtained.
        payload.groups.forEach { group ->
            requireCompleteCalendarOriginalMembership(
                checkNotNull(files.download(group.reference, preferLocalOriginals)), group.members,
            )
        }
        return payload
    }

    suspend fun validateCohort(
        sources: List<CalendarOriginalSourcePayload>,
        records: List<StoredCalendarEvent>,
    ) {
        local.validateSourceCohort(sources, records)
    }
}

/**
 * Checks that the records are partitioned exactly across all payloads' members. For example, two
 * sources with 2 and 1 members and 3 matching records pass, but a fourth record fails the final
 * count.
 */
internal suspend fun CalendarOriginalDocuments.validateSourceCohort(
    sources: List<CalendarOriginalSourcePayload>,
    records: List<StoredCalendarEvent>,
) {
    require(sources.isNotEmpty() && sources.distinctBy { it.calendar.id }.size == sources.size) {
        "Doppelte oder fehlende Kalenderquelle."
    }
    val byId = records.associateBy { it.recordId }
    require(byId.size == records.size) { "Doppelte Termin-ID in der Originalübernahme." }
    require(records.all { !it.deleted && it.original != null && it.conflict == null }) {
        "Die Originalbelegung benötigt eindeutige lebende Termine."
    }
    val assigned = mutableSetOf<String>()
    sources.forEach { source ->
        source.encode()
        source.groups.forEach { group ->
            val loaded = load(group.reference.document)
            requireCompleteCalendarOriginalMembership(loaded, group.members)
            val events = loaded.readEvents()
            // zip pairs components and events by position, so there must be one event per
            // component.
            require(events.size == loaded.components.size)
            val projections = loaded.components.zip(events).toMap()
            // add returns false on a second sighting of the same record id.
            group.members.forEach { member ->
                require(assigned.add(member.recordId)) {
                    "Ein Termin gehört zu mehreren Kalenderquellen."
                }
                val record = checkNotNull(byId[member.recordId]) { "Ein Termin des Quellenmanifests fehlt." }
                require(record.sourceId == source.calendar.sourceId &&
                    record.event.calendarId == record.sourceId &&
                    record.event.origin == CalendarEventOrigin.MORGA_LOCAL) {
                    "Termin und Kalenderquelle stimmen nicht überein."
                }
                require(record.original == CalendarOriginalLink(group.reference.document, member.component)) {
                    "Termin und deklarierte Originalkomponente stimmen nicht überein."
                }
                require(projections.getValue(member.component).originalProjection() ==
                    record.event.originalProjection()) {
                    "Termindaten und Kalenderoriginal stimmen nicht überein."
                }
            }
        }
    }
    // Each record is assigned at most once and looked up in byId, so equal sizes mean every record
    // is covered.
    require(assigned.size == records.size) { "Ein Originaltermin fehlt im Quellenmanifest." }
}

internal fun requireCompleteCalendarOriginalMembership(
    document: CalendarOriginalDocument,
    members: List<CalendarOriginalSourceMember>,
) {
    // Size and set equality together reject duplicate members. For example, components a, b with
    // members a, a have equal sizes, but the member set {a} differs.
    require(document.components.size == members.size &&
        document.components.toSet() == members.map { it.component }.toSet()) {
        "Das Kalenderquellen-Manifest enthält nicht alle Originalkomponenten."
    }
}
