/*
 * Wraps a CollectionTransport so that format-version-2 calendar records are validated and decoded
 * through the original-source and event record syncs. Version 1 records, or all records when
 * disabled, go to the wrapped transport. The syncs use a service whose attachment download is
 * bracketed by account checks, and validation and v2 decoding check the account too. pull, push
 * and commitLocally pass through untouched.
 */
package de.teltedex.caldavmail.domain



internal const val CALENDAR_ORIGINAL_DOWNLOAD_ENABLED = true

internal class CalendarOriginalDownloadTransport(
    private val legacy: CollectionTransport,
    service: MorgaCloudService,
    session: MorgaCloudSession,
    key: String,
    local: CalendarOriginalDocuments,
    private val enabled: Boolean = calendarOriginalsEnabled,
    private val requireCurrentAccount: suspend () -> Unit
) : CollectionTransport {
    // Attachment downloads verify the current account both before and after the request.
    private val guardedService = object : MorgaCloudService by service {
        // Only this call is overridden; every other MorgaCloudService method reaches service
        // directly through delegation.
        override suspend fun getCalendarAttachment(session: MorgaCloudSession, id: String) =
            requireCurrentAccount().let { service.getCalendarAttachment(session, id).also { requireCurrentAccount() } }
    }
    private val sources = CalendarOriginalSourceSync(guardedService, session, key, local)
    private val records = CalendarOriginalRecordSync(guardedService, session, key, local)
    override suspend fun validateRecord(record: MorgaSyncRecord) {
        requireCurrentAccount()
        if (!enabled || record.formatVersion == 1) return legacy.validateRecord(record)
        require(record.formatVersion == 2 && record.type in setOf("calendar.source", "calendar.event")) { "Nicht unterst\u00fctztes Kalender-Cloudformat." }
        // Ids must be non-blank, at most 200 characters and single-line; revisions must not be
        // negative.
        require(record.id.isNotBlank() && record.id.length <= 200 && '\r' !in record.id && '\n' !in record.id && record.revision >= 0L)
        // A deletion must carry no cipher; any other record needs a version 2 cipher whose vaultId
        // equals the record id.
        if (record.deleted) require(record.cipher == null) { "Eine L\u00f6schmeldung darf keinen verschl\u00fcsselten Inhalt enthalten." } else require(requireNotNull(record.cipher) { "Verschl\u00fcsselter Sync-Inhalt fehlt." }.let { it.vaultId == record.id && it.formatVersion == 2 }) { "Verschl\u00fcsselter Inhalt und Kalenderdatensatz passen nicht zusammen." }
    }
    override suspend fun decode(record: MorgaSyncRecord): String {
        if (!enabled || record.formatVersion == 1) return legacy.decode(record)
        // Repeats the full check, including the account check, before hydration.
        validateRecord(record)
        require(!record.deleted) { "Eine L\u00f6schmeldung besitzt keinen zu entschl\u00fcsselnden Inhalt." }
        // Sources are hydrated and re-encoded, events yield their payload, and the account is
        // checked once more after either path.
        return when (record.type) {
            "calendar.source" -> requireNotNull(sources.hydrate(record)).encode()
            "calendar.event" -> records.hydrate(record).payload
            else -> error("Unbekannter Kalenderdatensatz.")
        }.also { requireCurrentAccount() }
    }

    override suspend fun pull(since: Long) = legacy.pull(since)
    override suspend fun push(records: List<CollectionRecord>) = legacy.push(records)
    override suspend fun <T> commitLocally(action: suspend () -> T) = legacy.commitLocally(action)
}
