/*
 * Checks that the invitation preview reads the user's own stored calendar. A CalDAV source is
 * filled with two events, and watchInvitationChanges loads a window of it into a state.
 * invitationPreviewConflicts then counts the overlaps with the invitation. The stored copy of the
 * invitation must be found even though it lies outside the loaded window.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.EncryptedCalendarEventStore
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.invitationPreviewConflicts
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** The reader's invitation preview reads the own calendar, finds the busy time and the stored copy. */
class InvitationCalendarPreviewTest {
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    private val url = "https://localhost:5232/user/calrest2/"
    /**
     * Builds a UTC event in the test calendar whose title equals its uid and whose resource id is
     * the calendar URL followed by uid.ics.
     */
    private fun event(uid: String, start: Long, end: Long) = CalendarEvent(
        uid = uid, calendarId = url, title = uid, description = "", location = "", startEpochMillis = start,
        endEpochMillis = end, timeZoneId = "UTC", organizer = "", attendees = emptyList(), sequence = 0,
        resourceId = "$url$uid.ics", etag = "\"1\"",
    )

    @Test
    fun theOwnCalendarMakesTheInvitationBusyAndShowsItsStoredCopy() = runBlocking<Unit> {
        val store = EncryptedCalendarEventStore(MemoryStorage())
        // The source spans 0 to 20,000,000 ms: runde at 3,600,000–7,200,000 (hour 1 to 2) and the
        // stored einladung at 12,000,000–13,000,000.
        store.refreshCalDavSource(url, "calrest2", 0L, 20_000_000L) {
            listOf(event("runde", 3_600_000L, 7_200_000L), event("einladung", 12_000_000L, 13_000_000L))
        }
        val local = mutableStateOf(InvitationPreviewData())
        // The window 0–10,000,000 ms covers runde but not the stored einladung, and the uid asks
        // for that invitation's stored copy.
        watchInvitationChanges(store, setOf(url), CalendarWindow(0L, 10_000_000L, "", 0, 1), "einladung", local)
        // The invitation runs 5,400,000–9,000,000 ms (1.5 to 2.5 hours), overlapping runde from
        // 1.5 to 2 hours; the calendar id marks it as a preview copy.
        val invitation = event("einladung", 5_400_000L, 9_000_000L).copy(calendarId = "@invitation-preview")
        val plan = InvitationPreviewPlan(invitation, listOf(invitation), 0L, 10_000_000L, false, false)
        // The third argument says whether the loaded events are usable: ready and not failed.
        val conflicts = invitationPreviewConflicts(plan, local.value.events, local.value.ready && !local.value.failed)
        assertEquals(1, conflicts.conflicts)
        // The stored copy lies outside the shown window and is still found.
        assertEquals(listOf("einladung"), local.value.stored.map { it.uid })
    }
}
