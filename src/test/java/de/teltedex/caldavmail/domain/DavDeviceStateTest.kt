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
        assertFailsWith<IllegalArgumentException> { DavDeviceSource.decode(CollectionFields.encode("device-1", "CALENDAR")) }

        val review = DavCalendarConnectionChange("account:1", "account:2", reviewOnly = true)
        assertEquals(review, DavCalendarConnectionChange.decode(review.encode()))
        // Only the canonical form is read: a v1 record carrying the review marker is refused.
        assertFailsWith<IllegalArgumentException> {
            DavCalendarConnectionChange.decode(CollectionFields.encode("dav-calendar-connection-v1", "account:1", "account:2", "1"))
        }

        assertFailsWith<IllegalArgumentException> { DavDeviceContactSetup("cloud", "book", "user").encode() }
        assertFailsWith<IllegalArgumentException> {
            DavDeviceProvider(DAV_DEVICE_CALENDAR_ACCOUNT_TYPE, "MOrga", calendarId = null).validate(DavDeviceKind.CALENDAR)
        }
    }

    @Test
    fun directionChangeKeepsBaselineOnlyWithCompleteInventoriesAndNoProblems() {
        fun plan(remote: String?, problems: List<DavDeviceCalendarSyncProblem>) = DavDeviceCalendarDirectionPlan(
            "id", 1, 0, DavDeviceDirection.BOTH, DavDeviceDirection.DAV_TO_DEVICE, "n1", remote, problems,
        ) {}
        assertTrue(plan("r1", emptyList()).unchangedBaseline)
        assertFalse(plan(null, emptyList()).unchangedBaseline)
        assertFalse(plan("r1", listOf(DavDeviceCalendarSyncProblem("device.calendar.source_changed"))).unchangedBaseline)
    }

    @Test
    fun desktopBridgeOffersNoDeviceCalendars() = runBlocking {
        val gateway = defaultDeviceCalendarGateway()
        assertTrue(gateway.calendars().isEmpty())
        val calendar = CalendarCollection("device://phone/7", "Telefon")
        assertEquals(DeviceCalendarAddress("phone", 7), deviceCalendarAddress(calendar.url))
        val refused = assertFailsWith<DeviceCalendarRemovalException> { gateway.reviewRemoval(calendar) }
        assertEquals(DeviceCalendarRemovalFailure.UNSUPPORTED, refused.reason)
    }

    @Test
    fun mappingCodecRoundTripsAndRefusesBlankKeys() {
        val mapping = DavDeviceMapping("event:1", "https://127.0.0.1/cal/a.ics", "7", "etag-1", "3", "projection")
        assertEquals(mapping, DavDeviceMapping.decode(mapping.encode()))
        assertFailsWith<IllegalArgumentException> {
            DavDeviceMapping.decode(CollectionFields.encode("event:1", "a.ics", " ", "", "", "", ""))
        }
    }

    @Test
    fun reconnectReconcilesOnlyDirectionProblemsWithCompleteInventories() {
        val account = DavDeviceCalendarReviewAccount(
            "id", 1, DavDeviceSource("device-1", DavDeviceKind.CALENDAR, "account:1", "https://127.0.0.1/cal/"), "account:1",
        )
        fun plan(remote: String?, reason: String) = DavDeviceCalendarReconnectPlan(account, DavDeviceCalendarDirectionPlan(
            "id", 1, 0, DavDeviceDirection.BOTH, DavDeviceDirection.BOTH, "n1", remote, listOf(DavDeviceCalendarSyncProblem(reason)),
        ) {})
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
        assertEquals(DavDevicePhase.DETACHED, bindings.get(active.id)?.phase)
    }
}
