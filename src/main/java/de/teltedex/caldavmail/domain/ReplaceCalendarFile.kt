/*
 * Replaces a calendar file's content through the protocol importer, passing the expected UID and
 * version for the check, and maps the result into domain events for this account and calendar.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavMailFileImporter

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun replaceCalendarFile(
    calendar: CalendarCollection,
    account: AccountDraft,
    text: String,
    expectedUid: String?,
    expectedVersion: String?
): CalendarFileImportResult {
    // A read-only calendar fails with IllegalArgumentException before any importer call.
    require(calendar.isWritable)
    val context = currentCoroutineContext()
    return try {
        CalDavMailFileImporter()
            .replaceFile(
                account.toProtocolSettings(),
                calendar.url,
                text,
                expectedUid,
                expectedVersion
            ) { context.ensureActive() }
            .let { result ->
                CalendarFileImportResult(
                    imported = result.imported,
                    events = result.events.map {
                        // Every event gets the same selection id, built from the account key and
                        // calendar URL, plus the account's participant address.
                        it.toDomain(calendarSelectionId(account.accountKey(), calendar.url), account.calendarParticipantAddress())
                    },
                    existingVersion = result.existingVersion
                )
            }
    } catch (changed: CalDavMailFileImporter.ImportChangedException) {
        // The protocol-level change exception becomes the domain CalendarMailImportChanged, and
        // the original is not attached as its cause.
        throw CalendarMailImportChanged()
    }
}
