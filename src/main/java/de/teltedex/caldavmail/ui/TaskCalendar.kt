package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.NotePageTarget
import de.teltedex.caldavmail.domain.supportsMail

/** Calendar identity for note-backed tasks in calendar views. */
const val TaskCalendarId = "morga://notes-tasks"

/** Default color of the task calendar. */
const val TaskCalendarDefaultColor = "#6852A3"

/** Whether the local "Notes & Tasks" pseudo-calendar is selected in calendar views. */
fun MailPreferences.taskCalendarVisible(): Boolean = selectedCalendarIds.contains(TaskCalendarId)

/** Account-specific calendar identity; the account is appended hex-encoded. */
fun taskCalendarId(account: String): String =
    if (account.isEmpty()) TaskCalendarId
    else "$TaskCalendarId/${account.encodeToByteArray().toHexString()}"

/**
 * Matches the global id and every account-specific id built by taskCalendarId.
 */
fun isTaskCalendar(id: String): Boolean = id == TaskCalendarId || id.startsWith("$TaskCalendarId/")

/** Per-account choice overrides the global "Notes & Tasks" choice; absence uses the global. */
fun isTaskCalendarVisible(id: String, defaultVisible: Boolean, overrides: Map<String, Boolean>): Boolean =
    overrides[id] ?: defaultVisible

/**
 * Mail-capable accounts as non-empty trimmed addresses, keyed by their lowercase form.
 */
fun noteReminderAccounts(
    accounts: List<AccountDraft>
): Map<String, String> =
    accounts.filter { it.supportsMail() }
        .map { it.emailAddress.trim() }
        .filter { it.isNotEmpty() }
        .associateBy { it.lowercase() }

/**
 * The selectable accounts plus every other non-empty referenced account, sorted and
 * labelled as unavailable.
 */
fun noteReminderAccountChoices(
    accounts: Map<String, String>,
    referencedAccounts: Iterable<String>,
    i18n: MorgaI18n,
): Map<String, String> {
    // The lookup is exact, so a referenced account differing only in case from a lowercase key is
    // listed as unavailable.
    val choices = referencedAccounts.asSequence()
        .filter { it.isNotEmpty() && !accounts.containsKey(it) }
        .distinct()
        .sorted()
        .associateWith { account ->
            i18n.text("notes.reminder_account_unavailable", mapOf("account" to account))
        }
    // Selectable accounts come first in the result; unavailable ones follow in sorted order, and
    // keys never collide because the filter excludes existing accounts.
    return accounts + choices
}

/**
 * Reminder accounts referenced by the note pages and their elements, without the empty one.
 */
fun AgendaNotes?.referencedReminderAccounts(): Set<String> = buildSet {
    this@referencedReminderAccounts?.documents.orEmpty().forEach { page ->
        add(page.reminderAccount)
        page.elements.mapTo(this) { it.reminderAccount }
    }
    // Pages and elements without a reminder account contribute the empty string, which is removed
    // once at the end.
    remove("")
}

/**
 * The selectable reminder accounts plus the referenced accounts and the accounts that can
 * be decoded from configured task calendar ids.
 */
fun taskCalendarAccountChoices(
    accounts: Map<String, String>,
    referencedAccounts: Set<String>,
    configuredIds: Iterable<String>,
    i18n: MorgaI18n,
): Map<String, String> {
    val configuredAccounts = configuredIds.mapNotNull { id ->
        val hex = id.removePrefix("$TaskCalendarId/").takeIf { it != id } ?: return@mapNotNull null
        // Two to 2560 hex digits are one to 1280 bytes, which bounds the work spent on ids taken
        // from stored preferences.
        if (hex.length !in 2..2560) return@mapNotNull null
        // Decoding rejects malformed UTF-8 instead of substituting replacement characters, so an
        // id that does not hold exactly the encoded bytes yields no account.
        runCatching { hex.hexToByteArray().decodeToString(throwOnInvalidSequence = true) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() && it.length <= 320 && it.none(Char::isISOControl) }
            ?.takeIf { taskCalendarId(it) == id }
    }
    return noteReminderAccountChoices(accounts, referencedAccounts + configuredAccounts, i18n)
}

/** Preference keys for the calendar's task display options. */
const val ShowCalendarRemindersKey = "calendar-show-reminders"
const val ShowCompletedCalendarTasksKey = "calendar-show-completed-tasks"
const val ShowUndatedCalendarTasksKey = "calendar-show-undated-tasks"
/**
 * Holds the per-account visibility overrides read by isTaskCalendarVisible.
 */
const val TaskCalendarVisibilityKey = "calendar-note-account-visibility"

/** Display duration of a dated task, which carries no stored end. */
private const val TaskEventDurationMillis = 3_600_000L

/**
 * Note tasks and reminders from [agendaEntries] as calendar events. Completed tasks and
 * reminders are included only when asked for; undated entries fill [undatedDay] if given.
 */
internal fun taskCalendarEntries(
    notes: AgendaNotes,
    label: String,
    showCompleted: Boolean = false,
    accountLabels: Map<String, String> = emptyMap(),
    undatedDay: CalendarWindow? = null,
    showReminders: Boolean = false,
): List<TaskCalendarEntry> =
    agendaEntries(notes.documents, 0L)
        .filter { showCompleted || it.category != AgendaCategory.DONE }
        .filter { showReminders || it.category != AgendaCategory.REMINDERS }
        .mapNotNull { entry ->
            val undated = entry.stamp == 0L
            // A stamp of zero marks an undated entry, so dated stamps must be positive.
            val start = when {
                // Undated entries are shown only when a day window is given; without one they are
                // dropped.
                undated -> undatedDay?.fromEpochMillis ?: return@mapNotNull null
                // The end (start + duration) must not overflow.
                entry.stamp !in 1L..Long.MAX_VALUE - TaskEventDurationMillis -> return@mapNotNull null
                else -> entry.stamp
            }
            val taskKey = entry.key.first
            val itemKey = entry.key.second.ifEmpty { null }
            // Page-level tasks get a uid from the page key alone; element tasks append the element
            // key so that each one stays distinct.
            val uid = if (itemKey == null) "task:$taskKey" else "task:$taskKey:$itemKey"
            TaskCalendarEntry(
                event = CalendarEvent(
                    uid = uid,
                    calendarId = taskCalendarId(entry.account),
                    title = if (entry.category == AgendaCategory.DONE) "✓ ${entry.title}" else entry.title,
                    description = "",
                    location = "",
                    startEpochMillis = start,
                    endEpochMillis = if (undated) {
                        // Only reached for undated entries, where the start above already required
                        // a non-null window.
                        requireNotNull(undatedDay).toEpochMillis
                    } else start + TaskEventDurationMillis,
                    timeZoneId = "",
                    organizer = "",
                    etag = "",
                    attendees = emptyList(),
                    sequence = 0,
                    origin = CalendarEventOrigin.MORGA_LOCAL,
                    sourceName = accountLabels[entry.account] ?: entry.account.ifEmpty { label },
                ),
                target = NotePageTarget(
                    scope = notes.scope,
                    pageId = taskKey,
                    elementId = itemKey,
                ),
                undated = undated,
            )
        }
