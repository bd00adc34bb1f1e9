/*
 * Resolves the account and calendar collection behind a device calendar binding, then reads from
 * them and prepares reply or push work. Every entry point loads the binding from the encrypted
 * store and checks it against an expected generation and the allowed phases. It picks the account
 * with account and the collection with calendar, does its slow work, then calls current and
 * account again so a binding or account that changed in the meantime throws instead of returning
 * stale results. localCheckpoint, identity and inventory also hand back a closure that repeats
 * this recheck for later use. A reader built by forReconnect carries a detached review selection,
 * which limits it to that one detached binding and blocks prepareReply and remote.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * accounts and read default to the app-wide account store and event reader; forReconnect passes
 * its own in their place.
 */
class DavDeviceCalendarSourceReader internal constructor(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    internal val accounts: suspend () -> List<AccountDraft> = { defaultAccountStore().list() },
    private val read: suspend (AccountDraft, CalendarCollection) -> List<CalDavResource> = { account, calendar ->
        defaultCalendarEventReader().loadResourceInventory(account, calendar)
    }
) {
    // Stays null for normal readers and is set only inside forReconnect. When set, allowed accepts
    // only the matching DETACHED binding, account uses the review's accountKey, and the write
    // paths fail their check.
    private var detachedReview: DavDeviceCalendarReviewAccount? = null

    // A reconnect preview only accepts the detached binding it was created for.
    private fun allowed(binding: DavDeviceBinding): Boolean =
        binding.source.kind == DavDeviceKind.CALENDAR && binding.source.deviceKey == deviceKey && when (val review = detachedReview) {
            // Without a review, a STOPPING or DETACHED binding is rejected, and so is any phase
            // not in this set.
            null -> binding.phase in setOf(DavDevicePhase.PREPARING, DavDevicePhase.SEEDING, DavDevicePhase.ACTIVE, DavDevicePhase.SWITCHING)
            else -> review.bindingId == binding.id && review.generation == binding.generation && review.source == binding.source &&
                binding.phase == DavDevicePhase.DETACHED
        }

    // Re-reads the binding and compares it field by field with the snapshot. If the binding is
    // gone or any compared field differs, it throws DavDeviceBindingChanged. Otherwise it returns
    // the fresh copy.
    internal suspend fun current(expected: DavDeviceBinding): DavDeviceBinding {
        val now = bindings.get(expected.id) ?: throw DavDeviceBindingChanged()
        if (!allowed(now) || now.generation != expected.generation || now.source != expected.source ||
            now.direction != expected.direction || now.pendingDirection != expected.pendingDirection ||
            now.calendarConnectionSource() != expected.calendarConnectionSource()
        ) throw DavDeviceBindingChanged()
        return now
    }

    internal suspend fun account(binding: DavDeviceBinding, operationSource: DavDeviceSource? = null): AccountDraft {
        val source = binding.source
        // An operation without its own account key falls back to the review or the connection source.
        val selected = operationSource?.let {
            // The operation's source may differ from the binding's source only in accountKey. Any
            // other difference fails require with IllegalArgumentException.
            require(it.copy(accountKey = source.accountKey) == source)
            it.accountKey
        } ?: when (val review = detachedReview) {
            null -> binding.calendarConnectionSource().accountKey
            else -> {
                require(review.source == source)
                review.accountKey
            }
        }
        // If no stored account has the key, or more than one does, this throws
        // DavDeviceCalendarSourceChanged rather than guessing.
        return accounts().filter { it.accountKey() == selected }.singleOrNull() ?: throw DavDeviceCalendarSourceChanged()
    }

    private fun calendar(source: DavDeviceSource, account: AccountDraft): CalendarCollection {
        // Matches compare the collection URL exactly against the bound collectionId.
        val matches = account.calendarCollections.filter { it.url == source.collectionId }
        return when {
            matches.size == 1 -> matches.single()
            // This covers an account that lists no collections. If its single calendarUrl is the
            // bound id, a collection is built from that id and the account label. Two matches, or
            // no match while collections are listed, throw.
            matches.isEmpty() && account.calendarCollections.isEmpty() &&
                account.calendarUrl == source.collectionId ->
                CalendarCollection(source.collectionId, account.accountLabel())
            else -> throw IllegalArgumentException(
                "Die gebundene DAV-Sammlung gehört nicht zum gespeicherten Kalenderkonto."
            )
        }
    }

    suspend fun identity(bindingId: String, generation: Long): DavDeviceCalendarIdentity =
        identity(bindingId, generation, ::readDefaultDavCalendarPrincipal)

    // Picks the mail-capable account whose address or any alias equals the actor, ignoring case. A
    // single candidate with the preferred key wins; otherwise the only candidate is used. For
    // example, two accounts sharing an alias, neither of them preferred, give
    // reply_sender_ambiguous.
    private fun replySender(
        available: List<AccountDraft>,
        preferredAccountKey: String?,
        actor: String
    ): AccountDraft {
        val candidates = available.filter { value ->
            value.supportsMail() && (value.emailAddress.equals(actor, true) ||
                value.mailAliases.any { it.address.equals(actor, true) })
        }
        val preferred = candidates.filter { it.accountKey() == preferredAccountKey }
        return preferred.singleOrNull() ?: candidates.singleOrNull()
            ?: throw DavDeviceCalendarReplyUnavailable(
                if (candidates.isEmpty()) "reply_sender_missing" else "reply_sender_ambiguous"
            )
    }

    suspend fun prepareReply(
        bindingId: String,
        generation: Long,
        update: DavDeviceCalendarOriginalUpdate,
        revisionEpochMillis: Long,
        reader: AccountCalendarEventReader
    ): Pair<String, DavCalendarReplyPlan?> {
        check(detachedReview == null) { "A reconnect preview cannot prepare writes" }
        // With no participation edits, the text is returned unchanged with no plan, before the
        // binding is even read.
        if (update.participationEdits.isEmpty()) return update.text to null
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(allowed(binding) && binding.generation == generation && update.source == binding.source)
        val selected = account(binding)
        val calendar = calendar(binding.source, selected)
        // This first pass assumes server scheduling is possible. The reader is asked about
        // auto-scheduling only if the text would use the SERVER agent. A null answer counts as
        // unsupported because of the == true check.
        val deterministic = prepareDavCalendarReplyScheduling(
            update.text, update.previous.interpretationTimeZone, true
        )
        val serverSupported = deterministic.agent == DavCalendarReplyAgent.SERVER &&
            reader.supportsAutoScheduling(selected, calendar) == true
        val prepared = prepareDavCalendarReplyScheduling(
            update.text, update.previous.interpretationTimeZone, serverSupported
        )
        // Participants are lowercased before toSet, so edits by "A@x" and "a@x" count as one
        // actor. Edits by two different actors fail require.
        val actors = update.participationEdits.values.map { it.participant.lowercase() }.toSet()
        require(actors.size == 1)
        // A sending mail account is needed only when the client itself has to send the reply.
        val sender = if (prepared.agent == DavCalendarReplyAgent.CLIENT) {
            replySender(accounts(), selected.accountKey(), actors.single())
        } else null
        // The scheduling probe may have taken time, so the binding, the chosen account and the
        // sender account are each checked again for changes.
        current(binding)
        if (account(binding) != selected) throw DavDeviceCalendarSourceChanged()
        sender?.let { ready ->
            if (accounts().filter { it.accountKey() == ready.accountKey() }.singleOrNull() != ready) {
                throw DavDeviceCalendarSourceChanged()
            }
        }
        val plan = DavCalendarReplyPlan(
            update.participationEdits, prepared.agent, revisionEpochMillis, sender?.accountKey().orEmpty()
        )
        plan.encode()
        return prepared.text to plan
    }

    // Runs the same validation as the other reads now and returns a closure that later re-verifies
    // the binding and account.
    suspend fun localCheckpoint(bindingId: String, generation: Long): suspend () -> Unit {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(allowed(binding) && binding.generation == generation)
        val selected = account(binding)
        // The result is discarded; the call only throws if the collection no longer belongs to the
        // account.
        calendar(binding.source, selected)
        return {
            current(binding)
            if (account(binding) != selected) throw DavDeviceCalendarSourceChanged()
        }
    }

    suspend fun identity(
        bindingId: String,
        generation: Long,
        readPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity
    ): DavDeviceCalendarIdentity = withContext(Dispatchers.Default) {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(allowed(binding) && binding.generation == generation)
        davDeviceCalendarCollectionIdentity(binding.source.collectionId)
        val selectedAccount = account(binding)
        val selectedCalendar = calendar(binding.source, selectedAccount)

        // Runs once after the principal read and is also captured in the returned identity, so
        // callers can re-verify later.
        suspend fun checkpoint() {
            current(binding)
            if (account(binding) != selectedAccount) throw DavDeviceCalendarSourceChanged()
        }

        val principal = readPrincipal(selectedAccount, selectedCalendar)
        checkpoint()
        DavDeviceCalendarIdentity(
            binding.source, binding.generation, principal, selectedAccount.emailAddress,
            { checkpoint() }
        )
    }

    suspend fun remote(bindingId: String, operation: DavDeviceOperation): DavDeviceCalendarRemote =
        remote(bindingId, operation, defaultCalendarEventReader())

    suspend fun remote(
        bindingId: String,
        operation: DavDeviceOperation,
        reader: AccountCalendarEventReader
    ): DavDeviceCalendarRemote = withContext(Dispatchers.Default) {
        // IllegalStateException for a reconnect preview; remote is only for dispatching or
        // recovering writes.
        check(detachedReview == null) { "A reconnect preview cannot dispatch or recover writes" }
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        // This does not use allowed or a generation check. The phase and generation are judged
        // later in awaitOperationCheckpoint. Here the operation must be in the binding, be one of
        // the four push kinds and be DISPATCHING.
        require(binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR &&
            binding.operations.contains(operation) && operation.kind in setOf(
                DavDeviceOperationKind.PUSH_UPSERT, DavDeviceOperationKind.PUSH_DELETE,
                DavDeviceOperationKind.PUSH_CREATE, DavDeviceOperationKind.PUSH_FOLLOWING
            ) && operation.state == DavDeviceOperationState.DISPATCHING)
        davDeviceCalendarCollectionIdentity(binding.source.collectionId)
        // An explicit review source recorded for this operation takes precedence over the
        // binding's connection source.
        val operationSource = davCalendarExplicitReviewSource(binding, operation) ?: binding.calendarConnectionSource()
        val selectedAccount = account(binding, operationSource)
        val selectedCalendar = calendar(binding.source, selectedAccount)

        // With requireWritablePushCollection false, only identity, phase and account are checked
        // here. The returned remote keeps this reader and the snapshot so it can repeat the check
        // before writing.
        awaitOperationCheckpoint(bindingId, binding, operation, operationSource, selectedAccount, requireWritablePushCollection = false)
        DavDeviceCalendarSourceReaderRemote(
            reader,
            selectedAccount,
            selectedCalendar,
            operation,
            this@DavDeviceCalendarSourceReader,
            bindingId,
            binding,
            operationSource,
        )
    }

    // Re-reads the binding and rejects the call once the operation, its source or its account changed.
    internal suspend fun awaitOperationCheckpoint(
        bindingId: String,
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        operationSource: DavDeviceSource,
        selectedAccount: AccountDraft,
        requireWritablePushCollection: Boolean,
        administrativeDelete: Boolean = false,
    ) {
        val now = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        if (now.source != binding.source) throw DavDeviceBindingChanged()
        val nowSource = davCalendarExplicitReviewSource(now, operation) ?: now.calendarConnectionSource()
        if (nowSource != operationSource) throw DavDeviceBindingChanged()
        // The operation must occur exactly once by id and still equal the snapshot, so a changed
        // state fails. singleOrNull yields null on duplicates.
        if (now.operations.singleOrNull { it.id == operation.id } != operation ||
            now.phase !in setOf(DavDevicePhase.ACTIVE, DavDevicePhase.STOPPING, DavDevicePhase.SWITCHING)
        ) throw DavDeviceBindingChanged()
        if (requireWritablePushCollection && !administrativeDelete) {
            // Recreation and reconnect operations have their own write rules. Any other write
            // needs an ACTIVE binding of the operation's generation whose direction is not
            // DAV_TO_DEVICE.
            val writable = when {
                davCalendarRecreationOperation(now, operation) -> davCalendarRecreationCanWrite(now, operation)
                davCalendarReconnectCreateOperation(now, operation) -> davCalendarReconnectCreateCanWrite(now, operation)
                davCalendarReconnectUpdateOperation(now, operation) -> davCalendarReconnectUpdateCanWrite(now, operation)
                else -> now.phase == DavDevicePhase.ACTIVE &&
                    now.generation == operation.generation && now.direction != DavDeviceDirection.DAV_TO_DEVICE
            }
            if (!writable) throw DavDeviceBindingChanged()
        }
        // An administrative delete skips the writability test but still fails if the binding's
        // generation is older than the operation's.
        if (administrativeDelete && now.generation < operation.generation) throw DavDeviceBindingChanged()
        if (account(now, operationSource) != selectedAccount) throw DavDeviceCalendarSourceChanged()
    }

    suspend fun inventory(bindingId: String, generation: Long): DavDeviceCalendarSourceInventory =
        withContext(Dispatchers.Default) {
            val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
            require(allowed(binding) && binding.generation == generation)
            davDeviceCalendarCollectionIdentity(binding.source.collectionId)
            val selectedAccount = account(binding)
            val selectedCalendar = calendar(binding.source, selectedAccount)
            // The resource list is copied and capped at 100,000 entries.
            val resources = read(selectedAccount, selectedCalendar).toList().also {
                require(it.size <= 100_000)
            }
            // The network read may be slow, so the binding and account are rechecked before any
            // resource is validated.
            current(binding)
            if (account(binding) != selectedAccount) throw DavDeviceCalendarSourceChanged()
            val seen = HashSet<String>()
            val direct = HashSet<String>()
            val context = calendarOriginalDefaultTimeZone()
            var accepted = 0L
            resources.forEach { resource ->
                currentCoroutineContext().ensureActive()
                validateDavDeviceCalendarResource(resource)
                // Two resources that map to the same member identity fail here.
                require(seen.add(davDeviceCalendarMemberIdentity(binding.source.collectionId, resource.href)))
                // The running total of UTF-8 bytes of href, etag and body is capped at 64 MiB
                // (67,108,864 bytes). For example, three resources of 1,024 bytes each add 3,072.
                accepted += resource.href.encodeToByteArray().size + resource.etag.encodeToByteArray().size +
                    resource.icalendar.encodeToByteArray().size
                require(accepted <= 64L * 1024L * 1024L)
                val recurrenceKeys = inspectCalendarOriginal(resource.icalendar, context)
                val keyIdentities = recurrenceKeys.map { it.uid }.toSet()
                // Each resource must yield exactly one UID, and no other resource may have yielded
                // it. A resource with no recurrence keys gives an empty set and fails.
                require(keyIdentities.size == 1 && direct.add(keyIdentities.single())) {
                    "Mehrdeutige Ressourcen- oder Serienzuordnung."
                }
            }
            current(binding)
            if (account(binding) != selectedAccount) throw DavDeviceCalendarSourceChanged()
            // Sorting by member identity makes the revision independent of the server's listing
            // order. The returned resources keep their original order.
            val ordered = resources.sortedBy { davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) }
            // The revision is a digest over a version tag, the encoded source, and each resource's
            // identity, etag identity and body digest. A null etag identity throws
            // IllegalStateException.
            val revision = calendarOriginalDigest(CollectionFields.encode(
                "dav-source-inventory-v1", binding.source.encode(), *ordered.flatMap { resource ->
                    listOf(
                        davDeviceCalendarMemberIdentity(binding.source.collectionId, resource.href),
                        checkNotNull(calendarMailEtagIdentity(resource.etag)),
                        calendarOriginalDigest(resource.icalendar.encodeToByteArray())
                    )
                }.toTypedArray()
            ).encodeToByteArray())
            DavDeviceCalendarSourceInventory(
                binding.source, binding.generation, resources, revision,
                {
                    current(binding)
                    if (account(binding) != selectedAccount) throw DavDeviceCalendarSourceChanged()
                }
            )
        }

    companion object {
        /**
         * Builds an ordinary reader from the injected functions and then sets the detached review
         * on it.
         */
        fun forReconnect(
            bindings: EncryptedDavDeviceBindings,
            deviceKey: String,
            accounts: suspend () -> List<AccountDraft>,
            selection: DavDeviceCalendarReviewAccount,
            read: suspend (AccountDraft, CalendarCollection) -> List<CalDavResource>
        ): DavDeviceCalendarSourceReader = DavDeviceCalendarSourceReader(
            bindings, deviceKey, accounts, read
        ).also { it.detachedReview = selection }
    }
}
