/*
 * Implements the calendar event reader by forwarding each call to a top-level CalDAV function or
 * to a command object that is built for that call and run once. Most methods convert the account
 * with toProtocolSettings before the call. Some wrap their work in withContext(Dispatchers.IO),
 * moving blocking work off the caller's dispatcher, while others call straight through on the
 * caller's context. The three reply methods (respondToSeriesOccurrence, respond and
 * proposeNewTime) build a PendingCalendarMutation with a fresh record id and a mutation type, hand
 * it to deliverQueuedCalDavReply, and return only the event from the result.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** JVM reader delegating to the CalDAV implementation. */
internal class JvmAccountCalendarEventReader : AccountCalendarEventReader {
    /**
     * Looks the delivery up by operation id through defaultMailOutbox(), and a null result is
     * returned unchanged.
     */
    override suspend fun queuedReplyDelivery(account: AccountDraft, operationId: String): CalendarMailDelivery? = defaultMailOutbox().calendarReplyDelivery(account, operationId)
    /**
     * Delivers a mutation the caller already built, and returns the whole delivery result rather
     * than only its event.
     */
    override suspend fun deliverQueuedReply(account: AccountDraft, mutation: PendingCalendarMutation): CalendarReplyDelivery = deliverQueuedCalDavReply(account.toProtocolSettings(), account, mutation)
    /**
     * Passes nine positional arguments where respond passes ten, so the mutation parameter that
     * respond fills with the recurrence scope takes its default here.
     */
    override suspend fun respondToSeriesOccurrence(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent, answer: InvitationAnswer, comment: String, notifyOrganizer: Boolean): CalendarEvent = deliverQueuedCalDavReply(
        account.toProtocolSettings(),
        account,
        PendingCalendarMutation(
            newCalendarRecordId(),
            CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
            accountKey(account),
            calendar,
            event.calendarId,
            event,
            answer,
            comment,
            notifyOrganizer
        ),
    ).event
    /**
     * A null inclusiveEndUtcMillis is passed to PlanSeriesReply unchanged, and PlanSeriesReply
     * takes it as its first argument, before account.
     */
    override suspend fun planSeriesReply(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent, inclusiveEndUtcMillis: Long?): CalendarSeriesReplyPlan = withContext(Dispatchers.IO) { PlanSeriesReply(inclusiveEndUtcMillis, account, calendar, event).run() }
    /**
     * The call must be fully qualified because this member has the same name as the top-level
     * function. An unqualified call would resolve to this member and recurse forever.
     */
    override suspend fun findOccurrence(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent): CalendarEvent? = de.teltedex.caldavmail.domain.findOccurrence(account, calendar, event)
    /**
     * Both loaders pass their millisecond window through unchanged; only the command class
     * differs.
     */
    override suspend fun loadForPublication(account: AccountDraft, calendar: CalendarCollection, from: Long, to: Long): List<CalendarEvent> = withContext(Dispatchers.IO) { LoadEventsForPublication(account, calendar, from, to).run() }
    override suspend fun load(account: AccountDraft, calendar: CalendarCollection, fromEpochMillis: Long, toEpochMillis: Long): List<CalendarEvent> = withContext(Dispatchers.IO) { LoadEvents(account, calendar, fromEpochMillis, toEpochMillis).run() }
    override suspend fun importCalendarFile(account: AccountDraft, calendar: CalendarCollection, text: String, expectedUid: String): CalendarFileImportResult = withContext(Dispatchers.IO) { importCalDavFile(account.toProtocolSettings(), calendar, text, expectedUid) }
    /**
     * This differs from the import above only by expectedVersion, which is passed on to
     * replaceCalDavFile.
     */
    override suspend fun replaceCalendarFile(account: AccountDraft, calendar: CalendarCollection, text: String, expectedUid: String, expectedVersion: String): CalendarFileImportResult = withContext(Dispatchers.IO) { replaceCalDavFile(account.toProtocolSettings(), calendar, text, expectedUid, expectedVersion) }
    /**
     * This runs on the caller's context. Its argument order puts the account first, while save and
     * delete pass the event first.
     */
    override suspend fun create(account: AccountDraft, calendar: CalendarCollection, title: String, location: String, startEpochMillis: Long, endEpochMillis: Long): CalendarEvent = createCalendarEvent(account, calendar, title, location, startEpochMillis, endEpochMillis)
    override suspend fun save(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent): CalendarEvent = withContext(Dispatchers.IO) { saveCalendarEvent(event, account, calendar) }
    /**
     * Deletion is addressed by the event passed in; the calendar only names the origin it may go to.
     */
    override suspend fun delete(account: AccountDraft, calendar: CalendarCollection, event: CalendarEvent) { deleteCalendarEvent(event, account, calendar.url) }
    /**
     * Runs a new LoadPrincipalIdentity command on IO for each call, so no identity is cached here.
     */
    override suspend fun loadPrincipalIdentity(account: AccountDraft, calendar: CalendarCollection): CalendarPrincipalIdentity = withContext(Dispatchers.IO) { LoadPrincipalIdentity(account, calendar).run() }
    override suspend fun readOriginalResource(account: AccountDraft, calendar: CalendarCollection, resourceUrl: String, interpretationTimeZone: String): CalDavResource = withContext(Dispatchers.IO) { readCalDavOriginalResource(account.toProtocolSettings(), calendar, resourceUrl, interpretationTimeZone) }
    /**
     * This overload fixes participationReply to false, and the overload below lets the caller
     * choose it.
     */
    override suspend fun replaceOriginalResource(account: AccountDraft, calendar: CalendarCollection, expected: CalDavResource, replacement: String, interpretationTimeZone: String): CalDavResource = replaceCalDavOriginalResource(account.toProtocolSettings(), calendar, expected, replacement, interpretationTimeZone, false)
    override suspend fun replaceOriginalResource(account: AccountDraft, calendar: CalendarCollection, expected: CalDavResource, replacement: String, interpretationTimeZone: String, participationReply: Boolean): CalDavResource = replaceCalDavOriginalResource(account.toProtocolSettings(), calendar, expected, replacement, interpretationTimeZone, participationReply)
    /**
     * This runs on the caller's context without switching to IO.
     */
    override suspend fun supportsAutoScheduling(account: AccountDraft, calendar: CalendarCollection): Boolean = calDavSupportsAutoScheduling(account.toProtocolSettings(), calendar)
    /**
     * Only calendar.url reaches the lookup, unlike readOriginalResource, which gets the whole
     * collection. A null result is returned as is.
     */
    override suspend fun findOriginalResource(account: AccountDraft, calendar: CalendarCollection, resourceUrl: String, interpretationTimeZone: String): CalDavResource? = findCalDavOriginalResource(account.toProtocolSettings(), calendar.url, resourceUrl, interpretationTimeZone)
    /**
     * The beforeCreate callback is passed through unchanged, and this class never invokes it
     * itself.
     */
    override suspend fun createOriginalResource(account: AccountDraft, calendar: CalendarCollection, resourceUrl: String, proposal: String, interpretationTimeZone: String, beforeCreate: suspend () -> Unit): CalDavResource = createCalDavOriginalResource(account.toProtocolSettings(), calendar, resourceUrl, proposal, interpretationTimeZone, beforeCreate)
    /**
     * The beforeDelete callback is forwarded without being invoked here.
     */
    override suspend fun deleteOriginalResource(account: AccountDraft, calendar: CalendarCollection, expected: CalDavResource, interpretationTimeZone: String, beforeDelete: suspend () -> Unit) { deleteCalDavOriginalResource(account.toProtocolSettings(), calendar, expected, interpretationTimeZone, beforeDelete) }
    override suspend fun loadResourceInventory(account: AccountDraft, calendar: CalendarCollection): List<CalDavResource> = withContext(Dispatchers.IO) { LoadResourceInventory(account, calendar).run() }
    override suspend fun exportCalendar(account: AccountDraft, calendar: CalendarCollection): CalendarFileExport = withContext(Dispatchers.IO) { exportCalDavCalendar(account.toProtocolSettings(), calendar) }
    /**
     * Qualified for the same reason as findOccurrence, since an unqualified name would call this
     * member.
     */
    override suspend fun seriesMoveFingerprint(account: AccountDraft, event: CalendarEvent): ByteArray = withContext(Dispatchers.IO) { de.teltedex.caldavmail.domain.seriesMoveFingerprint(account, event) }
    /**
     * Also qualified to reach the top-level function. A null proposal is forwarded as is.
     */
    override suspend fun editGridOccurrence(account: AccountDraft, expected: CalendarEvent, proposal: CalendarEvent?): CalendarEvent = withContext(Dispatchers.IO) { de.teltedex.caldavmail.domain.editGridOccurrence(account, expected, proposal) }
    /**
     * MoveSeries takes its arguments in a different order from this method, with copyOperationId
     * second and target fourth. Its fingerprint has the same ByteArray type that
     * seriesMoveFingerprint returns.
     */
    override suspend fun moveSeries(account: AccountDraft, target: CalendarCollection, event: CalendarEvent, fingerprint: ByteArray, copyOperationId: String?): String = withContext(Dispatchers.IO) { MoveSeries(account, copyOperationId, event, target, fingerprint).run() }


    /**
     * Fills every mutation argument positionally, including recurrenceScope as the tenth. Only the
     * event of the delivery result is returned, so any other delivery details are dropped.
     */
    override suspend fun respond(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        optionalComment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope,
    ): CalendarEvent = deliverQueuedCalDavReply(
        account.toProtocolSettings(),
        account,
        PendingCalendarMutation(
            newCalendarRecordId(),
            CalendarMutationType.RESPOND,
            accountKey(account),
            calendar,
            event.calendarId,
            event,
            answer,
            optionalComment,
            notifyOrganizer,
            recurrenceScope,
        ),
    ).event

    /**
     * Arguments after the comment are named, so notifyOrganizer is left out and takes its default.
     * The proposed start and end go into the mutation without any ordering check here; for
     * example, a start of 2000 and an end of 1000 are forwarded unchanged.
     */
    override suspend fun proposeNewTime(
        account: AccountDraft,
        calendar: CalendarCollection,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        optionalComment: String,
        recurrenceScope: CalendarRecurrenceScope,
    ): CalendarEvent = deliverQueuedCalDavReply(
        account.toProtocolSettings(),
        account,
        PendingCalendarMutation(
            newCalendarRecordId(),
            CalendarMutationType.PROPOSE_TIME,
            accountKey(account),
            calendar,
            event.calendarId,
            event,
            answer,
            optionalComment,
            recurrenceScope = recurrenceScope,
            proposedStartEpochMillis = proposedStartEpochMillis,
            proposedEndEpochMillis = proposedEndEpochMillis,
        ),
    ).event
}
