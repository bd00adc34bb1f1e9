/*
 * Gives each of the two mirror kinds a fixed preferenceKey string.
 */
package de.teltedex.caldavmail.domain

enum class DavMirrorKind(val preferenceKey: String) {
    CALENDAR("hidden-device-calendar-mirrors"),
    CONTACTS("hidden-device-contact-mirrors"),
}
