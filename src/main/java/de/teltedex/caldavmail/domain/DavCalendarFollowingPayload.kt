/*
 * Converts a following payload to a versioned nine-field string and back, and rejects any payload
 * whose optional fields do not fit its phase. encode checks every rule first, then joins the
 * fields through CollectionFields. decode splits the string and rebuilds the payload, then
 * re-encodes it, so a decoded value passes the same checks.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingPayload(
    val intent: DavCalendarFollowingIntent,
    val phase: DavCalendarFollowingPhase = DavCalendarFollowingPhase.READY,
    val newResult: CalendarOriginalReference? = null,
    val newVersion: String = "",
    val oldResult: CalendarOriginalReference? = null,
    val oldVersion: String = "",
    val reason: String = "",
    val nativeStep: DavCalendarFollowingNativeStep? = null,
) {
    // Keeps the payload contents out of the string form.
    override fun toString(): String = "DavCalendarFollowingPayload"

    fun encode(): String {
        // A result and its version come and go together, so a set newResult with an empty
        // newVersion fails.
        require(
            (newResult == null) == newVersion.isEmpty() &&
                (oldResult == null) == oldVersion.isEmpty()
        )
        // READY, CREATING and REJECTED are the only phases that must carry no new result.
        require((newResult != null) == (phase in setOf(
            DavCalendarFollowingPhase.CREATED,
            DavCalendarFollowingPhase.UPDATING,
            DavCalendarFollowingPhase.UPDATED,
            DavCalendarFollowingPhase.UPDATE_REJECTED,
            DavCalendarFollowingPhase.COMPENSATING,
            DavCalendarFollowingPhase.COMPENSATED,
            DavCalendarFollowingPhase.CLAIMING,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
            DavCalendarFollowingPhase.CLAIMED,
        )))
        // An old result belongs only to UPDATED and the three claim phases.
        require((oldResult != null) == (phase in setOf(
            DavCalendarFollowingPhase.UPDATED,
            DavCalendarFollowingPhase.CLAIMING,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
            DavCalendarFollowingPhase.CLAIMED,
        )))
        // The native step is present exactly in the claim phases. Its fields are then checked
        // against this payload.
        require((nativeStep != null) == (phase in setOf(
            DavCalendarFollowingPhase.CLAIMING,
            DavCalendarFollowingPhase.CLAIM_REJECTED,
            DavCalendarFollowingPhase.CLAIMED,
        )))
        nativeStep?.let { step ->
            step.validateParents(this)
            // Only CLAIMED has a confirmed version, and only CLAIM_REJECTED has a rejection key.
            require(step.confirmedVersion.isNotEmpty() == (phase == DavCalendarFollowingPhase.CLAIMED))
            require(step.rejectionKey.isNotEmpty() == (phase == DavCalendarFollowingPhase.CLAIM_REJECTED))
        }
        // CLAIM_REJECTED must have an empty reason, because only these four phases carry one.
        require((reason.isNotEmpty()) == (phase in setOf(
            DavCalendarFollowingPhase.REJECTED,
            DavCalendarFollowingPhase.UPDATE_REJECTED,
            DavCalendarFollowingPhase.COMPENSATING,
            DavCalendarFollowingPhase.COMPENSATED,
        )))
        // Each stored result must keep the id and time zone of the matching proposal in the
        // intent.
        encodeCheck(newResult, newVersion, intent.newProposed)
        encodeCheck(oldResult, oldVersion, intent.oldProposed)
        // The field order is fixed. A missing value is written as an empty string, which decode
        // turns back into null.
        return CollectionFields.encode(*arrayOf(
            "dav-calendar-following-v1",
            intent.encode(),
            phase.name,
            newResult?.encode().orEmpty(),
            newVersion,
            oldResult?.encode().orEmpty(),
            oldVersion,
            reason,
            nativeStep?.encode().orEmpty(),
        )).also { encoded ->
            require(encoded.length <= 32_000_000)
        }
    }

    companion object {
        fun decode(raw: String): DavCalendarFollowingPayload {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // Exactly nine fields with the leading tag are accepted. Any other count or tag
            // throws.
            require(f.size == 9 && f[0] == "dav-calendar-following-v1")
            // Re-encoding must give back the exact input, so non-canonical text and invalid phase
            // combinations both throw here.
            return DavCalendarFollowingPayload(
                DavCalendarFollowingIntent.decode(f[1]),
                DavCalendarFollowingPhase.valueOf(f[2]),
                f[3].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
                f[4],
                f[5].takeIf { it.isNotEmpty() }?.let(CalendarOriginalReference::decode),
                f[6],
                f[7],
                f[8].takeIf { it.isNotEmpty() }?.let(DavCalendarFollowingNativeStep::decode),
            ).also { require(it.encode() == raw) }
        }

        private fun encodeCheck(
            result: CalendarOriginalReference?,
            version: String,
            proposal: CalendarOriginalReference,
        ) {
            if (result != null) {
                result.validate()
                require(result.id == proposal.id)
                require(result.interpretationTimeZone == proposal.interpretationTimeZone)
                // The version must parse as an etag identity.
                require(calendarMailEtagIdentity(version) != null)
            }
        }
    }
}
