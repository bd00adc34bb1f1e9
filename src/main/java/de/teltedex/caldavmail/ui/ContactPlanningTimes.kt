/*
 * Renders one block per contact time zone: a caption with the zone's kind and value, then the
 * event's times as local time in that zone. Each zone's clock comes from contactPlanningClock only
 * when both bounds are set. It is remembered per zone, bounds and language.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactPlanningTimeZone
import de.teltedex.caldavmail.domain.contactPlanningClock

/** Shows each contact time zone together with the event's local time in that zone. */
@Composable
fun ContactPlanningTimes(zones: List<ContactPlanningTimeZone>, start: Long?, end: Long?, allDay: Boolean) {
    // An empty list emits nothing, not even the column.
    if (zones.isEmpty()) return
    val language = LocalMorgaI18n.current.language.code
    Column(
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The heading appears only when two or more zones are shown.
        if (zones.size > 1) {
            Text(tr("calendar.contact_zone_multiple"), style = MaterialTheme.typography.bodySmall)
        }
        zones.forEach { zone ->
            val clock = remember(zone, start, end, language) {
                if (start != null && end != null) contactPlanningClock(zone, start, end, language) else null
            }
            // Unrecognised value types still get a caption through the unknown-type key.
            val typeKey = when (zone.valueType) {
                "utc-offset" -> "contacts.zone_type_offset"
                "uri" -> "contacts.zone_type_uri"
                "text" -> "contacts.zone_type_text"
                else -> "calendar.contact_zone_unknown_type"
            }
            // For text zones that have a clock, the clock's zone label is put before the raw
            // value, as in "label · value"; other types show the value alone.
            Text(
                tr(
                    "calendar.contact_zone",
                    "type" to tr(typeKey),
                    "value" to if (clock != null && zone.valueType == "text") {
                        "${clock.zoneLabel} · ${zone.value}"
                    } else zone.value,
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // An all-day notice wins over everything; a missing bound, or an end equal to or
            // before the start, gives the pending notice.
            val message = if (allDay) tr("calendar.contact_zone_all_day")
                else if (start == null || end == null || end <= start) tr("calendar.contact_zone_pending")
                else clock?.let {
                    // Equal offsets show once; differing ones show both, as in "+01:00 → +02:00".
                    val offset = if (it.startOffset == it.endOffset) it.startOffset
                        else "${it.startOffset} → ${it.endOffset}"
                    tr(
                        "calendar.contact_local_time",
                        "start" to it.start,
                        "end" to it.end,
                        "offset" to offset,
                    )
                } ?: tr("calendar.contact_zone_unavailable")
            Text(
                message,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
