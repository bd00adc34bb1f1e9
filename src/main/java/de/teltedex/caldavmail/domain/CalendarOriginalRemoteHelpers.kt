/*
 * Runs the blocking CalDavMailFileImporter from coroutine callers and turns its results into
 * domain values. The suspend functions move the importer call onto Dispatchers.IO and capture that
 * coroutine context. They pass the importer callbacks that call ensureActive, so cancelling the
 * caller is noticed while the call is running. The create, delete and replace paths first require
 * a writable calendar whose provider allows writes. Importer exceptions become
 * CalendarMailImportChanged or DavDeviceCalendarPushRejected, and a missing original becomes null.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalDavMailFileImporter
import de.teltedex.caldavmail.protocol.ConnectionSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

suspend fun createCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    resource: String,
    proposal: String,
    context: String,
    beforeCreate: suspend () -> Unit
): CalDavResource = withContext(Dispatchers.IO) {
    // require throws IllegalArgumentException before any server call if the collection or its
    // provider forbids writes.
    require(calendar.isWritable && calendar.providerAllowsWrite)
    // Read inside withContext, so the callbacks check the IO child job, and that job is cancelled
    // together with the caller.
    val coroutine = currentCoroutineContext()
    try {
        CalDavMailFileImporter()
            .createOriginalResource(settings, calendar.url, resource, proposal, context, {
                // Cancellation check for the importer: ensureActive throws CancellationException
                // once the job is cancelled.
                coroutine.ensureActive()
            }, {
                // The hook callback is a plain function, so runBlocking bridges to the suspending
                // beforeCreate. The checks on both sides raise a cancellation that arrives just
                // before or during the hook back into the importer call.
                runBlocking {
                    coroutine.ensureActive()
                    beforeCreate()
                    coroutine.ensureActive()
                }
            })
            .let { created -> CalDavResource(created.href(), created.etag(), created.data()) }
    } catch (error: CalDavMailFileImporter.OriginalCreateNotStartedException) {
        // A DavDeviceCalendarPushRejected carried as the cause is rethrown unchanged. Any other
        // cause, including none, is replaced by a rejection with the key
        // device.calendar.sync_unavailable.
        throw (error.cause as? DavDeviceCalendarPushRejected)
            ?: DavDeviceCalendarPushRejected("device.calendar.sync_unavailable")
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        // The protocol exception is dropped and the domain CalendarMailImportChanged is thrown in
        // its place.
        throw CalendarMailImportChanged()
    }
}

suspend fun findCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: String,
    resource: String,
    context: String
): CalDavResource? = withContext(Dispatchers.IO) {
    // Used the same way as in createCalDavOriginalResource: the importer calls it to check for
    // cancellation.
    val coroutine = currentCoroutineContext()
    try {
        CalDavMailFileImporter()
            .readOriginalResource(settings, calendar, resource, context) {
                coroutine.ensureActive()
            }
            .let { found -> CalDavResource(found.href(), found.etag(), found.data()) }
    } catch (_: CalDavMailFileImporter.OriginalResourceMissingException) {
        // A missing resource is reported as null here; readCalDavOriginalResource turns that null
        // back into OriginalResourceMissingException.
        null
    }
}

suspend fun deleteCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    expected: CalDavResource,
    context: String,
    beforeDelete: suspend () -> Unit
) = withContext(Dispatchers.IO) {
    // Same write precondition as creation, checked before the expected resource is handed over.
    require(calendar.isWritable && calendar.providerAllowsWrite)
    val coroutine = currentCoroutineContext()
    try {
        CalDavMailFileImporter()
            .deleteOriginalResource(
                settings,
                calendar.url,
                CalDavEventReader.CalendarResourceInfo(expected.href, expected.etag, expected.icalendar),
                context,
                { coroutine.ensureActive() },
                {
                    // Same bridge as for creation: the suspending beforeDelete runs between two
                    // cancellation checks.
                    runBlocking {
                        coroutine.ensureActive()
                        beforeDelete()
                        coroutine.ensureActive()
                    }
                }
            )
    } catch (error: CalDavMailFileImporter.OriginalDeleteNotStartedException) {
        // Same mapping as for creation, here for a delete that reports it was not started.
        throw (error.cause as? DavDeviceCalendarPushRejected)
            ?: DavDeviceCalendarPushRejected("device.calendar.sync_unavailable")
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        throw CalendarMailImportChanged()
    }
}

suspend fun replaceCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    expected: CalDavResource,
    replacement: String,
    context: String,
    participationReply: Boolean
): CalDavResource = withContext(Dispatchers.IO) {
    // Replacement has no before-hook; participationReply is passed to the importer unchanged.
    require(calendar.isWritable && calendar.providerAllowsWrite)
    val coroutine = currentCoroutineContext()
    try {
        CalDavMailFileImporter()
            .replaceOriginalResource(
                settings,
                calendar.url,
                CalDavEventReader.CalendarResourceInfo(expected.href, expected.etag, expected.icalendar),
                replacement,
                context,
                { coroutine.ensureActive() },
                participationReply
            )
            .let { replaced -> CalDavResource(replaced.href(), replaced.etag(), replaced.data()) }
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        throw CalendarMailImportChanged()
    }
}

/**
 * Read-only query, so no writability check is made; it returns the importer's answer as is.
 */
suspend fun calDavSupportsAutoScheduling(
    settings: ConnectionSettings,
    calendar: CalendarCollection
): Boolean = withContext(Dispatchers.IO) {
    val coroutine = currentCoroutineContext()
    CalDavMailFileImporter()
        .supportsAutoScheduling(settings, calendar.url) { coroutine.ensureActive() }
}

suspend fun readCalDavOriginalResource(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    resource: String,
    context: String
): CalDavResource = findCalDavOriginalResource(settings, calendar.url, resource, context)
    ?: throw CalDavMailFileImporter.OriginalResourceMissingException()

/** Stores a calendar file from mail in the CalDAV calendar; events come back as the server holds them. */
internal fun importCalDavFile(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    text: String,
    expectedUid: String,
): CalendarFileImportResult {
    // Not suspending: this runs on the caller's thread, only isWritable is checked, and the empty
    // callback never aborts the import.
    require(calendar.isWritable)
    return CalDavMailFileImporter().importFile(settings, calendar.url, text, expectedUid) {}
        .toDomain(settings, calendar)
}

internal fun replaceCalDavFile(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    text: String,
    expectedUid: String,
    expectedVersion: String,
): CalendarFileImportResult {
    require(calendar.isWritable)
    // Same as importCalDavFile, but expectedVersion is passed along, and a changed-import
    // exception is mapped to CalendarMailImportChanged.
    return try {
        CalDavMailFileImporter().replaceFile(settings, calendar.url, text, expectedUid, expectedVersion) {}
            .toDomain(settings, calendar)
    } catch (_: CalDavMailFileImporter.ImportChangedException) {
        throw CalendarMailImportChanged()
    }
}

/**
 * Copies the imported flag and existingVersion unchanged, and converts each event using the
 * calendar URL and the account's email address.
 */
private fun CalDavMailFileImporter.ImportResult.toDomain(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
) = CalendarFileImportResult(
    imported = imported(),
    events = events().map { it.toDomain(calendar.url, settings.emailAddress) },
    existingVersion = existingVersion(),
)
