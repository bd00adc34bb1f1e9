/*
 * Keeps an unmapped server resource or native device series apart from syncing once an
 * administrator confirms it during a calendar connection review.
 * davCalendarUnmappedRetentionPayload decodes one stored decision and checks it against its review
 * parent. davCalendarUnmappedRetentionTransition accepts a binding change only when it appends
 * exactly one valid decision. davCalendarUnmappedRetained replays all stored decisions against the
 * current device and server inventories. The class builds a proposal in prepare; retain then
 * revalidates it and runs the transition check inside the direction barrier before replacing the
 * binding.
 */
package de.teltedex.caldavmail.domain

/**
 * Throws through require unless the binding is a calendar source and the operation is a confirmed
 * administrative RETAIN_CALENDAR_UNMAPPED. The payload is returned only if it matches the
 * binding's source and the operation's entity key. Its parent must be a connection review of the
 * same generation whose principal and reconnect target account agree with it.
 */
fun davCalendarUnmappedRetentionPayload(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
): DavCalendarUnmappedRetention {
    require(
        binding.source.kind == DavDeviceKind.CALENDAR &&
            operation.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED &&
            operation.origin == DavDeviceOperationOrigin.ADMINISTRATION &&
            operation.state == DavDeviceOperationState.CONFIRMED
    )
    val payload = DavCalendarUnmappedRetention.decode(operation.payloadReference)
    // single throws when no operation, or more than one, carries the referenced parent id, so a
    // payload without its review fails here.
    val parent = binding.operations.single { candidate -> candidate.id == payload.reviewParentId }
    require(
        payload.source == binding.source &&
            operation.entityKey == payload.entityKey &&
            parent.isCalendarConnectionReview() &&
            parent.generation == operation.generation
    )
    val direction = DavDeviceCalendarDirectionPayload.decode(parent.payloadReference)
    require(
        direction.source == binding.source &&
            direction.principalUrl == payload.principalUrl &&
            direction.reconnect!!.targetAccountKey == payload.accountKey
    )
    return payload
}

/**
 * runCatching turns every failed require, single or decode into false, so callers get a plain yes
 * or no.
 */
fun davCalendarUnmappedRetentionTransition(
    before: DavDeviceBinding,
    after: DavDeviceBinding
): Boolean = runCatching {
    val previous = before.operations.map { it.id }.toSet()
    // Ids present in before are removed, and exactly one new operation must remain; zero or two
    // new operations yield false.
    val added = after.operations.filterNot { it.id in previous }.single()
    val payload = davCalendarUnmappedRetentionPayload(after, added)
    val parent = before.calendarConnectionReview()
    // The parent must be the review current in before, and both expected versions must be
    // non-blank. The stored calendar signature must also decode to the calendar id the provider
    // points at.
    require(
        parent?.id == payload.reviewParentId &&
            added.generation == before.generation &&
            added.expectedProviderVersion.isNotBlank() &&
            added.expectedRemoteVersion.isNotBlank() &&
            payload.accountKey == before.calendarConnectionSource().accountKey &&
            before.provider?.calendarId == DavDeviceCalendarRow.of(
                decodeDavCalendarValues(payload.calendarSignature)
            ).id
    )
    // A remote entry must not already be mapped or kept. For a native series, no frame key may be
    // a mapping's providerId or a managed native id.
    if (payload.resourceId.isNotEmpty()) require(
        before.mappings.none { mapping -> mapping.resourceId == payload.resourceId } &&
            before.calendarKeeps.none { keep -> keep.snapshot.resourceId == payload.resourceId }
    ) else require(
        before.mappings.none { mapping -> payload.nativeFrames.containsKey(mapping.providerId) } &&
            davCalendarManagedNativeIds(before).none(payload.nativeFrames::containsKey)
    )
    // Whole-object equality forbids any other change, such as revision 7 becoming 8 with the
    // operation appended last and nothing else touched.
    after == before.copy(
        revision = before.revision + 1,
        operations = before.operations + added
    )
}.getOrDefault(false)

/**
 * accountKey defaults to the binding's current connection account. Remote decisions are grouped by
 * collection member identity, so two hrefs naming one member share a group, and last follows the
 * order of the operations list.
 */
suspend fun davCalendarUnmappedRetained(
    binding: DavDeviceBinding,
    inventory: DavDeviceCalendarInventory,
    remote: DavDeviceCalendarSourceInventory,
    principal: CalendarPrincipalIdentity,
    originals: CalendarOriginalDocuments,
    accountKey: String = binding.calendarConnectionSource().accountKey
): DavCalendarUnmappedRetained {
    // Only the latest decision per native series or remote member counts.
    val payloads = binding.operations
        .filter { operation -> operation.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED }
        .map { operation -> davCalendarUnmappedRetentionPayload(binding, operation) }
        .groupBy { payload ->
            if (payload.resourceId.isEmpty()) {
                "native:${payload.masterId}"
            } else {
                "remote:${binding.davCalendarUnmappedRetainedMember(payload.resourceId)}"
            }
        }
        .values
        .map(List<DavCalendarUnmappedRetention>::last)
    // Retained sets hold entries whose decision still matches. Changed sets hold entries that
    // exist but differ. Vanished, mapped or managed entries land in neither set.
    val remoteRetained = mutableSetOf<String>()
    val nativeRetained = mutableSetOf<String>()
    val remoteChanged = mutableSetOf<String>()
    val nativeChanged = mutableSetOf<String>()
    val managedNative = davCalendarManagedNativeIds(binding)
    // Calendar columns ignored when comparing the stored calendar signature.
    val freshConfiguration = setOf(
        "calendar_access_level",
        "cal_sync2",
        "cal_sync3"
    )
    for (payload in payloads) {
        val compatible = payload.accountKey == accountKey &&
            payload.principalUrl == principal.principalUrl &&
            payload.participants.map(String::lowercase).toSet() ==
            principal.mailboxAddresses.map(String::lowercase).toSet() &&
            DavDeviceCalendarRow.of(
                decodeDavCalendarValues(payload.calendarSignature)
            ).values - freshConfiguration ==
            inventory.calendar.values - freshConfiguration
        if (payload.resourceId.isEmpty()) {
            // Rows whose original_id names the master are included even if they appeared after the
            // decision, so a new exception makes the frames differ.
            val rows = inventory.events.filter { row ->
                payload.nativeFrames.containsKey(row.id.toString()) ||
                    row["original_id"] == payload.masterId
            }
            if (rows.isEmpty()) continue
            // One row now managed by sync drops the whole series from both result sets.
            if (rows.any { row -> managedNative.contains(row.id.toString()) }) continue
            val actual = rows.associate { row ->
                row.id.toString() to encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, row))
            }
            // Frames must match exactly, by row id and encoded content. All rows of the series go
            // into the same set.
            val unchanged = compatible && actual == payload.nativeFrames
            (if (unchanged) nativeRetained else nativeChanged)
                .addAll(rows.map { row -> row.id.toString() })
            continue
        }
        // A remote decision stops counting once its member has been mapped.
        if (binding.mappings.any { mapping ->
                binding.davCalendarUnmappedRetainedMember(mapping.resourceId) ==
                    binding.davCalendarUnmappedRetainedMember(payload.resourceId)
            }
        ) continue
        // A resource that is missing, or matched more than once, is skipped.
        val resource = remote.resources.singleOrNull { candidate ->
            binding.davCalendarUnmappedRetainedMember(candidate.href) ==
                binding.davCalendarUnmappedRetainedMember(payload.resourceId)
        } ?: continue
        // Etags compare through calendarMailEtagIdentity. The published original must equal the
        // current iCalendar text. A remote payload without an original throws here, and the
        // exception leaves this function.
        val unchanged = compatible &&
            calendarMailEtagIdentity(resource.etag) ==
            calendarMailEtagIdentity(payload.remoteVersion) &&
            originals.load(requireNotNull(payload.original)).text == resource.icalendar
        (if (unchanged) remoteRetained else remoteChanged).add(resource.href)
    }
    return DavCalendarUnmappedRetained(
        remoteRetained, nativeRetained, remoteChanged, nativeChanged
    )
}

/**
 * Compares hrefs as member identities within the binding's collection rather than as raw strings.
 */
private fun DavDeviceBinding.davCalendarUnmappedRetainedMember(href: String): String =
    davDeviceCalendarMemberIdentity(source.collectionId, href)

/**
 * Records, during a connection review, that an unmapped server resource or native series is kept
 * apart (a confirmed RETAIN_CALENDAR_UNMAPPED operation) instead of being joined.
 */
class DavDeviceCalendarUnmappedRetention(
    private val bindings: EncryptedDavDeviceBindings,
    private val storageRealm: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
) {
    // Supplies the calendarDirectionBarrier that retain runs its read-check-replace sequence
    // under.
    private val bridge = DavDeviceBridge(bindings, storageRealm)

    /**
     * Reads both sides for the remote member [resourceId] or, when it is empty, the native series
     * rooted at [masterId]; exactly one of them names the retained entry.
     */
    suspend fun prepare(
        bindingId: String,
        generation: Long,
        resourceId: String,
        masterId: String,
    ): DavCalendarUnmappedRetentionProposal {
        // The binding must belong to this storageRealm and generation, and exactly one of
        // resourceId and masterId must be non-empty.
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        require(binding.source.deviceKey == storageRealm && binding.generation == generation &&
            resourceId.isEmpty() != masterId.isEmpty())
        // Fails unless a connection review is in progress; the decision is tied to that review's
        // id.
        val review = requireNotNull(binding.calendarConnectionReview())
        val direction = DavDeviceCalendarDirectionPayload.decode(review.payloadReference)
        val identity = source.identity(bindingId, generation, principalReader)
        val remote = source.inventory(bindingId, generation)
        val inventory = contents.inventory(binding)
        // Captures the account, principal, participants and calendar signature that
        // davCalendarUnmappedRetained later compares as compatibility.
        val base = DavCalendarUnmappedRetention(
            source = binding.source,
            reviewParentId = review.id,
            accountKey = binding.calendarConnectionSource().accountKey,
            principalUrl = direction.principalUrl,
            participants = identity.mailboxAddresses,
            calendarSignature = inventory.calendar.encode(),
        )
        val payload = if (resourceId.isNotEmpty()) {
            val member = davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
            // single throws unless exactly one server resource has the same member identity. The
            // stored resourceId is the server's own href.
            val resource = remote.resources.single {
                davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) == member
            }
            base.copy(
                resourceId = resource.href,
                original = originals.publish(resource.icalendar).reference,
                remoteVersion = resource.etag,
            )
        } else {
            // The series is the master row and every exception pointing at it.
            val rows = inventory.events.filter { it.id.toString() == masterId || it["original_id"] == masterId }
            // The master row itself must exist; exceptions alone are rejected.
            require(rows.any { it.id.toString() == masterId })
            base.copy(
                masterId = masterId,
                nativeFrames = rows.associate {
                    it.id.toString() to encodeDavCalendarKeptFrame(davCalendarKeptFrame(inventory, it))
                },
            )
        }
        payload.encode()
        // The lambda rechecks the principal identity and the remote inventory; retain calls it
        // first.
        return DavCalendarUnmappedRetentionProposal(binding, payload, inventory.revision, remote.revision) {
            identity.revalidate()
            remote.revalidate()
        }
    }

    /** Stores the retention only if neither the binding nor the device calendar moved since [prepare]. */
    suspend fun retain(proposal: DavCalendarUnmappedRetentionProposal): DavDeviceBinding {
        proposal.revalidate()
        return bridge.calendarDirectionBarrier {
            // The binding is re-read under the barrier, so a concurrent replace since prepare is
            // detected.
            val binding = bindings.get(proposal.binding.id) ?: throw DavDeviceBindingChanged()
            // Any difference at all, including a bumped revision, aborts with
            // DavDeviceBindingChanged.
            if (binding != proposal.binding) throw DavDeviceBindingChanged()
            // A device calendar changed since prepare gives a different revision and is refused.
            if (contents.inventory(binding).revision != proposal.nativeRevision) {
                throw DavDeviceCalendarWritePreconditionChanged()
            }
            val operation = DavDeviceOperation(
                id = newCalendarRecordId(),
                generation = binding.generation,
                kind = DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                entityKey = proposal.payload.entityKey,
                payloadReference = proposal.payload.encode(),
                expectedRemoteVersion = proposal.remoteRevision,
                expectedProviderVersion = proposal.nativeRevision,
                state = DavDeviceOperationState.CONFIRMED,
            )
            val after = binding.copy(revision = binding.revision + 1, operations = binding.operations + operation)
            // The same checks that readers apply are run on the new binding, so a stored decision
            // always passes davCalendarUnmappedRetentionPayload.
            require(davCalendarUnmappedRetentionTransition(binding, after))
            bindings.replace(binding, after)
        }
    }
}
