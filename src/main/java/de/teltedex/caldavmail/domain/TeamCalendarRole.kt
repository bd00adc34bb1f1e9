/*
 * Lists three team calendar roles, each paired with its wire string.
 */
package de.teltedex.caldavmail.domain

enum class TeamCalendarRole(val wire: String) {
    BUSY("busy"),
    DETAILS("details"),
    EDITOR("editor"),
}
