/*
 * An exception with no message that extends IllegalStateException, so callers can catch this case
 * separately from other errors.
 */
package de.teltedex.caldavmail.domain

class CalendarMailImportChanged : IllegalStateException()
