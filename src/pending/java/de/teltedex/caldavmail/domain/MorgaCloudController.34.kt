package de.teltedex.caldavmail.domain

class MorgaCloudController {

    // Decodes a remote notes payload; the decoded result is not kept.
    private fun synchronizeNotes(remote: MorgaSyncRecord, payload: String) {
        NotesCodec.decode(remote.type, remote.id, payload)
    }

    // Decodes a calendar series link payload; the record itself is not needed.
    private fun synchronizeCalendarSeriesLinks(record: MorgaSyncRecord, payload: String) {
        CalendarSeriesLink.decode(payload)
    }

    /**
     * Returns Nothing, so a call can stand wherever any value is expected.
     */
    private fun <T : Throwable> rethrow(throwable: Throwable): Nothing {
        // T is erased, so the cast never fails and the throwable is thrown unchanged.
        @Suppress("UNCHECKED_CAST")
        throw throwable as T
    }

}
