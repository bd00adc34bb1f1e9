package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex

class DavDeviceCalendarSync(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val principalReader: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        { draft, collection ->
            CalendarPrincipalResolver(DavCollectionAccess({ it }).clientFor(draft).propfind(collection))
        },
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote)? = null,
    private val native: DavDeviceCalendarNativeTransactions = defaultDavDeviceCalendarNativeTransactions(),
    replyReader: AccountCalendarEventReader = defaultCalendarEventReader(),
    outbox: MailOutbox? = null,
) {
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    private val push = DavDeviceCalendarPush(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        principalReader = principalReader,
        remoteFactory = remoteFactory,
        replyReader = replyReader,
        outbox = outbox,
    )
    private val pushDelete = DavDeviceCalendarPushDelete(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        nativeTransactions = native,
        containers = containers,
        principalReader = principalReader,
        remoteFactory = remoteFactory,
    )

    private val creation = DavDeviceCalendarCreate(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = writer,
        principalReader = principalReader,
        nativeTransactions = native,
        remoteFactory = remoteFactory,
    )

    private val echo = DavDeviceCalendarEcho(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = writer,
    )

    private val tracking = DavDeviceCalendarTracking(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = writer,
        principalReader = principalReader,
    )

    private val keptNative = DavDeviceCalendarKeptNative(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        nativeTransactions = native,
    )
    private val following = DavDeviceCalendarFollowing(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        nativeTransactions = native,
        remoteFactory = remoteFactory,
        principalReader = principalReader,
    )
    private val keepConfirmation = DavDeviceCalendarKeepConfirmation(
        bindings = bindings,
        deviceKey = deviceKey,
        source = source,
        originals = originals,
        contents = contents,
        writer = DavDeviceCalendarKeepWriterAdapter(originals, native),
    )

    // Built fresh per call; the validator re-runs the full source check right before native
    // deletion.
    private fun deletion() = DavDeviceCalendarDeleteExecutor(originals, contents, native) { binding, operation ->
        validateDeleteSource(binding, operation)
    }

    private suspend fun validateDeleteSource(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        // Checked before any remote read so a binding superseded since the operation was queued
        // fails fast with DavDeviceOperationSuperseded instead of doing network work.
        current(binding.id, operation.generation)
        val payload = DavDeviceCalendarDeletePayload.decode(operation.payloadReference)
        val identity = source.identity(binding.id, operation.generation, principalReader)
        val kept = davCalendarKeptPullDeleteRequest(binding, operation)
        // A kept pull-delete request carries its own participant snapshot, which takes precedence;
        // only without one is the confirmed source consulted, and a missing confirmed source fails
        // the check.
        val allowed = kept?.snapshot?.participants ?: run {
            val confirmed = davCalendarConfirmedSource(binding, payload.resourceId, payload.original)
            requireNotNull(confirmed).participantAddresses
        }
        if (!identity.permits(DavDeviceDirection.DAV_TO_DEVICE)) throw DavDeviceCalendarSourceChanged()
        // Participants and mailbox addresses are compared as case-insensitive sets, so order,
        // duplicates and letter case never cause a mismatch, but any added or removed address
        // does.
        if (allowed.map { it.lowercase() }.toSet() != identity.mailboxAddresses.map { it.lowercase() }.toSet()) {
            throw DavDeviceCalendarSourceChanged()
        }
        val inventory = source.inventory(binding.id, operation.generation)
        // The remote collection must still be at the exact revision the operation was planned
        // against; any change in between aborts rather than deleting against a newer state.
        if (inventory.revision != operation.expectedRemoteVersion) throw DavDeviceCalendarSourceChanged()
        // The delete proceeds only while the resource is absent remotely; if it still appears
        // (compared by member identity, not raw href) the source is treated as changed.
        if (inventory.resources.any {
                davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) ==
                    davDeviceCalendarMemberIdentity(binding.source.collectionId, payload.resourceId)
            }
        ) {
            throw DavDeviceCalendarSourceChanged()
        }
        // Revalidation happens after all comparisons so that the decision rests on values that are
        // still current at the end of the check.
        identity.revalidate()
        inventory.revalidate()
        // Repeated at the end because the binding may have been superseded while the remote reads
        // above were suspended.
        current(binding.id, operation.generation)
    }

    // The checkpoint stage may carry no remote checkpoint; in that case the stored one is kept and
    // only the interaction time advances.
    private suspend fun checkpoint(binding: DavDeviceBinding, operation: Long, stage: DavDeviceCheckpointStage) {
        val current = current(binding.id, operation)
        val checkpoint = stage.remoteCheckpoint
        bindings.save(
            current.copy(
                remoteCheckpoint = checkpoint ?: current.remoteCheckpoint,
                lastInteractedUtcMillis = System.currentTimeMillis(),
            ),
        )
    }

    private suspend fun current(id: String, generation: Long): DavDeviceBinding {
        val binding = bindings.find(id)
        // A missing binding and a binding whose operation id moved on are treated alike: the
        // caller's operation no longer owns it.
        if (binding == null || binding.operationId != generation) throw DavDeviceOperationSuperseded()
        return binding
    }

    companion object {
        private val syncLock = Mutex()
    }
}
