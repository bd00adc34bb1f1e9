/*
 * Contract for looking up places by a free-text query and getting time zone candidates.
 */
package de.teltedex.caldavmail.domain

interface PlaceTimeZoneGateway {
    suspend fun search(query: String): List<PlaceTimeZoneCandidate>
}
