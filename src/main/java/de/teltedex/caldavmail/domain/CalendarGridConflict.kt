/*
 * An IllegalStateException subtype with no message or cause, letting callers catch this case apart
 * from other state errors.
 */
package de.teltedex.caldavmail.domain

class CalendarGridConflict : IllegalStateException()
