/*
 * Signals that a conflict changed, and its message asks the user to recheck the current version.
 */
package de.teltedex.caldavmail.domain

class CalendarConflictChanged :
    IllegalArgumentException("Der Konflikt hat sich geändert. Bitte die aktuelle Fassung erneut prüfen.")
