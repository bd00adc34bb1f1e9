package de.teltedex.caldavmail.domain

/**
 * Refreshes an existing calendar publication from a fresh snapshot of the source, only for the
 * account it was built for.
 */
internal class RefreshCalendarPublicationAction(
    private val accountId: String,
    private val controller: MorgaCloudController,
    private val source: TeamCalendarPublicationSource,
) {
    suspend operator fun invoke(session: MorgaCloudSession, key: String) {
        // A session for another user must not write this account's publication.
        if (session.userId != accountId) return
        val target = controller.findCalendarPublication(session, key, source.id, source.deviceScoped)
        // A target without a revision has nothing published yet.
        if (target.revision == 0L) return
        val events = source.loadSnapshot()
        // Local calendar sources publish unconditionally; other sources only when the account's
        // publication preference for this source is enabled.
        if (source.id.isMorgaLocalCalendarSource()) {
            refresh(session, key, target, events)
        } else calendarPublicationPreferences.ifEnabled(accountId, source.id) {
            refresh(session, key, target, events)
        }
    }

    private suspend fun refresh(
        session: MorgaCloudSession,
        key: String,
        target: CalendarPublicationTarget,
        events: List<CalendarEvent>,
    ) {
        // Re-read the stored session so a logout or account switch that happened
        // while this snapshot was prepared prevents the publication write.
        if (controller.sessionStore.load()?.userId != accountId) return
        controller.service.publishExistingCalendar(
            session,
            key,
            target,
            source.name,
            events,
            separate = source.separate,
            sourceOrigin = controller.publicationSourceOrigin(session, source.id),
        )
    }
}
