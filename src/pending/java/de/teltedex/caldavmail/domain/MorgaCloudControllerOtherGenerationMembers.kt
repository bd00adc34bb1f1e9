package de.teltedex.caldavmail.domain

import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock

// Members of MorgaCloudController that wait for classes of other parts (see README).
// The remote-record checks of another API generation, where sync records carried an update time
// (remote.updatedAt) and payloads a typed revision (typedPayloadRevision); this wire format has
// neither, so synchronizeNotes/synchronizeCalendarSeriesLinks check by decoding instead:
//             collectionTransport(session, state.vaultKey) { remote, payload ->
//                 val payloadRevision = typedPayloadRevision(payload, "notes") ?: error("Invalid remote note payload")
//                 // The record's update time, cut to whole seconds, must equal the revision stored
//                 // in the payload; a mismatch throws IllegalArgumentException.
//                 require(remote.updatedAt.toInstant().epochSeconds == payloadRevision)
//             },
//             collectionTransport(session, state.vaultKey) { remote, payload ->
//                 val payloadRevision =
//                     typedPayloadRevision(payload, "calendar-series-links") ?: error("Invalid remote link payload")
//                 require(remote.updatedAt.toInstant().epochSeconds == payloadRevision)
//             },
class MorgaCloudController {


    /**
     * Throws IllegalStateException if there is no session or no usable vault. Either way, nothing
     * is transported or adopted.
     */
    suspend fun synchronizeAddressBooks(
        repository: AddressBookRepository,
        pendingLocalBooks: AddressBookRepository? = null,
    ): CollectionSyncResult {
        // The session is loaded before any check, so an unsigned user gets this error even when
        // the repository belongs to another user.
        val session = loadFreshSession()
            ?: error("Bitte zuerst bei MOrga anmelden.")
        // The repository must belong to the signed-in user, or this throws
        // IllegalArgumentException before the vault is read.
        require(repository.scope == session.userId) { "Das Adressbuch gehört zu einem anderen Benutzer." }
        // A stored vault for another user counts as locked, the same as having none.
        val vault = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
        // The transport lambda calls pendingRecords only when the sync runs, not here, so books
        // adopted below are read at that time.
        val transport = collectionTransport(
            session = session,
            vaultKey = vault.vaultKey,
            transport = { repository.pendingRecords() },
            createOnServer = { remote: MorgaSyncRecord, payload: String -> repository.applyRemote(remote, payload) },
        )
        // Local books are committed before the server sync; a failure there aborts it.
        if (pendingLocalBooks != null) {
            transport.commitLocally { repository.adoptBooksFrom(pendingLocalBooks) }
        }
        return repository.synchronize(transport)
    }


    // This file shows part of the MorgaCloudController class. This part covers the team calendar
    // operations that update publication time buffers, commit grid edits, and load attachments and
    // invitation files within a shared team calendar session.
    // Members used here and declared elsewhere in the class:
    //   suspend fun readTeamCalendarFeeds(session: MorgaCloudSession, key: String, ids: List<String>, selected: List<String>): List<TeamCalendarFeed>
    //   private suspend fun <T> withTeamCalendarSession(operation: suspend (MorgaCloudSession, String) -> T): T
    internal suspend fun updatePublicationTimeBuffers(
        feed: TeamCalendarFeed,
        event: CalendarEvent,
        buffers: CalendarEventTimeBuffers?,
    ) = withTeamCalendarSession { session, key ->
        require(feed.canWrite) { "Es liegt keine Schreibberechtigung vor." }
        // The first record matching either the resource id or the uid is taken. If they match
        // different records, the earlier one in the list wins.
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
        // A null buffers clears both minute fields and sets the description to an empty string.
        val updated = original.copy(
            bufferBeforeMinutes = buffers?.beforeMinutes,
            bufferAfterMinutes = buffers?.afterMinutes,
            bufferDescription = buffers?.description.orEmpty(),
        )
        // The content is encrypted before validation, but it is sent only if validation passes.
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
        // The version sent is the one read at the start of this call, not event's version. The
        // last argument is always null here.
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

    /**
     * Writes a grid edit only if the stored event still equals expected, apart from media. A null
     * proposal deletes the event instead of updating it.
     */
    internal suspend fun commitTeamCalendarGridEdit(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        sendUpdate: Boolean = false,
    ): TeamCalendarGridCommit = withTeamCalendarSession { session, keyValue ->
        val feedId = expected.teamCalendarId ?: error("Der Teamkalender wurde nicht gefunden.")
        // Falls back to the id's text before the first ':', or to the whole id if it has no ':'.
        val resourceId = expected.resourceId.ifBlank { expected.id.substringBefore(':') }
        // A blank resourceId with an id such as ":x" gives an empty text before ':', and that
        // fails here.
        require(resourceId.isNotBlank()) { "Der Teamtermin wurde nicht gefunden." }
        val expectedFingerprint = expected.copy(media = emptyList())
        // toModel gets a feed built from the id alone, because the real feed is read only later,
        // after the comparison.
        val remoteBefore = decryptTeamCalendarEvent(
            keyValue,
            service.getTeamCalendarEvent(session, feedId, resourceId),
        ).toModel(TeamCalendarFeed(id = feedId, name = feedId, color = 0, senderHex = ""))
        // Comparison ignores only media. Any other differing field, including version, rejects the
        // edit.
        require(remoteBefore.copy(media = emptyList()) == expectedFingerprint) { "Der Teamtermin wurde geändert." }
        // The delete uses the version just read. It equals expected's version, because the
        // comparison above passed.
        if (proposal == null) {
            service.deleteTeamCalendarEvent(session, feedId, resourceId, remoteBefore.version)
            TeamCalendarGridCommit(event = null, moreThanOneMonth = false)
        } else {
            // The proposal may not move the edit to another resource or another occurrence of a
            // series.
            require(proposal.resourceId == resourceId && proposal.recurrenceId == expected.recurrenceId) { "Der Teamtermin wurde geändert." }
            // Every stored attachment must reappear in the proposal with identical metadata
            // and a non-blank cid. A stored event without attachments therefore always passes.
            val preservedAttachments = remoteBefore.attachments.all { previous ->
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
            // Identity, version and externalUid are taken from expected and the stored event, so
            // the proposal cannot change them. Media is always dropped.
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
            // The version sent is remoteBefore.version, the one the comparison above was made
            // against.
            service.updateTeamCalendarEvent(session, feedId, resourceId, remoteBefore.version, content.ciphertext, content.signature, null)
            // This is true only for calendars with an originalSource and a parseable rule whose
            // finite span exceeds one month. A null or unparseable rule gives false.
            TeamCalendarGridCommit(event = enriched, moreThanOneMonth = calendar.originalSource != null && CalendarRecurrenceRule.parse(proposal.recurrenceRule)?.finiteOccurrenceSpanExceedsOneMonth(proposal.start) == true)
        }
    }

    // Of another generation, uncalled: a durability record with an inventory replacement allocator and a
    // recovery over http.confirm.
    internal suspend fun beginHostedDavOperation(
        pending: MorgaDavPendingOperation,
    ): MorgaHostedDavDurability {
        val (session, guard) = hostedDavBinding(true)
        // begin() runs before the caller gets the durability object.
        return MorgaHostedDavDurability(
            session.userId,
            pending,
            davOperations().forCollection(pending.collectionId, pending.epoch),
            service::allocateInventoryReplacement,
            guard,
        ).also { it.begin() }
    }

    /**
     * guard runs before each acknowledge, so if guard throws, the caller's acknowledge is not
     * reached for that operation.
     */
    internal suspend fun recoverHostedDavOperation(
        acknowledge: suspend (String, MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit,
    ): MorgaDavRecoveryStatus {
        val (session, guard) = hostedDavBinding(true)
        val http = MorgaHostedDavHttp(service, session, guard)
        // The package-qualified name sends the call to the top-level function and not to this
        // member of the same name.
        return de.teltedex.caldavmail.domain.recoverHostedDavOperation(
            session.userId,
            davOperations(),
            guard,
            { pending, receipt -> http.confirm(pending, receipt) },
            { pending, receipt ->
                guard()
                acknowledge(session.userId, pending, receipt)
            },
        )
    }


}
