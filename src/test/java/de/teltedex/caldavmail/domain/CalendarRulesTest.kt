/*
 * Exercises the calendar rules on events in Europe/Berlin. It covers weekly expansion across a
 * daylight-saving switch, exception dates, cancellations taken over from a cancelled master, and a
 * write-then-read round trip through a calendar file. It also covers the event store codec and the
 * MOrga source-id and definition codecs. Every time is built with at(), so the expected values are
 * local wall-clock times and not fixed UTC offsets.
 */
package de.teltedex.caldavmail.domain

import java.time.LocalDateTime
import java.time.ZoneId
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

class CalendarRulesTest {
    private val berlin = ZoneId.of("Europe/Berlin")
    /**
     * Reads the text as Berlin local time: 09:00 is 08:00 UTC in winter and 07:00 UTC in summer,
     * so a series stepped by a fixed seven days of milliseconds would land at 10:00 local time
     * after the switch.
     */
    private fun at(text: String) = LocalDateTime.parse(text).atZone(berlin).toInstant().toEpochMilli()

    private fun event(uid: String = "series-1", start: String = "2026-03-18T09:00", rule: String? = "FREQ=WEEKLY") =
        CalendarEvent(
            uid = uid, calendarId = "cal", title = "Jour fixe", description = "", location = "Raum 1",
            startEpochMillis = at(start), endEpochMillis = at(start) + 3_600_000L, timeZoneId = "Europe/Berlin",
            organizer = "a@example.org", attendees = emptyList(), sequence = 1, recurrenceRule = rule,
            origin = CalendarEventOrigin.MORGA_LOCAL,
        )

    @Test
    fun weeklySeriesKeepsLocalTimeAcrossDaylightSaving() {
        // The window from 18 March to 2 April holds the weekly starts on 18 and 25 March and 1
        // April; only the last lies after the switch to summer time.
        val occurrences = expandLocalSeries(event(), emptyList(), at("2026-03-18T00:00"), at("2026-04-02T00:00"))

        // 29 March 2026 switches Berlin to summer time; the series stays at 09:00 local time.
        assertEquals(listOf("2026-03-18T09:00", "2026-03-25T09:00", "2026-04-01T09:00"), occurrences.map {
            java.time.Instant.ofEpochMilli(it.startEpochMillis).atZone(berlin).toLocalDateTime().toString()
        })
        // Each expanded occurrence keeps series-1 as its base uid and is itself not a series
        // master.
        assertTrue(occurrences.all { calendarBaseUid(it) == "series-1" && !it.isLocalSeriesMaster() })
    }

    @Test
    fun exceptionDatesAreLeftOut() {
        val first = expandLocalSeries(event(), emptyList(), at("2026-03-18T00:00"), at("2026-03-26T00:00"))
        // Passing the first occurrence's recurrenceId as an exception date must drop exactly that
        // occurrence and leave the others unchanged, so the result equals the first list without
        // its head.
        val rest = expandLocalSeries(event(), listOfNotNull(first.first().recurrenceId), at("2026-03-18T00:00"), at("2026-03-26T00:00"))
        assertEquals(first.drop(1), rest)
    }

    @Test
    fun cancelledSeriesCancelsOnlyOccurrencesNotNewerThanTheCancellation() {
        // The master carries a cancellation with sequence 2; the old occurrence keeps sequence 1
        // from event(), and the newer one is given sequence 3.
        val master = event().copy(cancellation = CalendarCancellation(2, "20260301T000000Z"))
        val old = event().copy(uid = "series-1#20260325T090000", recurrenceId = "20260325T090000", recurrenceRule = null)
        val newer = old.copy(uid = "series-1#20260401T090000", recurrenceId = "20260401T090000", sequence = 3)

        // Only the occurrence with sequence 1 takes over the master's cancellation; the occurrence
        // with sequence 3 keeps none, and the list order is kept, so indexes 1 and 2 still name
        // old and newer.
        val applied = listOf(master, old, newer).withCalendarFileCancellations()

        assertEquals(master.cancellation, applied[1].cancellation)
        assertNull(applied[2].cancellation)
    }

    @Test
    fun calendarFileRoundTripKeepsTimesZoneAndRule() {
        val single = event(uid = "one", rule = null)
        // One plain event and one weekly series go through writeCalendarFile and back through
        // readCalendarFile; their order, the start instant, the zone id and the rule must survive.
        val read = readCalendarFile(writeCalendarFile(listOf(single, event())))

        assertEquals(listOf("one", "series-1"), read.map { it.uid })
        assertEquals(single.startEpochMillis, read[0].startEpochMillis)
        assertEquals("Europe/Berlin", read[1].timeZoneId)
        assertTrue(read[1].recurrenceRule.orEmpty().contains("FREQ=WEEKLY"))
    }

    @Test
    fun storeCodecRoundTrip() {
        val snapshot = CalendarEventStoreSnapshot(
            records = listOf(StoredCalendarEvent("r1", "cal", event(), remoteRevision = 3, dirty = true)),
        )
        // Only the records are compared after encode and decode.
        assertEquals(snapshot.records, CalendarEventStoreCodec.decode(CalendarEventStoreCodec.encode(snapshot)).records)
    }

    @Test
    fun morgaCalendarSourceIdsRoundTripAndRejectForeignSources() {
        assertEquals("abc", morgaCalendarRecordId(morgaCalendarSourceId("abc")))
        assertNull(morgaCalendarRecordId("https://dav.example/cal/"))
        // A definition decoded under the id it was encoded with keeps its name; a text outside
        // that encoding raises IllegalArgumentException.
        assertEquals("MOrga", MorgaCalendarDefinition.decode("id", MorgaCalendarDefinition("id", "MOrga").encode()).name)
        assertFailsWith<IllegalArgumentException> { MorgaCalendarDefinition.decode("id", "9:other-tag") }
    }
}
