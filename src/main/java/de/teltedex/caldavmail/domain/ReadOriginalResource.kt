/*
 * Fetches one stored calendar resource through the protocol importer, using the account's protocol
 * settings and the calendar URL, and copies its href, etag and data into a domain CalDavResource.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavMailFileImporter

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun readOriginalResource(
    account: AccountDraft,
    calendar: CalendarCollection,
    resourceUrl: String,
    interpretationTimeZone: String
): CalDavResource {
    // The context is captured here because the callback is not a suspend lambda; ensureActive then
    // throws CancellationException once the calling coroutine is cancelled.
    val context = currentCoroutineContext()
    return CalDavMailFileImporter()
        .readOriginalResource(
            account.toProtocolSettings(),
            calendar.url,
            resourceUrl,
            interpretationTimeZone
        ) { context.ensureActive() }
        .let { resource ->
            CalDavResource(resource.href, resource.etag, resource.data)
        }
}
