/*
 * Tests the keep review, unmapped retention and keep-request actions for a calendar bound to a
 * device, using map-backed storage and a fake provider that shows one calendar row. active() moves
 * a freshly prepared binding to ACTIVE with provider calendar 7, so the review finds a device
 * calendar that matches the binding and holds no entries. The retention test checks the refusals
 * and that they leave the stored binding untouched. The last test checks which of confirm, observe
 * and cancel davDeviceKeepActions offers for each operation state, and for a switching binding.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.ui.DavDeviceKeepActions
import de.teltedex.caldavmail.ui.davDeviceKeepActions
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DavDeviceCalendarKeepTest {
    /**
     * One map backs both the bindings and the original documents.
     */
    private val storage = object : SecureTextStorage {
        val files = HashMap<String, String>()
        override suspend fun read(name: String) = files[name]
        override suspend fun write(name: String, value: String) { files[name] = value }
        override suspend fun delete(name: String) { files.remove(name) }
    }
    private val bindings = EncryptedDavDeviceBindings(storage)
    private val originals = CalendarOriginalDocuments(storage)
    private val account = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "https://127.0.0.1/cal/", accountId = "account:1")
    /**
     * Reader for device-1 with one account on account:1 and a loader that returns no entries, so
     * the server side is empty.
     */
    private val reader = DavDeviceCalendarSourceReader(bindings, "device-1", { listOf(account) }) { _, _ -> emptyList() }
    private val contents = object : DavDeviceCalendarContents {
        // Inventory of a single calendar row with _id 7, cal_sync1 equal to the binding id, and
        // the binding's account type and native account name; the remaining lists are empty.
        override suspend fun inventory(binding: DavDeviceBinding) = DavDeviceCalendarInventory.create(
            binding,
            DavDeviceCalendarRow.of(mapOf("_id" to "7", "cal_sync1" to binding.id,
                "account_type" to DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, "account_name" to binding.nativeAccountName)),
            emptyList(), emptyList(), emptyList(), emptyList(),
        )
    }

    private suspend fun active(): DavDeviceBinding {
        // prepare creates the binding for the source; replace swaps in a copy at revision 1 with
        // the seed complete, inventory revision n1 and provider calendar 7, which matches the fake
        // row's _id.
        val prepared = bindings.prepare(DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/"), DavDeviceDirection.BOTH)
        return bindings.replace(prepared, prepared.copy(
            phase = DavDevicePhase.ACTIVE, revision = 1, initialSeedComplete = true, inventoryRevision = "n1",
            provider = DavDeviceProvider(DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, prepared.nativeAccountName, 7),
        ))
    }

    @Test
    fun keepReviewOffersNothingWithoutDeviceChangesAndRefusesAStaleGeneration(): Unit = runBlocking {
        val binding = active()
        val review = DavDeviceCalendarKeepReview(bindings, "device-1", reader, originals, contents)
        // Reviewing at the binding's current generation finds neither choices nor problems,
        // because neither side has entries.
        val result = review.review(binding.id, binding.generation)
        assertTrue(result.choices.isEmpty() && result.problems.isEmpty())
        // A generation one past the stored one is refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { review.review(binding.id, binding.generation + 1) }
    }

    @Test
    fun unmappedEntriesAreRetainedOnlyDuringAConnectionReview() = runBlocking {
        val binding = active()
        val retention = DavDeviceCalendarUnmappedRetention(bindings, "device-1", reader, originals, contents)
        // An active binding has no connection review to decide on.
        assertFailsWith<IllegalArgumentException> { retention.prepare(binding.id, binding.generation, "https://127.0.0.1/cal/a.ics", "") }
        // A retention names either a server resource or a native series, never both.
        assertFailsWith<IllegalArgumentException> { retention.prepare(binding.id, binding.generation, "https://127.0.0.1/cal/a.ics", "5") }
        // Both refused prepares leave the stored binding equal to the one that active() returned.
        assertEquals(binding, bindings.get(binding.id))
    }

    @Test
    fun keptRequestsOfferConfirmAndCancelUntilDispatchedThenOnlyObservation() {
        val source = DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/")
        val binding = DavDeviceBinding("b", source, DavDeviceDirection.BOTH, phase = DavDevicePhase.ACTIVE)
        // Builds a kept request for resource a.ics in the given state, on the ACTIVE binding
        // unless another binding is passed.
        fun actions(state: DavDeviceOperationState, on: DavDeviceBinding = binding) = davDeviceKeepActions(on, DavDeviceCalendarKeptRequest(
            "r", DavDeviceCalendarKeptSnapshot(source, "b", 1, "https://127.0.0.1/cal/a.ics", "", "", emptyMap(),
                CalendarOriginalReference("o", "g", 1, 1), "\"e\"", "n1", emptySet()), state))
        assertEquals(DavDeviceKeepActions(confirm = true, observe = false, cancel = true), actions(DavDeviceOperationState.PREPARED))
        assertEquals(DavDeviceKeepActions(true, false, true), actions(DavDeviceOperationState.NOT_APPLIED))
        // While dispatching, only observe is offered; confirm and cancel are no longer available.
        assertEquals(DavDeviceKeepActions(false, true, false), actions(DavDeviceOperationState.DISPATCHING))
        // A confirmed request offers no action at all.
        assertEquals(DavDeviceKeepActions(false, false, false), actions(DavDeviceOperationState.CONFIRMED))
        // A switching binding without a connection review takes no new keep decision.
        assertEquals(DavDeviceKeepActions(false, false, false), actions(DavDeviceOperationState.PREPARED, binding.copy(phase = DavDevicePhase.SWITCHING)))
    }
}
