/*
 * Two-state task status for notes: either still open or done.
 */
package de.teltedex.caldavmail.domain

enum class NoteTask { OPEN, DONE }
