/*
 * Turns a team calendar original reference into a versioned four-field string and back; both
 * directions check the team id, key and remote reference, and toString hides every field.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalReference(
    val teamId: String,
    val key: String,
    val remote: CalendarOriginalRemoteReference,
) {
    fun encode(): String {
        require(teamOriginalId.matches(teamId)); checkTeamOriginalKey(key); remote.validate()
        return CollectionFields.encode(arrayOf("team-calendar-original-ref-v1", teamId, key, remote.encode()))
    }

    override fun toString(): String = "TeamCalendarOriginalReference([redacted])"

    companion object {
        fun decode(raw: String): TeamCalendarOriginalReference {
            require(raw.length <= 1024); val f = CollectionFields.decode(raw)
            require(f.size == 4 && f[0] == "team-calendar-original-ref-v1")
            // Re-encoding the decoded result reruns encode's checks, so decode fails on anything
            // encode would reject.
            return TeamCalendarOriginalReference(f[1], f[2], CalendarOriginalRemoteReference.decode(f[3])).also { it.encode() }
        }
    }
}
