/*
 * Decides from the stored lastError text whether a queued save or series move is held up by a
 * server version conflict. For saves, it builds a review that compares the queued event with the
 * server's current copy. loadCalendarMutationVersionReview checks that the queue still holds the
 * identical item both before and after fetching from the server. canRetryPendingSave then decides
 * whether the queued save may go ahead unchanged.
 */
package de.teltedex.caldavmail.domain



data class CalendarMutationVersionReview(
    val mutation: PendingCalendarMutation,
    val current: CalendarEvent?,
    val sourceWritable: Boolean,
) {
    /**
     * True only if the server copy exists and the calendar is writable. The item must still need
     * the legacy check and have the same non-blank resource id and stored occurrence. The ETag
     * identities must match, and the server sequence must be exactly one below the pending one.
     * For example, server 3 with pending 4 gives true, while pending 5 gives false. A null ETag
     * identity gives false.
     */
    val canRetryPendingSave: Boolean
        get() {
            val server = current ?: return false
            val pending = mutation.event
            val baseTag = calendarMailEtagIdentity(pending.etag) ?: return false
            return sourceWritable &&
                mutation.needsLegacySaveVersionCheck &&
                pending.resourceId.isNotBlank() &&
                pending.resourceId == server.resourceId &&
                server.sameStoredOccurrence(pending.copy(calendarId = mutation.sourceId)) &&
                baseTag == calendarMailEtagIdentity(server.etag) &&
                server.sequence + 1 == pending.sequence
        }
}

const val CalendarVersionReviewError =
    "calendar.version_review_required"
const val CalendarSaveVersionReviewError =
    "calendar.save_version_review_required"
const val LegacyCalendarVersionError =
    "Die Terminversion hat sich geändert. Bitte lade den Termin erneut."

/**
 * The legacy text also matches when it has surrounding spaces or lacks the final period. A null
 * message becomes "" and matches nothing.
 */
fun isCalendarVersionReviewMessage(
    message: String?
): Boolean =
    message == CalendarVersionReviewError ||
        message == CalendarSaveVersionReviewError ||
        message.orEmpty().trim().removeSuffix(".") ==
        LegacyCalendarVersionError
            .removeSuffix(".")

/**
 * Only SAVE and MOVE_SERIES can be in review; other types with these messages are not.
 */
val PendingCalendarMutation.needsVersionReview:
    Boolean
    get() =
        type in setOf(
            CalendarMutationType.SAVE,
            CalendarMutationType.MOVE_SERIES
        ) &&
            isCalendarVersionReviewMessage(
                lastError
            )

/**
 * Holds for saves marked with the generic key or the legacy text, but not with the save-specific
 * key. Saves failing during processing get that save-specific key, so they never re-enter this
 * check.
 */
val PendingCalendarMutation.needsLegacySaveVersionCheck:
    Boolean
    get() =
        type ==
            CalendarMutationType.SAVE &&
            needsVersionReview &&
            lastError !=
            CalendarSaveVersionReviewError &&
            event.resourceId.isNotBlank()

// Falls back to uid and recurrence id when the event has no resource id yet.
fun calendarMutationResourceKey(
    mutation: PendingCalendarMutation
): String =
    "${mutation.sourceId}\u001f${
        mutation.event.resourceId.ifBlank {
            "${mutation.event.uid}\u001f${
                mutation.event.recurrenceId.orEmpty()
            }"
        }
    }"

suspend fun loadCalendarMutationVersionReview(
    expected: PendingCalendarMutation,
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    queue: CalendarMutationQueue
): CalendarMutationVersionReview {
    // Wrong type, no review state or a blank resource id throws IllegalArgumentException with the
    // review-changed key.
    require(
        expected.type ==
            CalendarMutationType.SAVE &&
            expected.needsVersionReview &&
            expected.event.resourceId
                .isNotBlank()
    ) {
        "calendar.version_review_changed"
    }
    requireCalendarVersionReviewCurrent(
        expected,
        queue
    )
    val account = accounts.firstOrNull {
        accountKey(it).equals(
            expected.accountEmail,
            ignoreCase = true
        )
    } ?: error(
        "calendar.version_account_missing"
    )
    // An account without collections falls back to a single collection built from its calendar
    // URL, or to none when that URL is blank.
    val calendars = account.calendarCollections
        .ifEmpty {
            listOfNotNull(
                account.calendarUrl.takeIf(
                    String::isNotBlank
                )?.let {
                    CalendarCollection(
                        it,
                        account.emailAddress
                    )
                }
            )
        }
    // The queued calendar must still be configured on the account; otherwise the account-missing
    // key is thrown.
    val configured = calendars.firstOrNull {
        it.url == expected.calendar.url
    } ?: error(
        "calendar.version_account_missing"
    )
    // The lookup uses the queued calendar, and the result is relabeled the same way processing
    // stores events.
    val current = reader.findOccurrence(
        account = account,
        calendar = expected.calendar,
        event = expected.event
    )?.copy(
        calendarId = expected.sourceId,
        sourceName =
            expected.calendar.displayName,
        origin = CalendarEventOrigin.CALDAV
    )
    // A null result (the resource is gone) is allowed and later makes canRetryPendingSave false. A
    // different occurrence or resource id throws.
    check(
        current == null ||
            (
                current.sameStoredOccurrence(
                    expected.event.copy(
                        calendarId =
                            expected.sourceId
                    )
                ) &&
                    current.resourceId ==
                    expected.event.resourceId
                )
    ) {
        "calendar.version_review_changed"
    }
    // The queue is read again after the server round-trip, so no review is built for an item that
    // changed meanwhile.
    requireCalendarVersionReviewCurrent(
        expected,
        queue
    )
    // Writable only if both the configured calendar and the queued copy of it allow writes.
    return CalendarMutationVersionReview(
        mutation = expected,
        current = current,
        sourceWritable =
            configured.isWritable &&
                expected.calendar.isWritable
    )
}

suspend fun requireCalendarVersionReviewCurrent(
    expected: PendingCalendarMutation,
    queue: CalendarMutationQueue
) {
    check(
        queue.pending().singleOrNull {
            it.id == expected.id
        } == expected &&
            expected.needsVersionReview
    ) {
        "calendar.version_review_changed"
    }
}
