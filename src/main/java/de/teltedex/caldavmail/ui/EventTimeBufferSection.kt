/*
 * Shows a calendar's before and after event time buffers as two pickers, with inherited values
 * taken from recipient defaults that load asynchronously for each calendarId. The caller owns the
 * buffers: each picker only reports a changed copy through onChange. It also reads the CalDAV
 * series master for a recurring occurrence by fetching the original resource and parsing it in the
 * original default time zone.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.CalendarEventTimeBuffers
import de.teltedex.caldavmail.domain.CalendarShareTimeBuffers
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.calendarOriginalDefaultTimeZone
import de.teltedex.caldavmail.domain.calendarEventBufferMinutes
import de.teltedex.caldavmail.domain.readCalendarFileInContext

import java.util.concurrent.CancellationException

@Composable
fun EventTimeBufferSection(
    calendarId: String,
    buffers: CalendarEventTimeBuffers,
    enabled: Boolean,
    loadDefaults: suspend (String) -> List<CalendarShareTimeBuffers>,
    onChange: (CalendarEventTimeBuffers) -> Unit,
) {
    // Load failures fall back to no recipient defaults.
    val defaults by produceState(emptyList<CalendarShareTimeBuffers>(), calendarId) {
        // Clears defaults at the start of each load, so a new calendarId never shows the previous
        // calendar's defaults while loading.
        value = emptyList()
        // Rethrowing CancellationException lets the coroutine stop when calendarId changes or the
        // section leaves composition, instead of treating cancellation as a failure.
        value = try { loadDefaults(calendarId) } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
    }
    val recipientDefaults = commonCalendarBufferDefaults(defaults)
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        HorizontalDivider()
        Text(tr("calendar.time_buffers"), fontWeight = FontWeight.Bold)
        Text(tr("calendar.time_buffers_help"), style = MaterialTheme.typography.bodySmall)
        // The hint appears only when more than one share default exists and the common defaults
        // leave the before or after side unset.
        if (defaults.size > 1 && (recipientDefaults.beforeMinutes == null || recipientDefaults.afterMinutes == null)) {
            Text(tr("calendar.time_buffers_recipient_defaults"), style = MaterialTheme.typography.bodySmall)
        }
        // Each picker copies buffers with only its own field changed. The inherited value shows
        // the common recipient default for that side.
        CalendarTimeBufferPicker(
            label = "team_calendar.buffer_before",
            value = buffers.beforeMinutes,
            choices = calendarEventBufferMinutes,
            enabled = enabled,
            inherited = recipientDefaults.beforeMinutes,
            onSelect = { onChange(buffers.copy(beforeMinutes = it)) },
        )
        CalendarTimeBufferPicker(
            label = "team_calendar.buffer_after",
            value = buffers.afterMinutes,
            choices = calendarEventBufferMinutes,
            enabled = enabled,
            inherited = recipientDefaults.afterMinutes,
            onSelect = { onChange(buffers.copy(afterMinutes = it)) },
        )
    }
}

internal suspend fun readCalDavSeriesMaster(
    reader: AccountCalendarEventReader,
    account: AccountDraft,
    calendar: CalendarCollection,
    occurrence: CalendarEvent,
): CalendarEvent {
    val zoneId = calendarOriginalDefaultTimeZone()
    // requireNotNull throws when the reader returns no resource. The same zoneId is used here and
    // for parsing.
    val resource = requireNotNull(reader.readOriginalResource(account, calendar, occurrence.resourceId, zoneId))
    // single throws unless exactly one parsed event has the base UID and no recurrenceId. The copy
    // keeps the occurrence's calendar and source, and takes href and etag from the fetched
    // resource.
    return readCalendarFileInContext(resource.icalendar, zoneId)
        .single { it.uid == calendarBaseUid(occurrence) && it.recurrenceId == null }
        .copy(
            calendarId = occurrence.calendarId,
            origin = CalendarEventOrigin.CALDAV,
            sourceName = occurrence.sourceName,
            resourceId = resource.href,
            etag = resource.etag,
        )
}
