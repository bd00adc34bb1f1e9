/*
 * Builds a connection payload from a binding's current mappings and applies it to the binding in a
 * later step. plan reads the stored binding, the device inventory, a full listing of the remote
 * book and the saved contacts, and records a digest of each, so the encoded operation holds the
 * state it was planned against. confirm appends that operation with the binding DETACHED and its
 * contact source released, then calls resume. resume decodes the payload and makes the binding
 * ACTIVE with the rebound mappings, while cancel decodes the same payload to choose the phase to
 * return to. Each of the three stores its new binding through bindings.replace only after
 * davDeviceContactConnectionTransition accepts the change.
 */
package de.teltedex.caldavmail.domain

/**
 * Connects the device contacts of a binding to an address book again: after the binding was
 * detached ([prepare]) or to change the direction of an active one ([prepareRemapping]). Each
 * step is one of the transitions [davDeviceContactConnectionTransition] allows: a prepared
 * connection operation, then its confirmation or its cancellation.
 */
class DavDeviceContactReconnect(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val repository: AddressBookRepository,
    private val gateway: AddressBookGateway,
    private val writer: DavDeviceContactNativeWriter = defaultDavDeviceContactNativeWriter(),
) {
    /**
     * Every public step runs its body through this bridge's contentBarrier.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /** Plans connecting a detached binding to the book [bookId]. */
    suspend fun prepare(binding: DavDeviceBinding, bookId: String, direction: DavDeviceDirection): DavDeviceContactReconnectPlan =
        plan(binding, repository.operationalBooks().single { it.id == bookId }, direction, null)

    /** Plans changing the direction of an active binding on its own book. */
    suspend fun prepareRemapping(binding: DavDeviceBinding, book: AddressBook, direction: DavDeviceDirection): DavDeviceContactReconnectPlan =
        plan(binding, book, direction, binding.direction)

    /**
     * previousDirection is null for a detached binding and is the binding's current direction for
     * a remap. cancel later reads it back from the payload to pick DETACHED or ACTIVE.
     */
    private suspend fun plan(
        binding: DavDeviceBinding,
        book: AddressBook,
        direction: DavDeviceDirection,
        previousDirection: DavDeviceDirection?,
    ): DavDeviceContactReconnectPlan = bridge.contentBarrier {
        val current = requireNotNull(bindings.get(binding.id))
        // The caller's copy must still equal the stored binding. Any change since it was read
        // fails with contacts.source_conflict_changed, so nothing is planned against stale
        // mappings.
        require(current == binding) { "contacts.source_conflict_changed" }
        require(book.permitsDeviceContactDirection(direction))
        val source = requireNotNull(book.source)
        // The book needs a source and the binding an existing contact setup. That setup becomes
        // the connection's previous side, and the target is built from the repository scope, the
        // book id and the source username.
        val previous = requireNotNull(current.contactSetup())
        val target = DavDeviceContactSetup(repository.scope, book.id, source.username)
        // The owner check throws DavDeviceBindingChanged if the stored binding stops equalling
        // current while device contacts are captured.
        val inventory = readStableDavDeviceContactInventory(
            checkOwner = { if (bindings.get(current.id) != current) throw DavDeviceBindingChanged() },
            capture = { writer.inspect(current) },
        )
        val changes = gateway.changes(source, token = null)
        // A request without a token asks for the whole book. The plan is refused unless the answer
        // is marked full and no href repeats, so the href map below drops no card.
        require(changes.full && changes.cards.distinctBy(CardDavContact::href).size == changes.cards.size)
        val remote = changes.cards.associateBy(CardDavContact::href)
        val saved = repository.contacts(book.id).associateBy(AddressBookContact::id)
        // One fresh id is stamped on every rebound mapping and on the operation itself.
        val operationId = newCalendarRecordId()
        val items = mutableListOf<DavDeviceContactReconnectItem>()
        // Every mapping is rebound to the target book; the next round reconciles its contents.
        val rows = current.mappings.map { mapping ->
            val base = DavDeviceContactSourceCheckpoint.fromMapping(mapping)
            val card = remote[base.href]
            // A mapping whose source was deleted gets an empty remote version even when a card is
            // listed. Otherwise the card's etag is used, and the earlier version is kept when the
            // listing lacks the href.
            val rebound = base.copy(
                bookId = book.id,
                remoteVersion = if (base.sourceDeleted) "" else card?.etag ?: base.remoteVersion,
                operationId = operationId,
            )
            val contact = saved[base.contactId]
            // previous falls back from the saved card to a document built from the remote vCard
            // text. savedPresent tells a missing saved contact apart from one that exists.
            items += DavDeviceContactReconnectItem(
                operation = null,
                entityKey = mapping.entityKey,
                previous = contact?.card ?: VCardDocument(card?.vcard.orEmpty()),
                source = card,
                saved = contact?.card,
                savedPresent = contact != null,
                native = base.native,
                targetContactId = base.contactId,
            )
            // Each row keeps the digest of the mapping it replaces, the previous operation id and
            // source digest, and a photo digest of the saved card. pending stays null, so resume
            // appends no per-row operations for these rows.
            DavDeviceContactConnectionRow(
                entityKey = mapping.entityKey,
                previousMappingDigest = davDeviceContactMappingDigest(mapping),
                mapping = rebound.mapping(),
                targetContactId = base.contactId,
                pending = null,
                previousOperationId = base.operationId,
                originalDigest = base.sourceDigest,
                originalPhotoDigest = contact?.card?.let(::davDeviceContactSourcePhotoDigest).orEmpty(),
            )
        }
        // Both lists are sorted before encoding so the revision digests do not depend on map or
        // server order. The local digest covers card content, the remote one only hrefs and etags.
        val local = saved.values.sortedBy { it.id }.map { CollectionFields.encode(it.id, it.card.raw) }
        val cards = changes.cards.sortedBy { it.href }.map { CollectionFields.encode(it.href, it.etag) }
        val connection = DavDeviceContactConnection(
            previous = previous,
            target = target,
            direction = direction,
            nativeRevision = inventory.revision,
            remoteRevision = calendarOriginalDigest(CollectionFields.encode(*cards.toTypedArray()).encodeToByteArray()),
            localRevision = calendarOriginalDigest(CollectionFields.encode(*local.toTypedArray()).encodeToByteArray()),
            rows = rows,
            previousDirection = previousDirection,
        )
        // The operation's generation is one above the binding's, and confirm also raises the
        // binding's generation by one, so the two match once confirmed.
        DavDeviceContactReconnectPlan(
            binding = current,
            target = book,
            operation = DavDeviceOperation(
                id = operationId,
                generation = current.generation + 1L,
                kind = DavDeviceOperationKind.CONFIGURE_CALENDAR,
                origin = DavDeviceOperationOrigin.ADMINISTRATION,
                payloadReference = connection.encode(),
            ),
            items = items,
        )
    }

    /** Records the reviewed plan on the binding and completes it. */
    suspend fun confirm(plan: DavDeviceContactReconnectPlan, containers: DavDeviceContainers): DavDeviceBinding {
        // Capability, device key and permission are checked before any binding is read. A mismatch
        // throws IllegalStateException carrying the given key.
        check(containers.supports(DavDeviceKind.ADDRESS_BOOK) && containers.deviceKey == deviceKey) { "device.bridge.unavailable" }
        check(containers.hasPermission(DavDeviceKind.ADDRESS_BOOK)) { "dav_device.permission" }
        bridge.contentBarrier {
            val current = requireNotNull(bindings.get(plan.binding.id))
            require(current == plan.binding) { "contacts.source_conflict_changed" }
            // The binding is parked DETACHED with the operation appended and its source released.
            // resume then reads the pending connection back from the stored binding, not from the
            // plan.
            val prepared = current.copy(
                phase = DavDevicePhase.DETACHED,
                generation = current.generation + 1L,
                revision = current.revision + 1L,
                operations = current.operations + plan.operation,
                contactSourceReleased = true,
            )
            require(davDeviceContactConnectionTransition(current, prepared))
            bindings.replace(current, prepared)
        }
        // resume runs after this barrier block has ended, in its own barrier, and reloads the
        // binding by id.
        return resume(plan.binding.id)
    }

    /** Confirms the pending connection: the mappings move to the target book. */
    suspend fun resume(id: String): DavDeviceBinding = bridge.contentBarrier {
        val binding = requireNotNull(bindings.get(id))
        val operation = requireNotNull(binding.pendingContactConnection())
        // The payload stored in the operation supplies direction, inventory revision and mappings,
        // so resume needs only the binding id.
        val payload = DavDeviceContactConnection.decode(operation.payloadReference)
        val confirmed = operation.copy(state = DavDeviceOperationState.CONFIRMED)
        // The pending operation is marked CONFIRMED in place. Each row's non-null pending
        // operation and payload.extra are appended after it.
        val next = binding.copy(
            direction = payload.direction,
            phase = DavDevicePhase.ACTIVE,
            revision = binding.revision + 1L,
            inventoryRevision = payload.nativeRevision,
            mappings = payload.rows.map(DavDeviceContactConnectionRow::mapping),
            operations = binding.operations.map { if (it.id == operation.id) confirmed else it } +
                payload.rows.mapNotNull(DavDeviceContactConnectionRow::pending) + payload.extra,
            contactSourceReleased = false,
        )
        require(davDeviceContactConnectionTransition(binding, next))
        bindings.replace(binding, next)
    }

    /** Drops the pending connection; the binding returns to where it was before. */
    suspend fun cancel(id: String): DavDeviceBinding = bridge.contentBarrier {
        val binding = requireNotNull(bindings.get(id))
        val operation = requireNotNull(binding.pendingContactConnection())
        val payload = DavDeviceContactConnection.decode(operation.payloadReference)
        val suspended = operation.copy(state = DavDeviceOperationState.SUSPENDED)
        // The operation stays in the list as SUSPENDED. Without a previousDirection the binding
        // returns DETACHED with its source still released; otherwise it goes back ACTIVE.
        // Direction and mappings are not touched.
        val next = binding.copy(
            phase = if (payload.previousDirection == null) DavDevicePhase.DETACHED else DavDevicePhase.ACTIVE,
            revision = binding.revision + 1L,
            operations = binding.operations.map { if (it.id == operation.id) suspended else it },
            contactSourceReleased = payload.previousDirection == null,
        )
        require(davDeviceContactConnectionTransition(binding, next))
        bindings.replace(binding, next)
    }
}
