/*
 * Tests the persisted state of device calendar bindings and the parts that act on it. It covers
 * record codecs and their refusals, when a direction-change plan keeps its baseline and when a
 * reconnect plan can reconcile, the desktop gateway and containers without device calendars,
 * resuming a confirmed direction switch, and a device deletion on a server-to-device binding.
 * Bindings live in EncryptedDavDeviceBindings over map-backed storage; each test moves a prepared
 * binding to ACTIVE or SWITCHING through replace before running the component under test. The
 * direction and reconnect plans are built directly from revisions and problem lists, with no
 * storage behind them.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.ui.DavDeviceCalendarDeletionResult
import de.teltedex.caldavmail.ui.delete
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class DavDeviceStateTest {
    @Test
    fun bindingStateCodecsRoundTripAndRejectForeignRecords() {
        val source = DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/")
        assertEquals(source, DavDeviceSource.decode(source.encode()))
        // Two plain fields do not form a source record, so decode raises IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { DavDeviceSource.decode(CollectionFields.encode("device-1", "CALENDAR")) }

        val review = DavCalendarConnectionChange("account:1", "account:2", reviewOnly = true)
        // The reviewOnly flag survives its own canonical encoding.
        assertEquals(review, DavCalendarConnectionChange.decode(review.encode()))
        // Only the canonical form is read: a v1 record carrying the review marker is refused.
        assertFailsWith<IllegalArgumentException> {
            DavCalendarConnectionChange.decode(CollectionFields.encode("dav-calendar-connection-v1", "account:1", "account:2", "1"))
        }

        // This contact setup is refused already at encode time, before any decode.
        assertFailsWith<IllegalArgumentException> { DavDeviceContactSetup("cloud", "book", "user").encode() }
        assertFailsWith<IllegalArgumentException> {
            // A calendar provider with no calendar id fails validation for the CALENDAR kind.
            DavDeviceProvider(DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, "MOrga", calendarId = null).validate(DavDeviceKind.CALENDAR)
        }
    }

    @Test
    fun directionChangeKeepsBaselineOnlyWithCompleteInventoriesAndNoProblems() {
        // Plan from BOTH to DAV_TO_DEVICE with device inventory revision n1; remote is the server
        // inventory revision, and null counts as an incomplete inventory.
        fun plan(remote: String?, problems: List<DavDeviceCalendarSyncProblem>) = DavDeviceCalendarDirectionPlan(
            "id", 1, 0, DavDeviceDirection.BOTH, DavDeviceDirection.DAV_TO_DEVICE, "n1", remote, problems,
        ) {}
        assertTrue(plan("r1", emptyList()).unchangedBaseline)
        assertFalse(plan(null, emptyList()).unchangedBaseline)
        // A source_changed problem drops the baseline even with both revisions present.
        assertFalse(plan("r1", listOf(DavDeviceCalendarSyncProblem("device.calendar.source_changed"))).unchangedBaseline)
    }

    @Test
    fun desktopBridgeOffersNoDeviceCalendars() = runBlocking {
        // The default gateway lists no device calendars.
        val gateway = defaultDeviceCalendarGateway()
        assertTrue(gateway.calendars().isEmpty())
        val calendar = CalendarCollection("device://phone/7", "Telefon")
        assertEquals(DeviceCalendarAddress("phone", 7), deviceCalendarAddress(calendar.url))
        // Reviewing removal raises DeviceCalendarRemovalException with reason UNSUPPORTED.
        val refused = assertFailsWith<DeviceCalendarRemovalException> { gateway.reviewRemoval(calendar) }
        assertEquals(DeviceCalendarRemovalFailure.UNSUPPORTED, refused.reason)
    }

    @Test
    fun mappingCodecRoundTripsAndRefusesBlankKeys() {
        val mapping = DavDeviceMapping("event:1", "https://127.0.0.1/cal/a.ics", "7", "etag-1", "3", "projection")
        // A mapping with all six fields filled round-trips unchanged.
        assertEquals(mapping, DavDeviceMapping.decode(mapping.encode()))
        assertFailsWith<IllegalArgumentException> {
            // A seven-field record whose third field is blank is refused with
            // IllegalArgumentException.
            DavDeviceMapping.decode(CollectionFields.encode("event:1", "a.ics", " ", "", "", "", ""))
        }
    }

    @Test
    fun reconnectReconcilesOnlyDirectionProblemsWithCompleteInventories() {
        // Review account for binding id at generation 1 whose source and target account are both
        // account:1.
        val account = DavDeviceCalendarReviewAccount(
            "id", 1, DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/"), "account:1",
        )
        fun plan(remote: String?, reason: String) = DavDeviceCalendarReconnectPlan(account, DavDeviceCalendarDirectionPlan(
            "id", 1, 0, DavDeviceDirection.BOTH, DavDeviceDirection.BOTH, "n1", remote, listOf(DavDeviceCalendarSyncProblem(reason)),
        ) {})
        // Only the local_changes direction problem with both revisions present can be reconciled;
        // a missing remote revision or a source_changed problem blocks it.
        assertTrue(plan("r1", "device.calendar.direction.local_changes").canReconcile)
        assertFalse(plan(null, "device.calendar.direction.local_changes").canReconcile)
        assertFalse(plan("r1", "device.calendar.source_changed").canReconcile)
    }

    @Test
    fun desktopSyncRoundFindsNoDeviceAndStopKeepsTheCopies() = runBlocking {
        val storage = object : SecureTextStorage {
            val files = HashMap<String, String>()
            override suspend fun read(name: String) = files[name]
            override suspend fun write(name: String, value: String) { files[name] = value }
            override suspend fun delete(name: String) { files.remove(name) }
        }
        val bindings = EncryptedDavDeviceBindings(storage)
        val source = DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/")
        val prepared = bindings.prepare(source, DavDeviceDirection.BOTH)
        val provider = DavDeviceProvider(DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, prepared.nativeAccountName, 7)
        val active = bindings.replace(prepared, prepared.copy(
            phase = DavDevicePhase.ACTIVE, revision = 1, provider = provider, initialSeedComplete = true, inventoryRevision = "n1",
        ))
        // Reader built from the bindings and the device key alone, with no account list or loader.
        val sync = DavDeviceCalendarSync(bindings, "device-1", DavDeviceCalendarSourceReader(bindings, "device-1"), CalendarOriginalDocuments(storage))
        // The round starts only on a device that has containers; the desktop bridge has none.
        assertEquals(listOf("device.calendar.device_unavailable"), sync.sync(active.id, active.generation).problems.map { it.reasonKey })
        val management = DavDeviceCalendarManagement(bindings, "device-1")
        // Deleting the device copies needs the calendar permission, which the desktop never grants.
        assertFalse(management.stop(active.id, DavDeviceStopAction.DELETE, allowPermissionPrompt = true))
        assertEquals(DavDevicePhase.ACTIVE, bindings.get(active.id)?.phase)
        // The settings' delete goes through deleteBinding and reports the missing permission.
        assertEquals(DavDeviceCalendarDeletionResult.Failure("dav_device.permission"), management.delete(active, defaultDavDeviceContainers()))
        // Keeping them only detaches the binding.
        assertTrue(management.stop(active.id, DavDeviceStopAction.KEEP))
        // KEEP returns true and the binding ends DETACHED, not deleted.
        assertEquals(DavDevicePhase.DETACHED, bindings.get(active.id)?.phase)
    }

    @Test
    fun resumeFinishesAConfirmedDirectionSwitch() = runBlocking {
        val storage = object : SecureTextStorage {
            val files = HashMap<String, String>()
            override suspend fun read(name: String) = files[name]
            override suspend fun write(name: String, value: String) { files[name] = value }
            override suspend fun delete(name: String) { files.remove(name) }
        }
        val bindings = EncryptedDavDeviceBindings(storage)
        val source = DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/")
        val account = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "https://127.0.0.1/cal/", accountId = "account:1")
        // Payload records the switch from BOTH to DAV_TO_DEVICE together with this setup and the
        // principal URL that the principal reader returns below.
        val setup = DavDeviceCalendarSetup()
        val payload = DavDeviceCalendarDirectionPayload(source, DavDeviceDirection.BOTH, DavDeviceDirection.DAV_TO_DEVICE, setup, principalUrl = "https://127.0.0.1/me/")
        // Operation with a random id, generation 1, kind CONFIGURE_CALENDAR and origin
        // ADMINISTRATION, already CONFIRMED and carrying the encoded payload.
        val op = DavDeviceOperation(java.util.UUID.randomUUID().toString(), 1, DavDeviceOperationKind.CONFIGURE_CALENDAR, DavDeviceOperationOrigin.ADMINISTRATION,
            payloadReference = payload.encode(), state = DavDeviceOperationState.CONFIRMED)
        val prepared = bindings.prepare(source, DavDeviceDirection.BOTH)
        // The SWITCHING binding keeps direction BOTH with pendingDirection DAV_TO_DEVICE, and
        // holds the confirmed operation with its generation set to the binding's own.
        val switching = bindings.replace(prepared, prepared.copy(
            phase = DavDevicePhase.SWITCHING, revision = 1, initialSeedComplete = true, inventoryRevision = "n1",
            provider = DavDeviceProvider(DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, prepared.nativeAccountName, 7),
            pendingDirection = DavDeviceDirection.DAV_TO_DEVICE, operations = listOf(op.copy(generation = prepared.generation)),
        ))
        // The device calendar as the confirmed switch left it: the target's access, token and marker.
        val contents = object : DavDeviceCalendarContents {
            // Owner, token and marker are computed with setup.owner, setup.token on a
            // DAV_TO_DEVICE copy and davCalendarDirectionMarker on the stored operation, so the
            // row matches the values those functions give for the switch.
            override suspend fun inventory(binding: DavDeviceBinding) = DavDeviceCalendarInventory.create(binding, DavDeviceCalendarRow.of(mapOf(
                "_id" to "7", "cal_sync1" to binding.id, "account_type" to DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, "account_name" to binding.nativeAccountName,
                "ownerAccount" to setup.owner(binding), "maxReminders" to "5", "allowedReminders" to "1", "calendar_access_level" to "200",
                "cal_sync2" to setup.token(binding.copy(direction = DavDeviceDirection.DAV_TO_DEVICE)),
                "cal_sync3" to davCalendarDirectionMarker(binding, switching.operations.single()),
            )), emptyList(), emptyList(), emptyList(), emptyList())
        }
        // Containers that report support and permission, inspect the calendar as present with the
        // binding's provider, and throw on any creation, so the resume has to work with the
        // existing calendar.
        val containers = object : DavDeviceContainers {
            override val supported = true
            override val deviceKey = "device-1"
            override suspend fun hasPermission(kind: DavDeviceKind) = true
            override suspend fun requestPermission(kind: DavDeviceKind) = true
            override suspend fun inspect(binding: DavDeviceBinding) = DavDeviceContainerState(true, binding.provider, true)
            override suspend fun create(binding: DavDeviceBinding, displayName: String, color: Int) = error("no creation")
            override suspend fun delete(binding: DavDeviceBinding) = Unit
        }
        val reader = DavDeviceCalendarSourceReader(bindings, "device-1", { listOf(account) }) { _, _ -> emptyList() }
        // The principal reader returns a fixed identity whose URL equals the payload's
        // principalUrl.
        val controller = DavDeviceCalendarDirectionController(bindings, "device-1", reader, CalendarOriginalDocuments(storage), contents,
            containers = containers, principalReader = { _, _ -> CalendarPrincipalIdentity("https://127.0.0.1/me/", emptySet(), false, true, true) })
        // Before resuming, the operation gets the expected remote version from the reader's
        // inventory and the expected provider version from beforeRevision on the fake inventory,
        // so resume compares against the same state it now finds.
        val planned = switching.operations.single().let {
            it.copy(expectedRemoteVersion = reader.inventory(switching.id, switching.generation).revision,
                expectedProviderVersion = controller.beforeRevision(switching, it, contents.inventory(switching)))
        }
        // Stores the planned operation, since resume reads the binding back from bindings by id.
        bindings.replace(switching, switching.copy(operations = listOf(planned)))
        // Resume runs at the generation the binding has held since prepare.
        val result = controller.resume(switching.id, switching.generation)
        assertEquals(emptyList(), result.problems)
        // The binding leaves SWITCHING in the new direction.
        assertEquals(DavDevicePhase.ACTIVE, result.binding?.phase)
        assertEquals(DavDeviceDirection.DAV_TO_DEVICE, result.binding?.direction)
        // The pending direction is cleared once the switch is done.
        assertEquals(null, result.binding?.pendingDirection)
    }

    @Test
    fun aDeviceDeletionIsNotPushedAgainstAServerToDeviceBinding() = runBlocking {
        val storage = object : SecureTextStorage {
            val files = HashMap<String, String>()
            override suspend fun read(name: String) = files[name]
            override suspend fun write(name: String, value: String) { files[name] = value }
            override suspend fun delete(name: String) { files.remove(name) }
        }
        val bindings = EncryptedDavDeviceBindings(storage)
        // Prepared as one-way from server to device.
        val prepared = bindings.prepare(DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/"), DavDeviceDirection.DAV_TO_DEVICE)
        val active = bindings.replace(prepared, prepared.copy(
            phase = DavDevicePhase.ACTIVE, revision = 1, initialSeedComplete = true, inventoryRevision = "n1",
            provider = DavDeviceProvider(DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, prepared.nativeAccountName, 7),
        ))
        // Push-delete component over the same bindings and storage, with a reader built from the
        // bindings and device key only.
        val delete = DavDeviceCalendarPushDelete(bindings, "device-1", DavDeviceCalendarSourceReader(bindings, "device-1"), CalendarOriginalDocuments(storage))
        // The round hands over a resource deleted on the device; one-way from the server, nothing is pushed.
        assertEquals(DavDeviceCalendarPushDeleteResult.Unchanged, delete.push(active.id, active.generation, "https://127.0.0.1/cal/a.ics"))
        // The stored binding is unchanged in every field, so no operation or revision was added.
        assertEquals(active, bindings.get(active.id))
    }
}
