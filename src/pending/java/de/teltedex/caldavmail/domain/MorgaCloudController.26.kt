package de.teltedex.caldavmail.domain

// This file shows part of the MorgaCloudController class. This part covers the team calendar
// operations that update publication time buffers, commit grid edits, and load attachments and
// invitation files within a shared team calendar session.
// Members used here and declared elsewhere in the class:
//   suspend fun readTeamCalendarFeeds(session: MorgaCloudSession, key: String, ids: List<String>, selected: List<String>): List<TeamCalendarFeed>
//   private suspend fun <T> withTeamCalendarSession(operation: suspend (MorgaCloudSession, String) -> T): T
class MorgaCloudController(
    private val service: MorgaCloudService,
    private val calendarOriginalFormatsEnabled: () -> Boolean = { false },
) {
    internal suspend fun updatePublicationTimeBuffers(
        feed: TeamCalendarFeed,
        event: CalendarEvent,
        buffers: CalendarEventTimeBuffers?,
    ) = withTeamCalendarSession { session, key ->
        require(feed.canWrite) { "Es liegt keine Schreibberechtigung vor." }
        val record = service.listTeamCalendarEvents(session, key, feed.id)
            .firstOrNull { it.resourceId == event.resourceId || it.uid == event.uid }
            ?: error("Der Teamtermin wurde nicht gefunden.")
        val original = decryptTeamCalendarEvent(key, record).toModel(feed)
        // Single occurrences of a series are rejected. Only standalone events or masters are
        // changed.
        require(original.recurrenceId.isNullOrBlank()) { "Einzeltermine einer Serie können nicht umgestellt werden." }
        // The caller's buffers must equal what publishedBufferPatch derives from the stored event
        // and the given event. Any mismatch counts as a concurrent change and aborts before
        // anything is written.
        require(original.publishedBufferPatch(event) == buffers) { "Der Teamtermin wurde geändert." }
        val updated = original.copy(
            bufferBeforeMinutes = buffers?.beforeMinutes,
            bufferAfterMinutes = buffers?.afterMinutes,
            bufferDescription = buffers?.description.orEmpty(),
        )
        val content = MorgaTeamCalendar.encrypt(
            key = parseTeamCalendarKey(key),
            event = updated.toCalendarSnapshot(),
            resourceId = record.resourceId,
        )
        // Validation runs before the update, so a rejected attachment set leaves the stored event
        // untouched.
        validateAttachmentSnapshot(
            source = original.toCalendarSnapshot(originalImport = calendarOriginalFormatsEnabled()),
            target = updated.toCalendarSnapshot(originalImport = calendarOriginalFormatsEnabled()),
        )
        service.updateTeamCalendarEvent(
            session,
            feed.id,
            record.resourceId,
            record.version,
            content.ciphertext,
            content.signature,
            null,
        )
        Unit
    }

    internal suspend fun commitTeamCalendarGridEdit(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        sendUpdate: Boolean = false,
    ): TeamCalendarGridCommit = withTeamCalendarSession { session, keyValue ->
        val feedId = expected.teamCalendarId ?: error("Der Teamkalender wurde nicht gefunden.")
        // Falls back to the id's text before the first ':', or to the whole id if it has no ':'.
        val resourceId = expected.resourceId.ifBlank { expected.id.substringBefore(':') }
        require(resourceId.isNotBlank()) { "Der Teamtermin wurde nicht gefunden." }
        val expectedFingerprint = expected.copy(media = emptyList())
        val remoteBefore = decryptTeamCalendarEvent(
            keyValue,
            service.getTeamCalendarEvent(session, feedId, resourceId),
        ).toModel(TeamCalendarFeed(id = feedId, name = feedId, color = 0, senderHex = ""))
        // Comparison ignores only media. Any other differing field, including version, rejects the
        // edit.
        require(remoteBefore.copy(media = emptyList()) == expectedFingerprint) { "Der Teamtermin wurde geändert." }
        if (proposal == null) {
            service.deleteTeamCalendarEvent(session, feedId, resourceId, remoteBefore.version)
            TeamCalendarGridCommit(event = null, moreThanOneMonth = false)
        } else {
            require(proposal.resourceId == resourceId && proposal.recurrenceId == expected.recurrenceId) { "Der Teamtermin wurde geändert." }
            // At least one stored attachment must reappear in the proposal with identical metadata
            // and a non-blank cid. A stored event without attachments therefore never passes.
            val preservedAttachments = remoteBefore.attachments.any { previous ->
                proposal.attachments.any {
                    it.fileId == previous.fileId && it.fileName == previous.fileName &&
                        it.contentType == previous.contentType && it.sizeBytes == previous.sizeBytes &&
                        it.hostedKey == previous.hostedKey && it.originalFileId == previous.originalFileId &&
                        !it.cid.isNullOrBlank()
                }
            }
            require(preservedAttachments) { "Anhänge können im Raster nicht geändert werden." }
            // single throws unless exactly one feed with this id is returned.
            val calendar = readTeamCalendarFeeds(session, keyValue, listOf(feedId), listOf(feedId)).single { it.id == feedId }
            require(calendar.canWrite) { "Es liegt keine Schreibberechtigung vor." }
            validateAttachmentSnapshot(
                expected.toCalendarSnapshot(originalImport = calendarOriginalFormatsEnabled(), currentCalendar = calendar),
                proposal.toCalendarSnapshot(originalImport = calendarOriginalFormatsEnabled(), currentCalendar = calendar),
            )
            val enriched = proposal.copy(
                id = expected.id,
                teamCalendarId = feedId,
                resourceId = resourceId,
                version = remoteBefore.version,
                externalUid = remoteBefore.externalUid,
                attachments = proposal.attachments,
                media = emptyList(),
            )
            val content = MorgaTeamCalendar.encrypt(parseTeamCalendarKey(keyValue), enriched.toCalendarSnapshot(originalImport = calendarOriginalFormatsEnabled(), currentCalendar = calendar), resourceId)
            service.updateTeamCalendarEvent(session, feedId, resourceId, remoteBefore.version, content.ciphertext, content.signature, null)
            // This is true only for calendars with an originalSource and a parseable rule whose
            // finite span exceeds one month. A null or unparseable rule gives false.
            TeamCalendarGridCommit(event = enriched, moreThanOneMonth = calendar.originalSource != null && CalendarRecurrenceRule.parse(proposal.recurrenceRule)?.finiteOccurrenceSpanExceedsOneMonth(proposal.start) == true)
        }
    }

    internal suspend fun loadTeamCalendarAttachment(calendarId: String, attachment: CalendarEventAttachment): CalendarEventAttachment =
        withTeamCalendarSession { session, _ -> TeamCalendarAttachmentSync(service, session, calendarId).hydrate(attachment) }

    internal suspend fun loadTeamCalendarInvitationFiles(calendarId: String, event: CalendarEvent): CalendarEvent {
        val hasTeamFiles = (listOf(event) + event.teamOccurrenceOverrides).any { item -> item.attachments.any { it.teamFile != null } }
        // Returns without opening a session when neither original formats nor team files apply.
        if (!calendarOriginalFormatsEnabled() && !hasTeamFiles) return event
        return withTeamCalendarSession { session, key ->
            if (calendarOriginalFormatsEnabled()) {
                // A missing or read-only calendar yields null and falls through to plain
                // attachment hydration.
                val calendar = readTeamCalendarFeeds(session, key, listOf(calendarId), listOf(calendarId)).singleOrNull { it.id == calendarId && it.canWrite }
                if (calendar?.originalSource != null) {
                    val seriesId = event.teamSeriesRecordId ?: event.resourceId
                    val calendarEvents = calendar.records.map { detailEvent(calendar, it) }
                    val members = calendarEvents.filter { (it.teamSeriesRecordId ?: it.resourceId) == seriesId }
                    // Exactly one member must match. With zero or several, CalendarGridConflict is
                    // thrown.
                    val checked = members.singleOrNull {
                        if (event.recurrenceId.isNullOrBlank()) {
                            it.resourceId == event.resourceId && it.recurrenceId.isNullOrBlank()
                        } else {
                            !it.recurrenceId.isNullOrBlank() && calendarRecurrenceMatches(it.recurrenceId.orEmpty(), it.timeZoneId, event.recurrenceId.orEmpty(), event.timeZoneId)
                        }
                    } ?: throw CalendarGridConflict()
                    // The uid is taken from the stored member so that a differing uid alone does
                    // not count as a change. Every other projected field must match.
                    check(originalProjection(checked) == originalProjection(event.copy(uid = checked.uid))) { "Der Teamtermin wurde vor dem Einladungsversand geändert." }
                    val exactInvitation = checked.forTeamInvitation()
                    // A series master carries all other records of the series as overrides. A
                    // single occurrence carries none.
                    val overrides = if (checked.recurrenceId.isNullOrBlank()) members.filterNot { it.resourceId == checked.resourceId } else emptyList()
                    return@withTeamCalendarSession exactInvitation.copy(teamOccurrenceOverrides = overrides)
                }
            }
            TeamCalendarAttachmentSync(service, session, calendarId).hydrate(event)
        }
    }

}
