/*
 * Is an IllegalArgumentException that carries the candidate assignments, so a caller that catches
 * it can read them.
 */
package de.teltedex.caldavmail.domain

class InvitationOccurrenceAssignmentRequired(
    val candidates: List<InvitationOccurrenceAssignment>,
) : IllegalArgumentException()
