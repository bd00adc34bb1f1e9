/*
 * Four agenda groupings: reminders, upcoming, due and done entries.
 */
package de.teltedex.caldavmail.ui

enum class AgendaCategory { REMINDERS, UPCOMING, DUE, DONE }
