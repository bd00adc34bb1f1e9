/*
 * Pairs each DAV service with a fixed base URL and a suspending lookup that may return null.
 */
package de.teltedex.caldavmail.domain

enum class DavService(
    val stratoUrl: String,
    val lookup: suspend (String) -> String?
) {
    CALENDAR("https://dav.webmail.strato.de/caldav/", ::lookupCalendarEndpoint),
    ADDRESS_BOOK("https://dav.webmail.strato.de/carddav/", ::lookupAddressBookEndpoint)
}
