/*
 * Compose UI for reviewing pending calendar changes that need attention.
 * CalendarMutationProblemNotice lists them in a card, and each row's review button passes its
 * mutation to the caller. The caller can then open CalendarMutationVersionReviewDialog, which
 * loads the current version through loadCurrent and shows the pending and current events side by
 * side with CalendarVersionReviewContent. Both sides are rendered by the private summary. Failures
 * from loading or editing become text through calendarVersionFailureText. The dialog's state is
 * keyed on the mutation, so showing a different mutation starts a fresh load.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarMutationType
import de.teltedex.caldavmail.domain.CalendarMutationVersionReview
import de.teltedex.caldavmail.domain.PendingCalendarMutation
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Builds the start and end parts from the display date, adding the formatted time only for timed
 * events. All-day events instead get the translated all-day label after the range. So a timed
 * event reads "date time – date time", and an all-day one reads "date – date · label".
 */
internal fun calendarVersionEventWhen(event: CalendarEvent, i18n: MorgaI18n): String {
    val start = "${event.displayStartDate()}${if (event.allDay) "" else " ${calendarInputTime(event.startEpochMillis)}"}"
    val end = "${event.displayEndDate()}${if (event.allDay) "" else " ${calendarInputTime(event.endEpochMillis)}"}"
    return if (event.allDay) "$start – $end · ${i18n.text("calendar.all_day")}" else "$start – $end"
}

// Failure messages starting with "calendar.version_" are translation keys.
internal fun calendarVersionFailureText(failure: Exception, i18n: MorgaI18n): String =
    failure.message
        ?.takeIf { it.startsWith("calendar.version_") }
        ?.let(i18n::text)
        ?: safeUiError(failure)

@Composable
internal fun CalendarMutationProblemNotice(
    problems: List<PendingCalendarMutation>,
    accountLabel: (PendingCalendarMutation) -> String,
    onReview: (PendingCalendarMutation) -> Unit
) {
    // An empty list renders nothing at all, not even the card.
    if (problems.isEmpty()) return
    val i18n = LocalMorgaI18n.current
    OutlinedCard(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)) {
        // The 220dp cap combined with verticalScroll lets a long problem list scroll inside the
        // card instead of growing the screen. Padding comes after the scroll modifier, so it
        // scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 220.dp)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(tr("calendar.version_problem_heading"), style = MaterialTheme.typography.titleSmall)
            Text(tr("calendar.version_problem_explanation"), style = MaterialTheme.typography.bodySmall)
            problems.forEach { problem ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            problem.event.title.ifBlank { tr("calendar.version_untitled") },
                            style = MaterialTheme.typography.titleSmall
                        )
                        Text(
                            calendarVersionEventWhen(problem.event, i18n),
                            style = MaterialTheme.typography.bodySmall
                        )
                        // A blank per-event source name falls back to the calendar's display name.
                        // The account part comes from the caller's accountLabel.
                        Text(
                            "${problem.event.sourceName.ifBlank { problem.calendar.displayName }} · ${accountLabel(problem)}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Only MOVE_SERIES gets the move label; every other mutation type is shown
                        // as a save.
                        Text(
                            tr(
                                if (problem.type == CalendarMutationType.MOVE_SERIES) "calendar.version_operation_move"
                                else "calendar.version_operation_save"
                            ),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    TextButton(onClick = { onReview(problem) }) { Text(tr("calendar.version_review_action")) }
                }
            }
        }
    }
}

/**
 * Shows the pending event, then the current section, whose content depends on the loading state. A
 * current event always wins. The missing-event message appears only once a load has finished with
 * no error and no event, so it is never shown before the first result.
 */
@Composable
internal fun CalendarVersionReviewContent(
    mutation: PendingCalendarMutation,
    current: CalendarEvent?,
    loaded: Boolean,
    loading: Boolean,
    error: String?,
    onReload: () -> Unit
) {
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(mutation.calendar.displayName, style = MaterialTheme.typography.titleSmall)
        Text(tr("calendar.version_review_guidance"))
        Text(tr("calendar.version_pending"), style = MaterialTheme.typography.titleSmall)
        SelectionContainer {
            CalendarVersionEventSummary(mutation.event)
        }
        HorizontalDivider()
        Text(tr("calendar.version_current"), style = MaterialTheme.typography.titleSmall)
        // The progress bar and an error message are independent, so either or both can appear
        // above the result.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            current != null -> {
                SelectionContainer {
                    CalendarVersionEventSummary(current)
                }
                // Compares the raw rule strings, so any textual difference, including null against
                // an empty rule, shows the series note.
                if (current.recurrenceRule != mutation.event.recurrenceRule) {
                    Text(tr("calendar.version_series_diff"))
                }
            }
            loaded && !loading && error == null -> Text(tr("calendar.version_current_missing"))
        }
        // Disabled while loading; in the dialog a click bumps the reload counter and restarts the
        // load.
        TextButton(onClick = onReload, enabled = !loading) { Text(tr("calendar.version_reload")) }
    }
}

@Composable
private fun CalendarVersionEventSummary(event: CalendarEvent) {
    val i18n = LocalMorgaI18n.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(event.title.ifBlank { tr("calendar.version_untitled") }, style = MaterialTheme.typography.titleMedium)
        Text(calendarVersionEventWhen(event, i18n))
        if (event.location.isNotBlank()) Text(tr("calendar.event_location") + ": " + event.location)
        if (event.description.isNotBlank()) Text(tr("calendar.event_description") + ": " + event.description)
        if (event.organizer.isNotBlank()) Text(tr("calendar.organizer", "organizer" to event.organizer))
        if (event.attendees.isNotEmpty()) Text(tr("calendar.participants") + ": " + event.attendees.joinToString(", "))
        val recurrence = event.recurrenceRule
        if (!recurrence.isNullOrBlank()) {
            // Takes the text between "FREQ=" and the next ';'. For example, "FREQ=WEEKLY;BYDAY=MO"
            // gives WEEKLY, and a rule without "FREQ=" gives an empty string, which maps to the
            // custom label.
            val key = when (recurrence.substringAfter("FREQ=", "").substringBefore(';')) {
                "DAILY" -> "calendar.recurrence_daily"
                "WEEKLY" -> "calendar.recurrence_weekly"
                "MONTHLY" -> "calendar.recurrence_monthly"
                "YEARLY" -> "calendar.recurrence_yearly"
                else -> "calendar.recurrence_custom"
            }
            Text("${tr("calendar.recurring_event")} · ${tr(key)}")
        }
        // A null reminder shows the none label, 0 shows "at start", and 15 shows the minutes text
        // with count 15.
        val reminder = event.reminderMinutes?.let {
            if (it == 0) tr("calendar.reminder_at_start") else tr("calendar.reminder_minutes", "count" to it)
        } ?: tr("calendar.reminder_none")
        Text("${tr("calendar.reminder")}: $reminder")
        if (event.attachments.isNotEmpty()) {
            // joinToString uses its default ", " separator, so only file names are listed.
            Text("${tr("calendar.attachments")}: ${event.attachments.joinToString { it.fileName }}")
        }
    }
}

@Composable
internal fun CalendarMutationVersionReviewDialog(
    mutation: PendingCalendarMutation,
    loadCurrent: suspend () -> CalendarMutationVersionReview,
    canEditCurrent: (CalendarEvent) -> Boolean,
    onEditCurrent: suspend (CalendarMutationVersionReview) -> Unit,
    onClose: () -> Unit
) {
    val i18n = LocalMorgaI18n.current
    // rememberUpdatedState lets the running effect call the newest loadCurrent without restarting
    // whenever the caller passes a new lambda.
    val currentLoader = rememberUpdatedState(loadCurrent)
    val scope = rememberCoroutineScope()
    // Every piece of state is remembered per mutation, so switching mutations resets the reload
    // counter, result, loading flag and error.
    var reloadId by remember(mutation) { mutableIntStateOf(0) }
    var reviewState by remember(mutation) { mutableStateOf<CalendarMutationVersionReview?>(null) }
    var loading by remember(mutation) { mutableStateOf(true) }
    var error by remember(mutation) { mutableStateOf<String?>(null) }
    // Runs again whenever the mutation or reloadId changes, and Compose cancels the previous run
    // first.
    LaunchedEffect(mutation, reloadId) {
        loading = true
        error = null
        // Clearing the old result means the current section shows only the spinner during a
        // reload, and loaded stays false until a new result arrives.
        reviewState = null
        try {
            reviewState = currentLoader.value()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (failure: Exception) {
            error = calendarVersionFailureText(failure, i18n)
        } finally {
            loading = false
        }
    }
    // Copied into a local so the null checks below smart-cast for current.
    val review = reviewState
    val current = review?.current
    AlertDialog(
        onDismissRequest = onClose,
        title = {
            Text(tr("calendar.version_review_title"))
        },
        text = {
            Column {
                CalendarVersionReviewContent(
                    mutation = mutation,
                    current = current,
                    loaded = reviewState != null,
                    loading = loading,
                    error = error,
                    onReload = { reloadId += 1 }
                )
                // Explains why the edit button stays disabled when a current version exists but
                // cannot be edited.
                if (current != null && !canEditCurrent(current)) Text(tr("calendar.calendar_read_only"))
            }
        },
        confirmButton = {
            TextButton(
                enabled = !loading && current != null && canEditCurrent(current),
                onClick = {
                    val reviewToEdit = reviewState ?: return@TextButton
                    loading = true
                    error = null
                    scope.launch {
                        // Setting loading before launching disables the confirm and reload buttons
                        // while onEditCurrent runs. Only the failure path sets loading back to
                        // false and shows the error. The job lives in the dialog's composition
                        // scope, so it is cancelled if the dialog leaves composition.
                        try {
                            onEditCurrent(reviewToEdit)
                        } catch (cancellation: CancellationException) {
                            throw cancellation
                        } catch (failure: Exception) {
                            error = calendarVersionFailureText(failure, i18n)
                            loading = false
                        }
                    }
                }
            ) { Text(tr("calendar.version_edit_current")) }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text(tr("common.cancel")) }
        }
    )
}
