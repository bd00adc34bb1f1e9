package de.teltedex.caldavmail.domain

data class TeamCalendarFeed(
    val id: String,
    val role: String,
    val name: String,
    val unverified: Boolean,
    val records: List<TeamCalendarPayload>,
    val kind: String = "team",
    val ownerId: String = "",
    val shareTimeBuffers: CalendarShareTimeBuffers = CalendarShareTimeBuffers(),
    val separate: Boolean = false,
    val ownerName: String = "",
    val sourceOrigin: String = "",
    val originalSource: String? = null,
    val includesEvents: Boolean = true,
    val protectedMetadata: TeamCalendarProtectedMetadata? = null,
    val revision: Long = 0,
) {
    internal val sourceId: String
        get() = "team-calendar:$id"

    internal val visibilityId: String
        get() = sourceId

    /**
     * Null for the caller's own feeds, unverified feeds or a blank ownerId, so such feeds never
     * share an owner-level visibility entry.
     */
    internal val ownerVisibilityId: String?
        get() = ownerId
            .takeIf { role != "owner" && !unverified && it.isNotBlank() }
            ?.let { "team-calendar:owner:$it" }

    /**
     * Separate feeds drop the owner-level entry, so only their own id can show them.
     */
    internal val legacyVisibilityId: String?
        get() = ownerVisibilityId.takeIf { !separate }

    // An owner-level ":individual" entry means only the feed's own id decides visibility.
    internal fun isVisible(ids: Collection<String>): Boolean {
        // Without an owner-level id, the feed's own id or the legacy id makes it visible; both
        // fall back to the feed id alone when absent.
        val ownerId = ownerVisibilityId ?: return sourceId in ids || legacyVisibilityId in ids
        return if ("$ownerId:individual" in ids) sourceId in ids else sourceId in ids || legacyVisibilityId in ids
    }

    /**
     * Publications and unverified feeds are never writable, whatever the role.
     */
    internal val canWrite: Boolean
        get() = kind == "team" && !unverified && (role == "owner" || role == "editor")

    internal fun isDevicePublication(): Boolean =
        kind == "publication" && sourceOrigin.startsWith("device:")

    internal fun isOwnMorgaPublication(): Boolean =
        kind == "publication" && role == "owner" && sourceOrigin == "morga"

    internal fun isDevicePublicationFromAnotherDevice(currentDevice: String): Boolean =
        isDevicePublication() && (role != "owner" || sourceOrigin != "device:$currentDevice")

    /**
     * Owner publications appear only when published from a different device; "morga" and this
     * device's own publications stay hidden.
     */
    internal fun isAvailableInCalendarWorkspace(currentDevice: String): Boolean =
        kind != "publication" || role != "owner" || isDevicePublicationFromAnotherDevice(currentDevice)

    /**
     * Prints only the record count, keeping ids, names and metadata out of logs.
     */
    override fun toString(): String =
        "TeamCalendarFeed(records=${records.size}, [redacted])"
}
