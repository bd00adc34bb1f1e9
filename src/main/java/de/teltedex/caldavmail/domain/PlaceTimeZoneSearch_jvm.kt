/*
 * Supplies the gateway used by default for place time zone searches.
 */
package de.teltedex.caldavmail.domain

fun defaultPlaceTimeZoneGateway(): PlaceTimeZoneGateway {
    return RadixChatPlaceTimeZones
}
