package de.teltedex.caldavmail.domain

/** Eine Pull-Seite von Sync-Records; [hasMore] zeigt an, ob weitere Seiten folgen. */
data class MorgaSyncBatch(
    val records: List<MorgaSyncRecord>,
    val currentRevision: Long,
    val hasMore: Boolean,
    /** Vom Server bestätigt, dass Kalenderdaten atomar hochgeladen werden können. */
    val calendarAtomicUpload: Boolean = false
)
