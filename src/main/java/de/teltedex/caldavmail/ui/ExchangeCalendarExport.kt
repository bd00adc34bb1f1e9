/*
 * Exports one calendar as an iCalendar file. If the source id matches a CalDAV calendar, the
 * account reader exports it from that account's calendar. Any other source is exported from the
 * local event store on the default dispatcher. An empty result only sets an "empty" status
 * message. Otherwise the calendar name becomes the file name and the text is encoded to bytes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountCalendarEventReader
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExchangeCalendarExport(
    private val calDavCalendars: Map<String, Pair<AccountDraft, CalendarCollection>>,
    private val source: CalendarFileSource,
    private val reader: AccountCalendarEventReader,
    private val i18n: MorgaI18n,
    private val files: ExchangeFiles,
    private val store: CalendarEventStore,
    private val statusState: MutableState<String?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val calDav = calDavCalendars[source.id]
        val result =
            if (calDav != null) {
                reader.exportCalendar(calDav.first, calDav.second)
            } else {
                withContext(Dispatchers.Default) { store.exportCalendarFile(source.id) }
            }
        // Returning here means no name is built and no file is written for a calendar without
        // content.
        if (!result.hasContent) {
            statusState.value = i18n.text("calendar.exchange_empty"); return
        }

        // File name from the calendar name: unsafe characters become '_', falls back to "MOrga" when blank.
        val name = (source.name.map { if (it.isLetterOrDigit() || it in " -_") it else '_' }.joinToString("").trim().take(80).ifBlank { "MOrga" }) + ".ics"
        val bytes = withContext(Dispatchers.Default) { result.icalendar.encodeToByteArray() }
        // A false result from write leaves the status text unchanged, so the exported count
        // appears only after a successful write.
        if (files.write(ExchangeFileType.ICALENDAR, name, bytes)) {
            statusState.value = i18n.text("calendar.exchange_exported", mapOf("count" to result.eventCount))
        }
    }
}
