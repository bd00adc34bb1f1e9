/*
 * Validates a reply plan and encodes it as a versioned CollectionFields record, with each edit
 * nested inside, sorted by event key. Decode parses that record and returns a plan only when
 * re-encoding it gives back the exact input, so encode and decode form a strict round trip.
 */
package de.teltedex.caldavmail.domain

/**
 * Participation edits keyed by event, checked and serialized by [encode] and restored by
 * [decode]. The string form of this plan hides its contents.
 */
data class DavCalendarReplyPlan(
    val edits: Map<String, DavCalendarParticipationEdit>,
    val agent: DavCalendarReplyAgent,
    val revisionEpochMillis: Long,
    val mailAccountKey: String = "",
    val handedOff: Boolean = false,
) {
    /**
     * Uses the participant of whichever edit the map yields first and throws on an empty map.
     * Encode then requires every edit's participant to match it, ignoring case.
     */
    val actor: String get() = edits.values.first().participant

    val handoffPending: Boolean get() = agent == DavCalendarReplyAgent.CLIENT && !handedOff

    override fun toString(): String = "DavCalendarReplyPlan"

    fun encode(): String {
        require(edits.isNotEmpty() && edits.size <= 100_000)
        // Only whole seconds are accepted: 1_500 fails the modulo check and 2_000 passes.
        require(revisionEpochMillis in 1_000..253_402_300_799_000L &&
            revisionEpochMillis % 1_000 == 0L
        )
        // A CLIENT plan needs a non-blank account key. Any other agent must have an empty key and
        // must not be marked handed off.
        require(
            if (agent == DavCalendarReplyAgent.CLIENT) mailAccountKey.isNotBlank()
            else mailAccountKey.isEmpty() && !handedOff
        )
        require(mailAccountKey.length <= 8_192 && mailAccountKey.none { it.code < 32 })
        // Sorting makes the output independent of the map's iteration order, and decode relies on
        // that when it compares strings.
        val entries = edits.entries.sortedBy { it.key }.map { (key, edit) ->
            require(
                key.isNotEmpty() && key.length <= 8_192 && edit.attendeeId > 0 &&
                    edit.participant.equals(actor, ignoreCase = true)
            )
            DavDeviceCalendarSetup(edit.participant).validate()
            // Ties the stored native status to the answer, so a decoded plan cannot keep a status
            // that contradicts its answer.
            require(edit.nativeStatus == androidCalendarAttendeeStatus(edit.answer).toString())
            CollectionFields.encode(
                *listOf(
                    key, edit.participant, edit.answer.name, edit.attendeeId.toString(),
                    edit.nativeStatus,
                ).toTypedArray()
            )
        }
        return CollectionFields.encode(
            *arrayOf(
                "dav-calendar-reply-v1", agent.name, revisionEpochMillis.toString(),
                mailAccountKey, if (handedOff) "1" else "0",
                CollectionFields.encode(*entries.toTypedArray()),
            )
        )
    }

    companion object {
        /** Rejects a malformed or foreign value rather than returning a partial plan. */
        fun decode(raw: String): DavCalendarReplyPlan {
            require(raw.length <= 32_000_000)
            val f = CollectionFields.decode(raw)
            // The six fields are the marker, agent name, revision, account key, handed-off flag
            // and the nested edit list.
            require(f.size == 6 && f[0] == "dav-calendar-reply-v1" && f[4] in setOf("0", "1"))
            // An unknown answer name or non-numeric id throws from valueOf or toLong, so the input
            // is rejected.
            val edits = CollectionFields.decode(f[5]).map { stored ->
                val e = CollectionFields.decode(stored)
                require(e.size == 5)
                e[0] to DavCalendarParticipationEdit(
                    e[1], InvitationAnswer.valueOf(e[2]), e[3].toLong(), e[4],
                )
            }
            // toMap would silently merge duplicate event keys, so duplicates are rejected before
            // it runs.
            require(edits.map { it.first }.toSet().size == edits.size)
            val plan = DavCalendarReplyPlan(
                edits.toMap(), DavCalendarReplyAgent.valueOf(f[1]), f[2].toLong(),
                f[3], f[4] == "1",
            )
            // Re-encoding repeats every encode check and rejects input that is not canonical, such
            // as edits out of key order.
            require(plan.encode() == raw)
            return plan
        }
    }
}
