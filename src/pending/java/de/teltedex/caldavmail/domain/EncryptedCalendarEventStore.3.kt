package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class EncryptedCalendarEventStore : CalendarEventStore {
    /**
     * Serializes each read-modify-write so concurrent calls cannot lose updates.
     */
    private val mutex = Mutex()

    override suspend fun renameMorgaCalendar(sourceId: String, name: String) = mutex.withLock {
        val normalized = name.trim()
        // Names must be 1 to 120 characters after trimming, on one line.
        require(normalized.isNotEmpty() && normalized.length <= 120 && '\n' !in normalized && '\r' !in normalized) { "Ungültiger MOrga-Kalendername." }
        val snapshot = read()
        // The default calendar file source may not be stored yet; it then falls back to the built-in definition.
        val calendar = snapshot.calendars.firstOrNull { it.sourceId == sourceId }
            ?: MorgaCalendarDefinition("00000000-0000-4000-8000-000000000000", "MOrga").takeIf { sourceId == defaultCalendarFileSourceId }
            ?: error("Der MOrga-Kalender ist nicht verfügbar.")
        // Replacing by id also adds the built-in definition when it was never stored. The version
        // bump and dirty flag mark the rename as pending, and an unchanged name writes nothing.
        if (calendar.name != normalized) write(snapshot.copy(calendars = snapshot.calendars.filterNot { it.id == calendar.id } + calendar.copy(name = normalized, version = calendar.version + 1L, dirty = true)))
    }

    internal suspend fun receiveCalendarDefinition(id: String, remote: CollectionRemote) = mutex.withLock {
        val snapshot = read()
        val updated = snapshot.receiveCalendarCloudDefinition(id, remote)
        // Writes only when the remote definition changed the snapshot.
        if (updated != snapshot) write(updated, false)
    }

    internal suspend fun acknowledgeCalendarDefinition(sent: CollectionRecord, revision: Long) = mutex.withLock {
        val snapshot = read()
        val updated = snapshot.acknowledgeCalendarCloudSource(sent, revision)
        if (updated != snapshot) write(updated, false)
    }

}
