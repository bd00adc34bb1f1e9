package de.teltedex.caldavmail.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import de.teltedex.caldavmail.domain.MorgaDavCalendarConflict
import de.teltedex.caldavmail.domain.readCalendarFileInContext

/**
 * Titles from the local copy when present, otherwise from the remote one.
 */
fun hostedDavCalendarTitle(value: MorgaDavCalendarConflict): String =
    hostedDavCalendarTitle(value.local ?: value.remote, value.interpretationTimeZone, value.uri)

// Falls back to the URI when the document cannot be parsed or has no title.
internal fun hostedDavCalendarTitle(raw: String?, context: String, uri: String): String =
    runCatching {
        readCalendarFileInContext(raw.orEmpty(), context)
            .firstOrNull()
            ?.title
            .orEmpty()
    }
        .getOrDefault("")
        .ifBlank { uri }

@Composable
internal fun HostedDavCalendarVersion(raw: String?, context: String) {
    if (raw == null) {
        CalendarSyncVersion(null, known = true)
        return
    }
    // Keyed on both inputs, so parsing reruns only when the raw text or the time-zone context
    // changes.
    val events = remember(raw, context) {
        runCatching { readCalendarFileInContext(raw, context) }.getOrNull()
    }
    // A parse failure shows a placeholder text instead of failing composition.
    if (events == null) {
        Text(tr("hosted_dav.version_unavailable"))
    } else {
        events.forEach { event -> CalendarSyncVersion(event, known = false) }
    }
}
