/*
 * Declares the calendar operations an account adapter can offer for one calendar collection:
 * reading, creating, replacing and deleting stored resources, loading events in a time range,
 * importing and exporting calendar files, moving series and replying to invitations. Only load and
 * create have no body, so every implementation must supply them. Most other methods default to
 * error(...), which throws IllegalStateException, so an adapter overrides just what it supports.
 * Several defaults delegate instead: findOriginalResource calls readOriginalResource,
 * loadForPublication calls load, save calls create for new events, and deliverQueuedReply
 * dispatches a pending mutation to respond, respondToSeriesOccurrence or proposeNewTime.
 */
package de.teltedex.caldavmail.domain

interface AccountCalendarEventReader {
    /**
     * The default throws before beforeCreate is ever invoked, so the callback runs only in
     * adapters that override this method.
     */
    suspend fun createOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        proposal: String,
        interpretationTimeZone: String,
        beforeCreate: suspend () -> Unit,
    ): CalDavResource = error("Der CalDAV-Adapter unterstützt keine vollständige Ressourcenanlage.")

    /**
     * Delegates to readOriginalResource, so an adapter that overrides neither method throws here
     * rather than returning null; a null result comes only from an overriding
     * readOriginalResource.
     */
    suspend fun findOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String,
    ): CalDavResource? = readOriginalResource(account, calendar, resourceUrl, interpretationTimeZone)

    /**
     * As with creation, the default fails without calling beforeDelete.
     */
    suspend fun deleteOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        interpretationTimeZone: String,
        beforeDelete: suspend () -> Unit,
    ): Unit = error("Der CalDAV-Adapter unterstützt keine vollständige Ressourcenlöschung.")

    suspend fun readOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        resourceUrl: String,
        interpretationTimeZone: String,
    ): CalDavResource? = error("Der CalDAV-Adapter unterstützt keinen Originalabruf.")

    /**
     * This five-argument variant is also what the six-argument overload falls back to when
     * participationReply is false.
     */
    suspend fun replaceOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        replacement: String,
        interpretationTimeZone: String,
    ): CalDavResource? = error("Der CalDAV-Adapter unterstützt keinen vollständigen Originalersatz.")

    /**
     * Lets an adapter that overrides only the five-argument variant still serve plain
     * replacements: with participationReply false the call is forwarded, with true it always
     * throws unless this overload is overridden too.
     */
    suspend fun replaceOriginalResource(
        account: AccountDraft,
        calendar: CalendarCollection,
        expected: CalDavResource,
        replacement: String,
        interpretationTimeZone: String,
        participationReply: Boolean,
    ): CalDavResource? {
        if (!participationReply) {
            return replaceOriginalResource(account, calendar, expected, replacement, interpretationTimeZone)
        }
        error("Der CalDAV-Adapter unterstützt keinen Originalersatz mit Teilnahmeantwort.")
    }

    /**
     * The return type allows null, but the default throws instead of returning null.
     */
    suspend fun supportsAutoScheduling(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): Boolean? = error("Der CalDAV-Adapter unterstützt keine Abfrage der Antwortzuständigkeit.")

    suspend fun loadPrincipalIdentity(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): CalendarPrincipalIdentity = error("Der CalDAV-Adapter unterstützt keine Principalidentität.")

    suspend fun loadResourceInventory(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): List<CalDavResource> = error("Der CalDAV-Adapter unterstützt keine vollständige Ressourceninventur.")

    suspend fun importCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String,
    ): CalendarFileImportResult = error("This calendar adapter cannot import calendar files.")

    suspend fun replaceCalendarFile(
        account: AccountDraft,
        calendar: CalendarCollection,
        text: String,
        expectedUid: String,
        expectedVersion: String,
    ): CalendarFileImportResult = error("This calendar adapter cannot replace calendar files.")

    /**
     * Unlike most defaults here, this returns null instead of throwing.
     */
    suspend fun queuedReplyDelivery(
        account: AccountDraft,
        operationId: String,
    ): CalendarMailDelivery? = null

    /**
     * Replays a queued invitation reply against the adapter's own reply methods, so overriding
     * respond alone also covers RESPOND and RESPOND_SERIES_OCCURRENCE mutations.
     */
    suspend fun deliverQueuedReply(
        account: AccountDraft,
        mutation: PendingCalendarMutation,
    ): CalendarReplyDelivery {
        // For each of the three reply types, requireNotNull throws IllegalArgumentException when
        // the mutation carries no answer; any other mutation type fails through the else branch
        // with IllegalStateException.
        val event = when (mutation.type) {
            CalendarMutationType.RESPOND -> respond(
                account = account,
                calendar = mutation.calendar,
                event = mutation.event,
                answer = requireNotNull(mutation.answer),
                optionalComment = mutation.comment,
                notifyOrganizer = mutation.notifyOrganizer,
                recurrenceScope = mutation.recurrenceScope,
            )
            // The series-occurrence branch passes no recurrenceScope; the default
            // respondToSeriesOccurrence always answers with CalendarRecurrenceScope.SERIES.
            CalendarMutationType.RESPOND_SERIES_OCCURRENCE -> respondToSeriesOccurrence(
                account = account,
                calendar = mutation.calendar,
                event = mutation.event,
                answer = requireNotNull(mutation.answer),
                comment = mutation.comment,
                notifyOrganizer = mutation.notifyOrganizer,
            )
            // Forwards the proposed start and end unchanged; whether they form a valid range is
            // left to the proposeNewTime implementation.
            CalendarMutationType.PROPOSE_TIME -> proposeNewTime(
                account = account,
                calendar = mutation.calendar,
                event = mutation.event,
                answer = requireNotNull(mutation.answer),
                proposedStartEpochMillis = mutation.proposedStartEpochMillis,
                proposedEndEpochMillis = mutation.proposedEndEpochMillis,
                optionalComment = mutation.comment,
                recurrenceScope = mutation.recurrenceScope,
            )
            else -> error("Not a calendar reply")
        }
        // The event returned by the chosen reply method is wrapped as the delivery result.
        return CalendarReplyDelivery(event)
    }

    /**
     * A null inclusiveEndUtcMillis is accepted by the signature; the default fails regardless of
     * its value.
     */
    suspend fun planSeriesReply(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        inclusiveEndUtcMillis: Long?,
    ): CalendarSeriesReplyPlan = error("Der CalDAV-Adapter unterstützt keine Antworten ab einem Serienvorkommen.")

    /**
     * Maps comment to respond's optionalComment and fixes the scope to SERIES, so an override of
     * respond decides what a series-occurrence reply actually does.
     */
    suspend fun respondToSeriesOccurrence(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
    ): CalendarEvent = respond(
        account = account,
        calendar = calendar,
        event = event,
        answer = answer,
        optionalComment = comment,
        notifyOrganizer = notifyOrganizer,
        recurrenceScope = CalendarRecurrenceScope.SERIES,
    )

    suspend fun findOccurrence(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
    ): CalendarEvent? = error("Der CalDAV-Adapter unterstützt keinen Abruf nach Terminkennung.")

    /**
     * One of the two members every implementation must provide, because it has no default.
     */
    suspend fun load(
        account: AccountDraft,
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<CalendarEvent>

    /**
     * By default publication sees exactly what load returns for the same range, with from and to
     * passed as fromEpochMillis and toEpochMillis.
     */
    suspend fun loadForPublication(
        account: AccountDraft,
        calendar: CalendarCollection,
        from: Long,
        to: Long,
    ): List<CalendarEvent> = load(account, calendar, from, to)

    suspend fun exportCalendar(
        account: AccountDraft,
        calendar: CalendarCollection,
    ): CalendarFileExport = error("Der CalDAV-Adapter unterstützt keinen vollständigen Kalenderexport.")

    suspend fun create(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long,
    ): CalendarEvent

    /**
     * A blank uid (empty or whitespace only) marks a new event: for example uid "  " goes to
     * create, while uid "abc" throws. Only title, location, start and end reach create, so any
     * other fields of the event are not saved by this default.
     */
    suspend fun save(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
    ): CalendarEvent = if (event.uid.isBlank()) {
        create(account, calendar, event.title, event.location, event.startEpochMillis, event.endEpochMillis)
    } else {
        error("Das Bearbeiten vorhandener CalDAV-Termine wird von diesem Adapter noch nicht unterstützt.")
    }

    suspend fun delete(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
    ): Unit = error("Das Löschen vorhandener CalDAV-Termine wird von diesem Adapter noch nicht unterstützt.")

    /**
     * Shares its error message with moveSeries, so an adapter without series moves fails on
     * whichever of the two is called first.
     */
    suspend fun seriesMoveFingerprint(
        account: AccountDraft,
        event: CalendarEvent,
    ): ByteArray = error("Der CalDAV-Adapter unterstützt keinen Serienwechsel.")

    suspend fun editGridOccurrence(
        account: AccountDraft,
        expected: CalendarEvent,
        proposal: CalendarEvent?,
    ): CalendarEvent = error("Der CalDAV-Adapter unterstützt keine Rasterbearbeitung von Serienterminen.")

    /**
     * copyOperationId defaults to null, so callers may omit it.
     */
    suspend fun moveSeries(
        account: AccountDraft,
        target: CalendarCollection,
        event: CalendarEvent,
        fingerprint: ByteArray,
        copyOperationId: String? = null,
    ): String = error("Der CalDAV-Adapter unterstützt keinen Serienwechsel.")

    /**
     * Callers that omit recurrenceScope get SERIES; the default implementation throws whatever
     * scope is passed.
     */
    suspend fun respond(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        optionalComment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.SERIES,
    ): CalendarEvent = error("Das Beantworten vorhandener CalDAV-Termine wird von diesem Adapter noch nicht unterstützt.")

    /**
     * Takes the proposed times in epoch milliseconds alongside an answer, and, like respond,
     * defaults to SERIES scope.
     */
    suspend fun proposeNewTime(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        optionalComment: String,
        recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.SERIES,
    ): CalendarEvent = error("Zeitvorschläge werden von diesem Adapter noch nicht unterstützt.")
}
