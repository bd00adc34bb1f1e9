package de.teltedex.caldavmail.domain

sealed interface CalendarOriginalRemoteView {
    data class Complete(
        val sources: List<CalendarOriginalSourcePayload>,
        val records: List<StoredCalendarEvent>,
        val deletions: List<CollectionPageRecord>,
        val deletedSources: List<CalendarOriginalConflictDeletion> = emptyList(),
    ) : CalendarOriginalRemoteView {
        /**
         * Deleted sources are added after live ones, so on a shared id the deleted entry's
         * revision wins the map.
         */
        val sourceRevisions: Map<String, Long>
            get() = sources.associate { it.calendar.id to it.calendar.revision } +
                deletedSources.associate { it.id to it.revision }
        /**
         * Keys are mapped through morgaCalendarSourceId; distinct ids mapping alike collapse into
         * one scope.
         */
        val scopes: Set<String>
            get() = sourceRevisions.keys.map(::morgaCalendarSourceId).toSet()
        /**
         * Only sources and deletions with formatVersion 2 count here, live or deleted.
         */
        val originalScopes: Set<String>
            get() = (
                sources.filter { it.formatVersion == 2 }.map { it.calendar.id } +
                    deletedSources.filter { it.formatVersion == 2 }.map { it.id }
                ).map(::morgaCalendarSourceId).toSet()
    }

    /**
     * Empty sets by default.
     */
    data class RequiresReplay(
        val sourceIds: Set<String> = emptySet(),
        val recordIds: Set<String> = emptySet(),
    ) : CalendarOriginalRemoteView
}
