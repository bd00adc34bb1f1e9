package de.teltedex.caldavmail.domain

interface ContactSuggestionGateway {
    /**
     * Returns whether access to contacts was granted.
     */
    suspend fun requestPermission(): Boolean

    /**
     * Returns at most limit matches, eight by default.
     */
    suspend fun search(query: String, limit: Int = 8): List<ContactSuggestion>

    /**
     * Planning time zones keyed by email address; none unless overridden.
     */
    suspend fun planningTimeZones(emailAddresses: List<String>): Map<String, List<ContactPlanningTimeZone>> =
        emptyMap()
}
