/*
 * Checks that a calendar in the encrypted event store is fully synced with the cloud account, then
 * builds one sync change for its source and one per live event, each listing the file ids its
 * content references. It registers these changes with the service. Attachment calls made while
 * building go through a wrapper that runs the guard around each call. The store is snapshotted
 * first and compared again before and after registration, so edits made in between fail the call.
 */
package de.teltedex.caldavmail.domain

/** Registers the file references of a fully synced calendar and verifies that the calendar stayed unchanged meanwhile. */
suspend fun prepareCalendarFileMetadata(
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    events: EncryptedCalendarEventStore,
    calendarId: String,
    guard: suspend () -> Unit
) {
    guard()
    val before = events.snapshot()
    val sourceId = morgaCalendarSourceId(calendarId)
    // single throws if the calendar id is missing or appears twice.
    val definition = before.calendars.single { it.id == calendarId }
    val records = before.records.filter { it.sourceId == sourceId }
    if (definition.revision == 0L) {
        // With no cloud revision, no record may carry a remote revision either; otherwise require
        // throws.
        require(records.none { it.remoteRevision > 0L })
        // A calendar without a cloud revision has nothing to register.
        return
    }
    require(
        before.cloudUserId == session.userId &&
            !definition.dirty &&
            records.all { !it.dirty && it.conflict == null && (it.deleted || it.remoteRevision != 0L) } &&
            before.originalSourceConflicts.none { calendarId in it.sourceIds }
    ) { "Bitte den Kalender vor der Freigabe vollständig synchronisieren." }
    // Delegation forwards every other member unchanged; only the three attachment calls are
    // bracketed by guard.
    val checkedService = object : MorgaCloudService by service {
        override suspend fun hasCalendarAttachment(session: MorgaCloudSession, id: String): Boolean {
            guard()
            return service.hasCalendarAttachment(session, id).also { guard() }
        }
        override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String): MorgaVaultCipher {
            guard()
            return service.getCalendarAttachment(session, id).also { guard() }
        }
        override suspend fun putCalendarAttachment(session: MorgaCloudSession, id: String, cipher: MorgaVaultCipher) {
            guard()
            service.putCalendarAttachment(session, id, cipher)
            guard()
        }
    }
    val sourceChange: MorgaSyncChange = if (before.minimumCloudSourceFormat(definition) == 2) {
        CalendarOriginalSourceSync(checkedService, session, key, events.originalDocuments)
            .externalize(before, calendarId)
            .copy(cipher = null)
    } else {
        MorgaSyncChange("calendar.source", calendarId, definition.revision, false, null, fileIds = emptyList())
    }
    val attachments = CalendarAttachmentSync(checkedService, session, key)
    val eventChanges = records
        .filterNot { it.deleted }
        .map { record ->
            val payload = attachments.externalize(CalendarEventStoreCodec.encodeRecord(record))
            MorgaSyncChange(
                type = "calendar.event",
                id = record.recordId,
                expectedRevision = record.remoteRevision,
                deleted = false,
                cipher = null,
                fileIds = CalendarAttachmentSync.fileReferences(payload)
            )
        }
    suspend fun hasUnchangedMetadata(): Boolean {
        val after = events.snapshot()
        // A removed calendar yields null here, which never equals the earlier definition.
        return after.calendars.singleOrNull { it.id == calendarId } == definition &&
            after.records.filter { it.sourceId == sourceId } == records &&
            after.originalSources.filter { it.sourceId == sourceId } ==
                before.originalSources.filter { it.sourceId == sourceId }
    }

    val changes = listOf(sourceChange) + eventChanges
    guard()
    check(hasUnchangedMetadata()) { "Der Kalender wurde während der Dateiprüfung geändert." }
    // Registration uses the unwrapped service, so the guard runs only after it.
    service.registerCalendarFileReferences(session, calendarId, changes)
    guard()
    // The calendar must still be unchanged after the references were registered.
    check(hasUnchangedMetadata()) { "Der Kalender wurde während der Dateiprüfung geändert." }
}
