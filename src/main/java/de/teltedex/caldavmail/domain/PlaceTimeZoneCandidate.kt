/*
 * One place match from a search, pairing its location details with a time zone id.
 */
package de.teltedex.caldavmail.domain

data class PlaceTimeZoneCandidate(
    val id: Long,
    val name: String,
    val region: String,
    val country: String,
    val countryCode: String,
    val latitude: Double,
    val longitude: Double,
    val timeZoneId: String,
)
