/*
 * Finds an account's calendar collections over CalDAV on the IO dispatcher, running the lookup
 * inside a diagnostics operation and mapping each protocol calendar to a domain
 * CalendarCollection.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class JvmAccountCalendarDiscovery : AccountCalendarDiscovery {
    override suspend fun discover(account: AccountDraft): List<CalendarCollection> = withContext(Dispatchers.IO) {
        val diagnostics = defaultDiagnosticService()
        diagnostics.operation("calendar.discovery") {
            // Only the URL, display name and writability carry over to the domain type, and the
            // number of mapped calendars is logged after mapping.
            CalDavCalendarDiscovery().discover(account.toProtocolSettings()).map { calendar ->
                CalendarCollection(
                    url = calendar.url,
                    displayName = calendar.displayName,
                    isWritable = calendar.isWritable,
                )
            }.also { calendars ->
                defaultDiagnosticService().info("calendar.discovery.complete", "count=${calendars.size}")
            }
        }
    }
}
