/*
 * The two collection kinds handled: calendars and address books.
 */
package de.teltedex.caldavmail.domain

enum class DavDeviceKind { CALENDAR, ADDRESS_BOOK }
