/*
 * Imports iCalendar text into a CalDAV calendar on the IO dispatcher, passing along an expected
 * uid, and maps the importer's result and events into a CalendarFileImportResult.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavMailFileImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal suspend fun importCalendarFile(
    calendar: CalendarCollection,
    account: AccountDraft,
    text: String,
    expectedUid: String
): CalendarFileImportResult = withContext(Dispatchers.IO) {
    // A read-only calendar fails with IllegalArgumentException before the importer is called.
    require(calendar.isWritable)
    // The importer receives this context's ensureActive, so it can stop with a
    // CancellationException once the coroutine is cancelled.
    val currentContext = currentCoroutineContext()
    CalDavMailFileImporter().importFile(
        account.toProtocolSettings(),
        calendar.url,
        text,
        expectedUid,
        currentContext::ensureActive
    ).let { imported ->
        CalendarFileImportResult(
            imported = imported.imported(),
            events = imported.events().map { it.toDomain(calendarSelectionId(account.accountKey(), calendar.url), account.calendarParticipantAddress()) },
            existingVersion = imported.existingVersion()
        )
    }
}
