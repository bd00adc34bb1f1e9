/*
 * Searches places by text query and turns each hit into a PlaceTimeZoneCandidate, copying name,
 * region, country, coordinates and time-zone id field by field.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.PlaceTimeZoneSearchClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RadixChatPlaceTimeZones : PlaceTimeZoneGateway {
    /**
     * A single client, created when the object is first used, serves every search.
     */
    private val client = PlaceTimeZoneSearchClient()

    /**
     * Runs the client call on Dispatchers.IO rather than the caller's thread; the mapped list
     * keeps the client's order.
     */
    override suspend fun search(query: String): List<PlaceTimeZoneCandidate> = withContext(Dispatchers.IO) {
        client.search(query).map { place ->
            PlaceTimeZoneCandidate(
                id = place.id(),
                name = place.name(),
                region = place.region(),
                country = place.country(),
                countryCode = place.countryCode(),
                latitude = place.latitude(),
                longitude = place.longitude(),
                timeZoneId = place.timeZoneId(),
            )
        }
    }
}
