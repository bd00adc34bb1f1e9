/*
 * Builds private Compose pieces for an invitation's calendar preview: a sheet that hosts caller
 * content, a form for proposed start and end dates and times, and a one-line event summary. The
 * form keeps no state of its own; each keystroke passes a new input from edit to onEdit, so the
 * caller must store it and pass it back for the text to change.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import de.teltedex.caldavmail.domain.CalendarEvent

/**
 * Height fills 96% of the space offered, and the content is drawn on the theme's surface color.
 */
@Composable
private fun InvitationCalendarPreviewSurface(
    desktop: Boolean,
    content: @Composable () -> Unit
) {
    // Narrower sheet on desktop, full width elsewhere.
    Surface(
        modifier = Modifier.fillMaxWidth(if (desktop) 0.9f else 1f).fillMaxHeight(0.96f),
        color = MaterialTheme.colorScheme.surface,
        content = content
    )
}

@Composable
private fun InvitationProposalFields(
    input: InvitationProposalInput,
    enabled: Boolean,
    onEdit: (InvitationProposalInput) -> Unit
) {
    // Typed input is capped at the length of a date (10 characters) and a time (5 characters).
    Column {
        // Start date and end date share this row equally through weight 1f.
        Row {
            // Characters beyond the tenth are dropped, so pasting twelve characters keeps the
            // first ten.
            OutlinedTextField(
                value = input.start.date,
                onValueChange = { onEdit(input.edit(start = input.start.copy(date = it.take(10)))) },
                enabled = enabled,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = input.end.date,
                onValueChange = { onEdit(input.edit(end = input.end.copy(date = it.take(10)))) },
                enabled = enabled,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
        Row {
            // A null time shows as an empty field; after any edit the time becomes a string, empty
            // if cleared, rather than null.
            OutlinedTextField(
                value = input.start.time.orEmpty(),
                onValueChange = { onEdit(input.edit(start = input.start.copy(time = it.take(5)))) },
                enabled = enabled,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            OutlinedTextField(
                value = input.end.time.orEmpty(),
                onValueChange = { onEdit(input.edit(end = input.end.copy(time = it.take(5)))) },
                enabled = enabled,
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Joins the title and both times, each formatted by calendarInputTime, as title, a space, start,
 * an en dash, then end.
 */
private fun invitationTimeExcerptDescription(event: CalendarEvent): String =
    "${event.title} ${event.startEpochMillis.calendarInputTime()}–${event.endEpochMillis.calendarInputTime()}"
