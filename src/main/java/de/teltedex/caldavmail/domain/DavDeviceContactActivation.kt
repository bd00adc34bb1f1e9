package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Binds a CardDAV address book to a device address book: review, container creation and first copy. */
class DavDeviceContactActivation(
    private val journal: EncryptedDavDeviceBindings,
    private val device: String,
    private val contacts: AddressBookRepository,
    private val devices: AddressBookGateway,
    controller: DavDeviceContactController? = null,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
) {
    /**
     * Without an injected controller, one is built on the same journal, device, repositories and
     * containers.
     */
    private val controller = controller ?: DavDeviceContactController(journal, device, contacts, devices, containers)
    private val bridge = DavDeviceBridge(journal, device)
    private val executor = DavDeviceContainerExecutor(containers, "DAV Kontakte", 0)

    /** Fails before any native call unless the device has address books for this key and access to them. */
    private suspend fun nativeReady() {
        // The containers must be for this same device key.
        if (!containers.supports(DavDeviceKind.ADDRESS_BOOK) || containers.deviceKey != device) {
            throw IllegalStateException("device.bridge.unavailable")
        }
        if (!containers.hasPermission(DavDeviceKind.ADDRESS_BOOK)) throw IllegalStateException("dav_device.permission")
    }

    /** Reads the book and its full source collection for the user's confirmation. */
    suspend fun review(bookId: String, direction: DavDeviceDirection): DavDeviceContactActivationChoice =
        withContext(Dispatchers.Default) {
            nativeReady()
            // Throws unless exactly one book has this id.
            val book = contacts.books().single { it.id == bookId }
            require(book.permitsDeviceContactDirection(direction)) { "contacts.source_conflict_changed" }
            // A null token asks for the full collection rather than changes.
            val changes = devices.changes(requireNotNull(book.source), token = null)
            // Only a full snapshot without duplicate resources tells how many contacts the copy takes.
            require(changes.full && changes.cards.distinctBy(CardDavContact::href).size == changes.cards.size)
            // Both sides are sorted before encoding, so the revision digests do not depend on read
            // order. Local entries cover id and raw card; remote entries cover href and etag.
            val local = contacts.contacts(book.id).sortedBy { it.id }.map { CollectionFields.encode(it.id, it.card.raw) }
            val remote = changes.cards.sortedBy { it.href }.map { CollectionFields.encode(it.href, it.etag) }
            DavDeviceContactActivationChoice(
                book = book,
                direction = direction,
                localRevision = calendarOriginalDigest(CollectionFields.encode(*local.toTypedArray()).encodeToByteArray()),
                remoteRevision = calendarOriginalDigest(CollectionFields.encode(*remote.toTypedArray()).encodeToByteArray()),
                count = changes.cards.size,
            )
        }

    /** Starts the binding the user confirmed and runs its first round. */
    suspend fun activate(choice: DavDeviceContactActivationChoice): DavDeviceBinding = activationLock.withLock {
        // The book and both collections must still be what the user confirmed.
        require(review(choice.book.id, choice.direction) == choice) { "contacts.source_conflict_changed" }
        val source = requireNotNull(choice.book.source)
        val started = bridge.startContacts(
            DavDeviceSource(device, DavDeviceKind.ADDRESS_BOOK, repositoryContactBookKey(contacts.scope, choice.book.id), source.url),
            choice.direction,
            choice.book.name,
            DavDeviceContactSetup(contacts.scope, choice.book.id, source.username),
        )
        // The result of the first round is not checked. A pending round can be continued through
        // resume.
        continueInitial(started, true)
        requireNotNull(journal.get(started.id))
    }

    /** Resumes a setup that stopped before its first copy was complete. */
    suspend fun resume(binding: DavDeviceBinding): Boolean = resume(binding.id, binding.generation, true)

    /** False while the setup waits for the device; [synchronize] runs the first round after the container. */
    suspend fun resume(id: String, generation: Long, synchronize: Boolean): Boolean = activationLock.withLock {
        nativeReady()
        val binding = journal.get(id) ?: throw DavDeviceBindingChanged()
        // A different generation means the binding was replaced since the caller read it.
        if (binding.source.deviceKey != device || binding.source.kind != DavDeviceKind.ADDRESS_BOOK ||
            binding.generation != generation
        ) {
            throw DavDeviceBindingChanged()
        }
        if (binding.phase == DavDevicePhase.ACTIVE) return@withLock true
        // Any other phase, such as stopping, is not an initial setup and fails here.
        require(binding.phase == DavDevicePhase.PREPARING || binding.phase == DavDevicePhase.SEEDING)
        continueInitial(binding, synchronize)
    }

    private suspend fun continueInitial(binding: DavDeviceBinding, synchronize: Boolean): Boolean {
        // Throws unless the binding has exactly one container creation.
        val create = binding.operations.single { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
        // A setup without its contact payload cannot be continued; it has to be stopped.
        requireNotNull(binding.contactSetup()) { "contacts.device_setup_pending" }
        when (create.state) {
            DavDeviceOperationState.PREPARED -> if (!bridge.run(binding.id, create.id, executor)) return false
            DavDeviceOperationState.DISPATCHING -> if (!bridge.recover(binding.id, create.id, executor)) return false
            DavDeviceOperationState.CONFIRMED -> Unit
            // A creation the device did not take is only retried on the user's explicit retry.
            else -> return false
        }
        // Read again because run and recover change the stored operation state.
        val created = journal.get(binding.id) ?: return false
        if (created.operations.single { it.id == create.id }.state != DavDeviceOperationState.CONFIRMED) return false
        // With synchronize false, a confirmed container is enough to return true.
        return !synchronize || controller.synchronize(binding.id)
    }

    /**
     * Both activate and resume take this lock, so an activation is never resumed while it is
     * starting.
     */
    companion object {
        // One activation at a time in the process, across books and devices.
        private val activationLock = Mutex()
    }
}
