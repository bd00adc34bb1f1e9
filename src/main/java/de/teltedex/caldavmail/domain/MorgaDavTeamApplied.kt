/*
 * Immutable, value-compared pair of an id and a revision.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamApplied(val id: String, val revision: Long)
