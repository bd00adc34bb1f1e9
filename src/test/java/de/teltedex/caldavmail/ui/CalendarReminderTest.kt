/*
 * Checks when reminders fall due and how the desktop schedule treats them. Entries are made from
 * events over a time window, and a schedule picks the due ones at a given instant and reports the
 * next instant. Snooze and dismiss change what later calls return. Two tests use the app's default
 * account and event stores, one of them with the composed reminder host running.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.calendarReminderEntries
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import java.awt.HeadlessException
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** Event reminders fall due at start minus their offset; snooze and dismiss move them. */
class CalendarReminderTest {
    private val hour = 3_600_000L
    /**
     * Each event lasts an hour; minutes is the reminder offset, and null means no reminder.
     */
    private fun event(uid: String, start: Long, minutes: Int?) = CalendarEvent(
        uid, "cal", uid, "", "", start, start + hour, "Europe/Berlin", "", emptyList(), 0, reminderMinutes = minutes,
    )

    @Test
    fun reminderFallsDueAndSnoozeBringsItBack() {
        val start = 100 * hour
        // Of the two events, only the one with an offset gives an entry, due 15 minutes before its
        // start.
        val entries = calendarReminderEntries(listOf(event("a", start, 15), event("b", start, null)), 0, 200 * hour).toList()
        assertEquals(listOf(start - 15 * 60_000L), entries.map { it.dueAt })
        val schedule = DesktopCalendarReminderSchedule(0)
        // Twenty minutes before the start, five minutes early, nothing is due.
        assertTrue(schedule.select(entries, start - 20 * 60_000L, true).due.isEmpty())
        // At exactly the due time the entry is due, so the bound is inclusive.
        assertEquals(entries, schedule.select(entries, start - 15 * 60_000L, true).due)
        // Snoozed for 5 minutes at the due time, it returns at start minus 10 minutes.
        schedule.snooze(entries.single(), 5, start - 15 * 60_000L)
        val snoozed = schedule.select(entries, start - 14 * 60_000L, true)
        assertTrue(snoozed.due.isEmpty())
        assertEquals(start - 10 * 60_000L, snoozed.nextAt)
        schedule.dismiss(entries.single())
        // Once dismissed, the entry never comes back, so there is no next time.
        assertNull(schedule.select(entries, start - 5 * 60_000L, true).nextAt)
    }

    @Test
    fun declinedOrNegativeOffsetsGetNoReminder() {
        val declined = event("c", hour, 10).copy(participationStatus = InvitationAnswer.DECLINED)
        // A declined invitation and an offset of -1 both give no entry.
        assertTrue(calendarReminderEntries(listOf(declined, event("d", hour, -1)), 0, 2 * hour).toList().isEmpty())
    }

    @Test
    fun rootReminderHostFindsTheStoredEventsOfAnAccountCalendar() = runBlocking {
        // The workspace stores a CalDAV calendar's events under its selection id (account key and URL).
        val calendar = CalendarCollection("https://localhost/reminder/home/", "home")
        val account = AccountDraft("", "", "", "", 993, "", 465, calendar.url, "user", "pass", accountId = "reminder-test", calendarCollections = listOf(calendar))
        val store = defaultCalendarEventStore()
        val now = System.currentTimeMillis()
        // Starts 10 minutes from now with a 15-minute offset, so it fell due 5 minutes ago, inside
        // the hour before now.
        store.upsert(listOf(account to calendar).accountCalendarOptions().single().id, "home", event("due-now", now + 10 * 60_000L, 15), false, false)
        // The first value of the returned pair holds the due reminders.
        val (due, _) = loadReminders(store, now - hour, now, now + hour, desktopReminderCalendarIds(listOf(account)), emptyList(), emptySet())
        assertEquals(listOf("due-now"), due.map { it.event.uid })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun accountAddedWhileTheHostRunsReminds() {
        val calendar = CalendarCollection("https://localhost/reminder-added/home/", "home")
        val account = AccountDraft("added@localhost", "", "", "", 993, "", 465, calendar.url, "user", "pass", accountId = "reminder-added", calendarCollections = listOf(calendar))
        try {
            // Headless, the reminder's window cannot open: its attempt shows the reminder fell due.
            assertFailsWith<HeadlessException> {
                runComposeUiTest {
                    // The host is composed and idle before the account exists, so the reminder
                    // must come from an account added while it runs.
                    setContent { DesktopCalendarReminders(Unit) }
                    waitForIdle()
                    runBlocking {
                        defaultAccountStore().save(account)
                        // Starts 15 minutes from now with a 15-minute reminder, so it is due at
                        // once.
                        defaultCalendarEventStore().upsert(listOf(account to calendar).accountCalendarOptions().single().id, "home", event("added", System.currentTimeMillis() + 15 * 60_000L, 15), false, false)
                    }
                    // The condition never holds; the test waits until the host throws
                    // HeadlessException, and a timeout instead would be a different exception,
                    // which fails assertFailsWith.
                    waitUntil(timeoutMillis = 5_000) { false }
                }
            }
        } finally {
            // Removes the saved account from the shared store even when the test fails.
            runBlocking { defaultAccountStore().remove(account.emailAddress, false) }
        }
    }
}
