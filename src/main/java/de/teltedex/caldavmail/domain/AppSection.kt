/*
 * Lists six sections, MAIL through MAIL_SETTINGS, in declaration order.
 */
package de.teltedex.caldavmail.domain

enum class AppSection {
    MAIL,
    CALENDAR,
    CONTACTS,
    TASKS,
    SETTINGS,
    MAIL_SETTINGS,
}
