package de.teltedex.caldavmail.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame

/** Jobs 24 and 27: answers to invitations and calendar mail (REPLY, CANCEL) applied to events. */
class CalendarMailTest {
    private val event = CalendarEvent(
        "m1", "cal", "Planung", "", "", 0, 3_600_000L, "UTC", "me@localhost",
        listOf("you@localhost"), 2,
    )

    private fun signal(method: String, sender: String, sequence: Int = 2, stamp: String = "20260301T080000Z") =
        CalendarMailSignal(
            sender, "", method, "m1", sequence, stamp, if (method == "REPLY") "me@localhost" else sender, "",
            listOf(sender), mapOf(sender to InvitationAnswer.ACCEPTED), "",
        )

    @Test
    fun replyOfAnAttendeeSetsItsStatusOnce() {
        val answered = applyCalendarSignal("me@localhost", event, signal("REPLY", "you@localhost"))
        assertEquals(InvitationAnswer.ACCEPTED, answered.attendeeStatuses["you@localhost"])
        // The same revision again, or a reply for an older sequence, changes nothing.
        assertSame(answered, applyCalendarSignal("me@localhost", answered, signal("REPLY", "you@localhost")))
        assertSame(event, applyCalendarSignal("me@localhost", event, signal("REPLY", "you@localhost", sequence = 1)))
    }

    @Test
    fun onlyTheOrganizerCancelsAndNotOwnMail() {
        val invited = event.copy(organizer = "boss@localhost", attendees = listOf("me@localhost"))
        assertNotNull(applyCalendarSignal("me@localhost", invited, signal("CANCEL", "boss@localhost")).cancellation)
        assertFalse(validCalendarSignal("me@localhost", signal("CANCEL", "me@localhost")))
        assertFalse(validCalendarSignal("me@localhost", signal("REPLY", "you@localhost", stamp = "gestern")))
    }
}
