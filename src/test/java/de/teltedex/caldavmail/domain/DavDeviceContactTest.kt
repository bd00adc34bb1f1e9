/*
 * Drives the device-contact binding workflow against in-memory storage. Each test prepares a
 * binding in EncryptedDavDeviceBindings and hands it to a controller, activation, management or
 * reconnect object. It then reads the binding back to check which phase or operation state was
 * stored. Refused requests are checked in one of two ways: by the exception type thrown, or by
 * showing that the stored binding is unchanged. The fields are rebuilt for every test under
 * JUnit's default per-method lifecycle, so no test sees another's bindings or books.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DavDeviceContactTest {
    /**
     * Backs SecureTextStorage with a plain map, so the encrypted stores run without platform
     * storage. Reading a name never written gives null, and deleting an absent name does nothing.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    private val repository = AddressBookRepository("local", EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-local"))
    private val bindings = EncryptedDavDeviceBindings(MemoryStorage())
    /**
     * One address-book source shared by every test; each controller below is built with the same
     * device id, device-1.
     */
    private val source = DavDeviceSource("device-1", DavDeviceKind.ADDRESS_BOOK, "local:book", "https://127.0.0.1/book/")

    @Test
    fun desktopBridgeRefusesTheContactRoundBeforeAnyNativeCall() = runBlocking {
        // Reads the change counter first, so the test can prove that prepare raised it.
        val before = bindings.changes.value
        val binding = bindings.prepare(source, DavDeviceDirection.BOTH, "Kontakte", DavDeviceContactSetup("local", "book", "user"))
        assertTrue(bindings.changes.value > before)
        assertEquals("Kontakte (${binding.id})", binding.nativeAccountName)
        val gateway = defaultAddressBookGateway()
        val controller = DavDeviceContactController(bindings, "device-1", repository, gateway)
        // The desktop containers report no device address books, so the round stops at the safety check.
        assertEquals("device.bridge.unavailable", controller.safetyFailure(defaultDavDeviceContainers(), binding)?.message)
        // synchronize raises the same message as an IllegalStateException, and the final assert
        // shows the binding was left untouched.
        assertEquals("device.bridge.unavailable", assertFailsWith<IllegalStateException> { controller.synchronize(binding.id) }.message)
        val activation = DavDeviceContactActivation(bindings, "device-1", repository, gateway, controller)
        // Activation review goes through the same controller and fails with the same exception
        // type.
        assertFailsWith<IllegalStateException> { activation.review("book", DavDeviceDirection.DAV_TO_DEVICE) }
        // Nothing was written by the refused round.
        assertEquals(binding, bindings.get(binding.id))
    }

    @Test
    fun recoveryChoiceOnAStaleReviewIsRefusedAndDeviceChoiceSetsTheWriteAside() = runBlocking {
        // prepare is called without a setup here; the write carries the binding's generation and
        // starts as NOT_APPLIED.
        val prepared = bindings.prepare(source, DavDeviceDirection.BOTH, "Kontakte")
        val write = DavDeviceOperation(newCalendarRecordId(), prepared.generation, DavDeviceOperationKind.PULL_UPSERT,
            DavDeviceOperationOrigin.USER_CHANGE, "contact-1", state = DavDeviceOperationState.NOT_APPLIED)
        // The bridge stores the write in the binding and returns the updated binding that holds
        // it.
        val binding = DavDeviceBridge(bindings, "device-1").enqueue(prepared, write)
        val controller = DavDeviceContactController(bindings, "device-1", repository, defaultAddressBookGateway())
        // Builds a recovery review in which only the operation varies between calls, so the
        // refusal below depends on the operation's state alone.
        fun review(operation: DavDeviceOperation) = DavDeviceContactRecoveryReview(binding.id, operation, "", "", "", null,
            false, null, false, null, null, false, null, false, true)
        // This review shows the write as PREPARED, while the stored write is NOT_APPLIED, so
        // resolveRecovery rejects it with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> {
            controller.resolveRecovery(review(write.copy(state = DavDeviceOperationState.PREPARED)), DavDeviceContactRecoveryChoice.DEVICE)
        }
        controller.resolveRecovery(review(write), DavDeviceContactRecoveryChoice.DEVICE)
        // Choosing DEVICE on the matching review keeps the write but marks it SUSPENDED; single()
        // also proves no other operation was added.
        assertEquals(DavDeviceOperationState.SUSPENDED, bindings.get(binding.id)!!.operations.single().state)
    }

    @Test
    fun removingABookWithoutDeviceBindingRemovesItsCardDavConnection() = runBlocking {
        // connectCardDav stores a new book with its server source in this test's repository.
        val book = repository.connectCardDav("Server", AddressBookSource("https://127.0.0.1:5232/user/book/", "user", "pass"))
        val controller = DavDeviceContactController(bindings, "device-1", repository, defaultAddressBookGateway())
        val management = DavDeviceContactManagement(bindings, "device-1", repository, controller)
        // other is a binding prepared from the shared source, and no book is tied to it.
        val other = bindings.prepare(source, DavDeviceDirection.BOTH, "Kontakte")
        // The caller expected a binding the book does not have: nothing is removed.
        assertFailsWith<IllegalArgumentException> { management.removeConnection(book, DavDeviceStopAction.KEEP, "Server", false, other) }
        // With null as the expected binding, the expectation matches the book, so removal goes
        // ahead and returns true.
        assertTrue(management.removeConnection(book, DavDeviceStopAction.KEEP, "Server", false, null))
        assertTrue(repository.books().none { it.id == book.id })
    }

    @Test
    fun pendingReconnectOfAnUnseededBindingIsNotConfirmedButCancelledBackToDetached() = runBlocking {
        val setup = DavDeviceContactSetup("local", "book", "user")
        val prepared = bindings.prepare(source, DavDeviceDirection.BOTH, "Kontakte", setup)
        // A CONFIRMED CREATE_CONTAINER operation whose payload is the encoded setup; cancel later
        // reads this setup back.
        val create = DavDeviceOperation(newCalendarRecordId(), 1, DavDeviceOperationKind.CREATE_CONTAINER,
            DavDeviceOperationOrigin.ADMINISTRATION, payloadReference = setup.encode(), state = DavDeviceOperationState.CONFIRMED)
        // Replaces the prepared binding with a DETACHED one at revision 1 that holds only the
        // create and has its contact source released.
        val detached = bindings.replace(prepared, prepared.copy(phase = DavDevicePhase.DETACHED, revision = 1,
            provider = DavDeviceProvider(DAV_DEVICE_CONTACT_ACCOUNT_TYPE, "Kontakte"), operations = listOf(create), contactSourceReleased = true))
        val digest = "0".repeat(64)
        // The new target points at bookId other with direction DAV_TO_DEVICE.
        val connection = DavDeviceContactConnection(setup, setup.copy(bookId = "other"), DavDeviceDirection.DAV_TO_DEVICE, digest, digest, digest, emptyList())
        val operation = DavDeviceOperation(newCalendarRecordId(), 2, DavDeviceOperationKind.CONFIGURE_CALENDAR,
            DavDeviceOperationOrigin.ADMINISTRATION, payloadReference = connection.encode())
        // Raises generation and revision to 2 and appends the CONFIGURE_CALENDAR operation; the
        // transition check must accept this step before it is stored.
        val pending = detached.copy(generation = 2, revision = 2, operations = detached.operations + operation)
        assertTrue(davDeviceContactConnectionTransition(detached, pending))
        bindings.replace(detached, pending)
        val reconnect = DavDeviceContactReconnect(bindings, "device-1", repository, defaultAddressBookGateway())
        // Confirming needs a complete first copy; the binding never had one.
        assertFailsWith<IllegalArgumentException> { reconnect.resume(pending.id) }
        // cancel returns the stored binding: phase back to DETACHED, the appended operation
        // suspended, and the setup still the one from the create.
        val cancelled = reconnect.cancel(pending.id)
        assertEquals(DavDevicePhase.DETACHED, cancelled.phase)
        assertEquals(DavDeviceOperationState.SUSPENDED, cancelled.operations.last().state)
        assertEquals(setup, cancelled.contactSetup())
    }

    @Test
    fun stopRecoverySettlesAWriteInFlightThatANativeRowCarries() = runBlocking {
        val setup = DavDeviceContactSetup("local", "book", "user")
        val prepared = bindings.prepare(source, DavDeviceDirection.BOTH, "Kontakte", setup)
        // The provider uses the binding's own native account name, so the row below matches it by
        // account type and account name.
        val provider = DavDeviceProvider(DAV_DEVICE_CONTACT_ACCOUNT_TYPE, prepared.nativeAccountName)
        val create = DavDeviceOperation(newCalendarRecordId(), 1, DavDeviceOperationKind.CREATE_CONTAINER,
            DavDeviceOperationOrigin.ADMINISTRATION, payloadReference = setup.encode(), state = DavDeviceOperationState.CONFIRMED)
        // A write in DISPATCHING at generation 1: it was sent, but no outcome was recorded.
        val write = DavDeviceOperation(newCalendarRecordId(), 1, DavDeviceOperationKind.PULL_UPSERT,
            DavDeviceOperationOrigin.USER_CHANGE, "contact-1", state = DavDeviceOperationState.DISPATCHING)
        val stopping = bindings.replace(prepared, prepared.copy(phase = DavDevicePhase.STOPPING, stopAction = DavDeviceStopAction.KEEP, revision = 1,
            provider = provider, operations = listOf(create, write)))
        val row = DavDeviceContactRow.of(mapOf("_id" to DavDeviceContactValue.integer(7),
            "account_type" to DavDeviceContactValue.text(provider.accountType),
            "account_name" to DavDeviceContactValue.text(provider.accountName), "data_set" to DavDeviceContactValue.text(null),
            "version" to DavDeviceContactValue.integer(1), "dirty" to DavDeviceContactValue.integer(0),
            "deleted" to DavDeviceContactValue.integer(0), "sync3" to DavDeviceContactValue.text(write.id)))
        // The writer only reports the row; apply fails through error, so recovery must settle the
        // write without writing anything to the device.
        val writer = object : DavDeviceContactNativeWriter {
            override suspend fun inspect(binding: DavDeviceBinding) = DavDeviceContactInventory.create(binding, listOf(row), emptyList())
            override suspend fun apply(request: DavDeviceContactNativeWrite, beforeApply: suspend () -> Unit) = error("no write")
        }
        val controller = DavDeviceContactController(bindings, "device-1", repository, defaultAddressBookGateway(), writer = writer)
        // The device row carries the write's id, so the write reached the device and the stop can go on.
        assertTrue(controller.recoverStopped(stopping.id))
        // last() is the DISPATCHING write, which recovery has now marked CONFIRMED.
        assertEquals(DavDeviceOperationState.CONFIRMED, bindings.get(stopping.id)!!.operations.last().state)
    }
}
