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

    // Hosted DAV operations: building the resource client, syncing contacts and calendars, and resolving
    // contact conflicts. Sync and conflict resolution run under the shared hosted DAV sync mutex.
    /**
     * The kotlinx Mutex is not reentrant: calling any of these locked methods from inside a locked
     * block suspends forever.
     */
    internal suspend fun synchronizeHostedDavContacts(collectionId: String, epoch: Long): MorgaDavContactSyncResult =
        cloudHostedDavSyncMutex.withLock { hostedDavEngines().contacts(collectionId, epoch).synchronize() }

    internal suspend fun resolveHostedDavContactConflict(
        reviewed: MorgaDavContactConflict,
        choice: MorgaDavConflictResolution,
    ): MorgaDavContactSyncResult = cloudHostedDavSyncMutex.withLock {
        // Engine is built from the conflict's own collection and epoch, not caller-supplied ones.
        hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
    }

    internal suspend fun synchronizeHostedDavCalendars(collectionId: String, epoch: Long): MorgaDavCalendarSyncResult =
        cloudHostedDavSyncMutex.withLock { hostedDavEngines().calendars(collectionId, epoch).synchronize() }

    // Each operation below runs under the shared hosted DAV sync lock.
    internal suspend fun discardMovedLocalContact(reviewed: MorgaDavContactConflict) {
        cloudHostedDavSyncMutex.withLock {
            // The engine is looked up inside the lock, keyed by the conflict's own collection and
            // epoch, so the action targets the state that conflict was recorded against.
            hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch)
                .discardMovedLocal(reviewed)
        }
    }

    internal suspend fun discardMovedLocalCalendar(reviewed: MorgaDavCalendarConflict) {
        cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch)
                .discardMovedLocal(reviewed)
        }
    }

    internal suspend fun copyMovedHostedDavContact(
        reviewed: MorgaDavContactConflict,
        source: MorgaDavCopySource,
    ): MorgaDavCopyResult {
        // withLock returns the copy result. The kotlinx Mutex is not reentrant, so calling this
        // while already holding the lock suspends forever.
        return cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch)
                .copyMoved(reviewed, source)
        }
    }

    internal suspend fun copyMovedHostedDavCalendar(
        reviewed: MorgaDavCalendarConflict,
        source: MorgaDavCopySource,
    ): MorgaDavCopyResult {
        return cloudHostedDavSyncMutex.withLock {
            hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch)
                .copyMoved(reviewed, source)
        }
    }

    // Checks ownership and calendar state before it selects the collection through the hosted DAV client.
    internal suspend fun selectHostedDavCollection(reviewed: MorgaOwnedCollection, selected: Boolean, name: String): MorgaDavSelection {
        val (activeSession, requireFresh) = hostedDavBinding(true)
        // Only live collections of origin "morga" pass.
        require(reviewed.origin == "morga" && !reviewed.deleted)
        if (reviewed.kind == "calendar") {
            // Applies to deselecting too, so no calendar collection changes without the flag.
            check(calendarOriginalFormatsEnabled()) { "Der Kalender-DAV-Abgleich benötigt die Freigabe des vollständigen Kalenderformats." }
            if (selected && reviewed.teamCalendarId == null) {
                // Vault state saved for a different user counts as missing and throws.
                val dataEnvelope = vaultStateStore.load()?.takeIf { it.userId == activeSession.userId } ?: throw IllegalArgumentException("Required value was null.")
                // Keeps the binding fresh and makes sure the loaded vault key is still the stored one.
                val keyGuard: suspend () -> Unit = {
                    requireFresh()
                    check(vaultStateStore.load()?.vaultKey == dataEnvelope.vaultKey)
                }
                val metadataStore = vaultCalendarEventStore() as? EncryptedCalendarEventStore ?: throw IllegalStateException("Der vollständige Kalenderspeicher fehlt.")
                // This runs before the select request, so a failed metadata step or key guard
                // aborts the selection.
                prepareCalendarFileMetadata(service, activeSession, dataEnvelope.vaultKey, metadataStore, reviewed.id, keyGuard)
            } else if (selected && reviewed.teamCalendarId != null) {
                val dataEnvelope = vaultStateStore.load()?.takeIf { it.userId == activeSession.userId } ?: throw IllegalArgumentException("Required value was null.")
                val teamFeed = readTeamCalendarFeeds(
                    activeSession, dataEnvelope.vaultKey,
                    listOf(reviewed.teamCalendarId), emptyList(),
                ).single()
                // Team calendars may only be selected when the feed is a verified team calendar
                // whose role is owner.
                require(
                    teamFeed.id == reviewed.teamCalendarId && teamFeed.role == "owner" &&
                        !teamFeed.unverified && teamFeed.kind == "team"
                )
            }
        }
        return MorgaHostedDavClient(
            MorgaHostedDavHttp(service, activeSession, requireFresh),
        ).select(reviewed.id, reviewed.revision, selected, name)
    }

    /** Synchronisiert die ausgewählten gehosteten DAV-Sammlungen und veröffentlicht den Status. */
    internal suspend fun synchronizeHostedDavSelected(): MorgaHostedDavStatus? {
        if (!calendarOriginalFormatsEnabled()) return null
        val selectedSession = sessionStore.load() ?: return null
        if (accountAccessIncludesPlus(selectedSession.accountPlan)) {
            // A Plus account with a locked vault gets null and never falls through to the non-Plus
            // path below.
            if (!isHostedDavUnlocked(selectedSession)) return null
            return cloudHostedDavSyncMutex.withLock {
                val identity = morgaCloudIdentityChanges.value
                val engines = hostedDavEngines()
                // Conflicts from the last published status are reused only if it belongs to the
                // same user and identity, so another account's conflicts never carry over.
                val previous = morgaHostedDavStatus.value?.takeIf {
                    it.userId == engines.userId && it.identity == identity
                }
                var mutated = false
                val contacts = mutableListOf<MorgaDavContactConflict>()
                val calendars = mutableListOf<MorgaDavCalendarConflict>()
                val teams = mutableListOf<MorgaDavTeamConflict>()
                val failures = mutableSetOf<String>()
                for (collection in engines.selectedCollections) {
                    try {
                        when (collection.kind) {
                            "addressbook" -> {
                                val result = engines.contacts(
                                    collection.id,
                                    collection.keyEpoch,
                                ).synchronize()
                                contacts.addAll(result.conflicts)
                                mutated = mutated || result.published > 0 || result.received > 0
                            }

                            "calendar" -> {
                                if (collection.teamCalendarId != null) {
                                    val result = engines.teamCalendars(
                                        collection.id,
                                        collection.keyEpoch,
                                    ).synchronize()
                                    teams.addAll(result.conflicts)
                                    mutated = mutated || result.published > 0 || result.received > 0
                                } else {
                                    val result = engines.calendars(
                                        collection.id,
                                        collection.keyEpoch,
                                    ).synchronize()
                                    calendars.addAll(result.conflicts)
                                    mutated = mutated || result.published > 0 || result.received > 0
                                    // The sync returned normally, but pending private changes
                                    // still count this calendar as failed.
                                    if (result.privateChangesPending) failures += collection.id
                                }
                            }

                            else -> error("Unbekannte DAV-Sammlung.")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Runs before the failure is recorded. If it throws, the whole sync aborts
                        // rather than reporting a failure against stale engines.
                        engines.requireCurrent()
                        failures += collection.id
                        // A failed collection keeps its previously known conflicts, so a single
                        // failed run does not make them disappear from the status.
                        contacts += previous?.contacts.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                        calendars += previous?.calendars.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                        teams += previous?.teams.orEmpty().filter {
                            it.collectionId == collection.id
                        }
                    }
                }
                // Calendar conflicts are reviewed again only after something was published or
                // received. Failed collections keep the conflicts gathered above.
                if (mutated) {
                    calendars.map { it.collectionId }.distinct().filterNot(failures::contains)
                        .forEach { collectionId ->
                            try {
                                // single throws unless exactly one selected collection has this
                                // id. That error is caught below as a failure.
                                val collection = engines.selectedCollections.single {
                                    it.id == collectionId
                                }
                                val fresh = engines.calendars(
                                    collectionId,
                                    collection.keyEpoch,
                                ).reviewConflicts()
                                // The fresh review replaces this collection's conflicts rather
                                // than adding to them.
                                calendars.removeAll { it.collectionId == collectionId }
                                calendars += fresh
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                engines.requireCurrent()
                                failures += collectionId
                            }
                        }
                }
                engines.requireCurrent()
                // Throws if the identity changed while the lock was held, so a status is never
                // published for a different identity.
                check(identity == morgaCloudIdentityChanges.value)
                if (mutated) {
                    teams.map { it.collectionId }.distinct().filterNot(failures::contains)
                        .forEach { collectionId ->
                            try {
                                val collection = engines.selectedCollections.single {
                                    it.id == collectionId
                                }
                                val fresh = engines.teamCalendars(
                                    collectionId,
                                    collection.keyEpoch,
                                ).reviewConflicts()
                                teams.removeAll { it.collectionId == collectionId }
                                teams += fresh
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                engines.requireCurrent()
                                failures += collectionId
                            }
                        }
                }
                // Operations that could not be recovered also mark their collections as failed.
                failures += engines.recoverUnavailableOperations()
                engines.requireCurrent()
                check(identity == morgaCloudIdentityChanges.value)
                MorgaHostedDavStatus(
                    userId = engines.userId,
                    identity = identity,
                    contacts = contacts,
                    calendars = calendars,
                    failedCollectionIds = failures,
                    teams = teams,
                ).also { morgaHostedDavStatus.value = it }
            }
        }
        // For non-Plus accounts, the sync only retires unavailable operations and publishes empty
        // conflict lists.
        return cloudHostedDavSyncMutex.withLock {
            val identity = morgaCloudIdentityChanges.value
            val (session, requireCurrentSession) = hostedDavBinding(requireUnlockedVault = false)
            // The plan is checked again under the lock. If it now includes Plus, this path yields
            // null.
            if (accountAccessIncludesPlus(session.accountPlan)) {
                return@withLock null
            }
            val userId = session.userId
            val store = davOperations()
            val http = MorgaHostedDavHttp(service, session, requireCurrentSession)
            val failures = retireUnavailableHostedDavOperations(
                userId,
                store,
                emptySet(),
                http,
                requireCurrentSession,
            )
            requireCurrentSession()
            check(identity == morgaCloudIdentityChanges.value)
            MorgaHostedDavStatus(
                userId = session.userId,
                identity = identity,
                contacts = emptyList(),
                calendars = emptyList(),
                failedCollectionIds = failures,
                teams = emptyList(),
            ).also { morgaHostedDavStatus.value = it }
        }
    }

    private suspend fun hostedDavEngines(): MorgaHostedDavEngines {
        val (session, actorGuard) = hostedDavBinding(true)
        // Fails if no vault state is saved or it belongs to another user.
        val key = requireNotNull(
            vaultStateStore.load()?.takeIf { it.userId == session.userId },
        ).vaultKey
        // Also requires that the vault is still unlocked with the same key.
        val guard: suspend () -> Unit = {
            actorGuard()
            check(vaultStateStore.load()?.vaultKey == key)
        }
        val inventory = service.ownedInventory(session)
        // Re-checked after the network call, because the session, identity or vault may change
        // while it suspends.
        guard()
        // Only inventory version 1 is accepted; any other version fails with
        // IllegalArgumentException.
        require(inventory.version == 1)
        return MorgaHostedDavEngines(
            session,
            key,
            service,
            inventory,
            davOperations(),
            { vaultAddressBookRepository(session.userId) },
            vaultCalendarEventStore,
            calendarOriginalFormatsEnabled,
            { guard() },
            guard,
        )
    }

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

    internal suspend fun recoverHostedDavOperation(
        acknowledge: suspend (String, MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit,
    ): MorgaDavRecoveryStatus {
        val (session, guard) = hostedDavBinding(true)
        val http = MorgaHostedDavHttp(service, session, guard)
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

    /**
     * Throws IllegalStateException if there is no session or no usable vault. Either way, nothing
     * is transported or adopted.
     */
    suspend fun synchronizeAddressBooks(
        repository: AddressBookRepository,
        pendingLocalBooks: AddressBookRepository? = null,
    ): CollectionSyncResult {
        val session = loadFreshSession()
            ?: error("Bitte zuerst bei MOrga anmelden.")
        // The repository must belong to the signed-in user, or this throws
        // IllegalArgumentException before the vault is read.
        require(repository.scope == session.userId) { "Das Adressbuch gehört zu einem anderen Benutzer." }
        // A stored vault for another user counts as locked, the same as having none.
        val vault = vaultStateStore.load()
            ?.takeIf { it.userId == session.userId }
            ?: error("Bitte zuerst den MOrga-Tresor entsperren.")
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

    internal suspend fun applyTeamCalendarReply(
        target: TeamInvitationTarget,
        organizer: String,
        signal: CalendarMailSignal,
    ): Boolean = withTeamCalendarSession { session, key ->
        applyTeamCalendarReply(session, key, signal, target, organizer)
    }

    suspend fun writeTeamCalendarEvent(
        calendarId: String,
        recordId: String,
        revision: Long,
        event: CalendarEvent?,
        confirmCreateOnFailure: Boolean = false,
        occurrence: CalendarEvent? = null,
    ): Long = withTeamCalendarSession { session, key ->
        writeTeamOriginal(
            session,
            key,
            calendarId,
            recordId,
            revision,
            event,
            occurrence,
            confirmCreate = confirmCreateOnFailure,
        ).targetRevision
    }

    private suspend fun writeTeamOriginal(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false,
    ): TeamCalendarOriginalEditResult = withTeamOriginalActor(
        session,
        key,
        calendarId,
        { actor -> actor.writeOriginal(id, revision, event, occurrence, participant, confirmCreate) },
        { actor -> actor.writeOriginal(id, revision, event, occurrence, participant, confirmCreate) },
    )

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

    // Resolves or discards hosted DAV conflicts for calendars, teams and contacts while holding the shared sync mutex.
 /**
  * The coroutine Mutex is not reentrant, so calling any of these methods from code already holding
  * cloudHostedDavSyncMutex suspends forever.
  */
 internal suspend fun resolveHostedDavCalendarConflict(reviewed: MorgaDavCalendarConflict, choice: MorgaDavConflictResolution) : MorgaDavCalendarSyncResult =
  cloudHostedDavSyncMutex.withLock {
   // The engine is keyed by the conflict's own collectionId and epoch, so the choice is applied to
   // the collection and epoch that were reviewed.
   hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
  }

 internal suspend fun resolveHostedDavTeamConflict(reviewed: MorgaDavTeamConflict, choice: MorgaDavConflictResolution) : MorgaDavTeamSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().teamCalendars(reviewed.collectionId, reviewed.epoch).resolve(reviewed, choice)
  }

 internal suspend fun discardMovedHostedDavContact(reviewed: MorgaDavContactConflict) : MorgaDavContactSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().contacts(reviewed.collectionId, reviewed.epoch).discardMovedDav(reviewed)
  }

 internal suspend fun discardMovedHostedDavCalendar(reviewed: MorgaDavCalendarConflict) : MorgaDavCalendarSyncResult =
  cloudHostedDavSyncMutex.withLock {
   hostedDavEngines().calendars(reviewed.collectionId, reviewed.epoch).discardMovedDav(reviewed)
  }


    // Runs [normal] on the vault's original documents, or [hosted] on the selected hosted team
    // calendar for plus accounts; the session and vault identity are re-checked around each step.
    private suspend fun <T> withTeamOriginalActor(
        session: MorgaCloudSession,
        key: String,
        calendarId: String,
        normal: suspend (TeamCalendarOriginalEditor) -> T,
        hosted: suspend (MorgaHostedDavTeamCalendars) -> T,
    ): T {
        check(calendarOriginalFormatsEnabled())
        // The identity generation is captured before any work, so the guard fails if the identity
        // changes while this call is suspended.
        val identityGeneration = morgaCloudIdentityChanges.value
        // This throws when no vault state is stored or it belongs to another user or vault key.
        val state = requireNotNull(vaultStateStore.load()?.takeIf {
            it.userId == session.userId && it.vaultKey == key
        })
        val guard: suspend () -> Unit = {
            check(calendarOriginalFormatsEnabled()
                && morgaCloudIdentityChanges.value == identityGeneration
                && sessionStore.load()?.userId == session.userId)
            val current = vaultStateStore.load()
            check(current != null && current.userId == session.userId
                && current.vaultId == state.vaultId && current.vaultKey == key)
        }
        guard()
        // Every plan other than "plus" uses the local original documents.
        if (session.accountPlan != "plus") {
            val store = vaultCalendarEventStore() as? EncryptedCalendarEventStore
                ?: error("Der vollständige Kalenderspeicher fehlt.")
            val documents = store.originalDocuments ?: error("Der vollständige Kalenderspeicher fehlt.")
            // The guard is passed on so the editor can repeat the same checks.
            return normal(normalTeamOriginalEditor(
                service, session, key, calendarId, documents, guard,
            ))
        }
        // The hosted path holds the hosted sync mutex, and the guard runs again after the engines
        // load and after hosted returns, so a result is never returned once the session or vault
        // has changed.
        return cloudHostedDavSyncMutex.withLock {
            val engines = hostedDavEngines()
            guard()
            // single throws unless exactly one retained calendar collection matches this team
            // calendar.
            val calendar = engines.selectedCollections.single {
                it.teamCalendarId == calendarId && it.retained && it.kind == "calendar"
            }
            val calendars = engines.teamCalendars(calendar.id, calendar.keyEpoch)
            val result = hosted(calendars)
            guard()
            result
        }
    }

}
