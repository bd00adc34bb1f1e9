/*
 * Checks the encrypted queue of pending calendar changes against an in-memory text storage. Two
 * saves of one event collapse into one entry that holds the later version, and a delete replaces a
 * pending save. A failure record survives building a second queue over the same storage. A draft
 * deleted before upload leaves no entry. A queued series move refuses further saves of that series
 * and accepts a fingerprint only for its own entry id.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The offline queue of calendar changes: one entry per event, deletes replace saves, series moves block. */
class CalendarMutationQueueTest {
    /**
     * Map-backed SecureTextStorage; the reload case depends on passing this same instance to a
     * second queue, which then reads what the first one wrote.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    private val calendar = CalendarCollection("https://dav.localhost/cal/", "Kalender")
    /**
     * An event as it looks once known on the server: it carries a uid, a resource id and an etag,
     * unlike the blanked draft in the second test.
     */
    private val event = CalendarEvent(
        uid = "e1", calendarId = calendar.url, title = "Planung", description = "", location = "",
        startEpochMillis = 1_000L, endEpochMillis = 2_000L, timeZoneId = "UTC", organizer = "", attendees = emptyList(),
        sequence = 0, resourceId = "https://dav.localhost/cal/e1.ics", etag = "\"1\"",
    )

    @Test
    fun savesCollapseDeletesReplaceAndStateSurvivesAReload() = runBlocking<Unit> {
        val storage = MemoryStorage()
        val queue = EncryptedCalendarMutationQueue(storage)
        queue.enqueueSave("me@localhost", calendar, calendar.url, event)
        queue.enqueueSave("me@localhost", calendar, calendar.url, event.copy(title = "Planung 2"))
        // single() fails unless both saves of uid e1 ended in one entry, and the title check shows
        // that the later save replaced the earlier one.
        val save = queue.pending().single()
        assertEquals("Planung 2", save.event.title)

        queue.recordFailure(save.id, "offline")
        // A new queue over the same storage must report attempt count 1 and the error text, so
        // recordFailure has to write to storage and not only change the first queue's memory.
        val failed = EncryptedCalendarMutationQueue(storage).pending().single()
        assertEquals(1 to "offline", failed.attemptCount to failed.lastError)

        queue.enqueueDelete("me@localhost", calendar, calendar.url, event)
        assertEquals(listOf(CalendarMutationType.DELETE), queue.pending().map { it.type })
    }

    @Test
    fun aNeverUploadedDraftLeavesNothingBehindWhenDeleted() = runBlocking<Unit> {
        val queue = EncryptedCalendarMutationQueue(MemoryStorage())
        // Blank uid, resourceId and etag mark a never-uploaded draft; the queue hands back a copy
        // with a generated uid, and the delete below has to use that returned copy to find the
        // entry.
        val draft = queue.enqueueSave("me@localhost", calendar, calendar.url, event.copy(uid = "", resourceId = "", etag = ""))
        assertTrue(draft.uid.startsWith("morga-pending-"))
        queue.enqueueDelete("me@localhost", calendar, calendar.url, draft)
        assertEquals(emptyList(), queue.pending())
    }

    @Test
    fun aPendingSeriesMoveBlocksSavesAndTakesNoFingerprintOnOtherEntries() = runBlocking<Unit> {
        val queue = EncryptedCalendarMutationQueue(MemoryStorage())
        val series = event.copy(recurrenceRule = "FREQ=WEEKLY", etag = "\"abc\"")
        queue.enqueueSeriesMove("me@localhost", calendar, calendar.url, series)
        assertFailsWith<IllegalStateException> { queue.enqueueSave("me@localhost", calendar, calendar.url, series) }
        // The refused save added nothing, so the move is still the only pending entry.
        val move = queue.pending().single()
        queue.recordSeriesFingerprint(move.id, "ZmluZ2VycHJpbnQ=", false)
        assertEquals("ZmluZ2VycHJpbnQ=", queue.pending().single().seriesFingerprint)
        // An id that matches no pending entry raises IllegalStateException instead of being
        // ignored.
        assertFailsWith<IllegalStateException> { queue.recordSeriesFingerprint("other", "x", false) }
    }
}
