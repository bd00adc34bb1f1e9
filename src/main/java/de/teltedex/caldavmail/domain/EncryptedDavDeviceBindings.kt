package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID

/**
 * Keeps the DAV device bindings in the secure store: one record per binding plus an index of the
 * binding ids. Every change compares the stored binding with the one the caller read, so a binding
 * changed in between is never overwritten.
 */
class EncryptedDavDeviceBindings internal constructor(private val storage: SecureTextStorage) {
    /**
     * One lock per instance makes each read, compare and write one step, so two callers cannot
     * interleave a change.
     */
    private val mutex = Mutex()
    private val changed = MutableStateFlow(0L)

    /** Counts the stored changes, so screens reload the bindings after each one. */
    val changes: StateFlow<Long> = changed.asStateFlow()

    suspend fun get(id: String): DavDeviceBinding? = mutex.withLock { readBinding(id) }

    suspend fun list(deviceKey: String): List<DavDeviceBinding> = mutex.withLock {
        // Every call decodes all indexed bindings and keeps those of [deviceKey]; an indexed id
        // without a record is skipped.
        readIndex().mapNotNull { readBinding(it) }.filter { it.source.deviceKey == deviceKey }
    }

    /**
     * Returns the binding the source already has, or stores a new one in PREPARING. A detached
     * binding of the same source is not taken over silently.
     */
    suspend fun prepare(
        source: DavDeviceSource,
        direction: DavDeviceDirection,
        nativeLabel: String = "",
        contactSetup: DavDeviceContactSetup? = null,
    ): DavDeviceBinding = mutex.withLock {
        source.validate()
        require(contactSetup == null || source.kind == DavDeviceKind.ADDRESS_BOOK)
        contactSetup?.validate()
        val ids = readIndex()
        // A binding is matched by its source alone; an existing one is returned even if direction,
        // label or contact setup differ.
        val existing = ids.mapNotNull { readBinding(it) }.firstOrNull { it.source == source }
        if (existing != null) {
            // A detached binding is neither returned nor replaced; the caller must resolve it
            // first.
            if (existing.phase == DavDevicePhase.DETACHED) throw DavDeviceBindingDetached()
            return@withLock existing
        }
        val id = UUID.randomUUID().toString()
        val label = nativeLabel.trim()
        val binding = if (label.isEmpty()) {
            DavDeviceBinding(id, source, direction)
        } else {
            // The id in the account name keeps two bindings with the same label apart, e.g. "Work
            // (<id>)".
            DavDeviceBinding(id, source, direction, nativeAccountName = "$label ($id)")
        }
        // The record is written before the index, so an interruption leaves an unlisted record,
        // never an index entry without a record.
        writeBinding(binding)
        writeIndex(ids + id)
        binding
    }

    /** Replaces [expected] by [replacement]; fails with [DavDeviceBindingChanged] if it moved on. */
    suspend fun replace(expected: DavDeviceBinding, replacement: DavDeviceBinding): DavDeviceBinding =
        mutex.withLock {
            // Id and source never change through a replacement.
            require(replacement.id == expected.id && replacement.source == expected.source)
            // The stored binding must still equal the one the caller read; otherwise nothing is
            // written.
            if (readBinding(expected.id) != expected) throw DavDeviceBindingChanged()
            writeBinding(replacement)
            replacement
        }

    /** Forgets a binding whose device container was deleted. */
    suspend fun forgetDeleted(binding: DavDeviceBinding) = mutex.withLock {
        // Only a binding with a confirmed container deletion among its operations may be forgotten
        // this way.
        require(
            binding.operations.any {
                it.kind == DavDeviceOperationKind.DELETE_CONTAINER &&
                    it.state == DavDeviceOperationState.CONFIRMED
            },
        )
        forget(binding)
    }

    /** Forgets a binding whose device container was never created. */
    suspend fun forgetUncreated(binding: DavDeviceBinding) = mutex.withLock {
        // Without a provider the device container was never created, so nothing on the device is
        // left behind.
        require(binding.provider == null)
        forget(binding)
    }

    private suspend fun forget(binding: DavDeviceBinding) {
        if (readBinding(binding.id) != binding) throw DavDeviceBindingChanged()
        // The id leaves the index before the record is deleted, so an interruption leaves only an
        // unlisted record.
        writeIndex(readIndex() - binding.id)
        storage.delete(recordName(binding.id))
        // forget bumps the change counter itself, since writeIndex and delete do not.
        changed.value++
    }

    private suspend fun readIndex(): List<String> =
        storage.read(DavDeviceIndexKey)?.let(CollectionFields::decode).orEmpty()

    private suspend fun writeIndex(ids: List<String>) {
        // An empty index removes the key; readIndex reads a missing key as an empty list.
        if (ids.isEmpty()) storage.delete(DavDeviceIndexKey)
        else storage.write(DavDeviceIndexKey, CollectionFields.encode(*ids.toTypedArray()))
    }

    private suspend fun readBinding(id: String): DavDeviceBinding? =
        storage.read(recordName(id))?.let(DavDeviceBinding::decode)?.also { require(it.id == id) }

    private suspend fun writeBinding(binding: DavDeviceBinding) {
        storage.write(recordName(binding.id), binding.encode())
        changed.value++
    }

    private fun recordName(id: String): String {
        // Only ids matching bindingUuid can name a record, so an id cannot point at another
        // storage key.
        require(bindingUuid.matches(id))
        return "dav-device-binding-$id"
    }
}
