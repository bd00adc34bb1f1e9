package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.newCalendarRecordId

/**
 * Copies one source event onto several dates. A copy stays in [unconfirmed] until it
 * was persisted, so a retry for the same date reuses the same copy and record id.
 */
class CalendarCopyBatch(
    private val newUid: () -> String = ::newCalendarRecordId
) {
    /**
     * Prepared once on first save and reused for every later date, so prepare runs only once per
     * batch.
     */
    private var source: CalendarEvent? = null
    private val unconfirmed = mutableMapOf<String, CalendarEvent>()

    fun hasUnconfirmedCopy(date: String): Boolean = date in unconfirmed

    suspend fun saveDate(
        date: String,
        prepare: suspend () -> CalendarEvent,
        startTime: String? = null,
        persist: suspend (CalendarEvent) -> Unit
    ) {
        // An existing copy is reused, so a retry after a failed persist keeps its uid; only a
        // missing copy calls newUid.
        val event = unconfirmed[date] ?: (source ?: prepare().also { source = it }).copyToCalendarDate(
            date,
            newUid(),
            startTime
        ).also { unconfirmed[date] = it }
        persist(event)
        // Removed only after persist returns; if persist throws, the copy stays for the retry.
        unconfirmed.remove(date)
    }
}
