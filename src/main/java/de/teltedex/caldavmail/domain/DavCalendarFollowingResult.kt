package de.teltedex.caldavmail.domain

/**
 * Outcome of a following commit; the operation id is present when one was assigned.
 */
sealed interface DavCalendarFollowingResult {
    /**
     * Shared by every outcome so callers can read the id without matching the subtype; only
     * Completed guarantees it is non-null.
     */
    val operationId: String?

    data class Completed(
        override val operationId: String,
    ) : DavCalendarFollowingResult

    /**
     * Pending and NotApplied carry a reason key and may lack an operation id, which defaults to
     * null.
     */
    data class Pending(
        val reasonKey: String,
        override val operationId: String? = null,
    ) : DavCalendarFollowingResult

    data class NotApplied(
        val reasonKey: String,
        override val operationId: String? = null,
    ) : DavCalendarFollowingResult
}
