/*
 * Is an IllegalArgumentException that carries the stored and invitation organizer strings plus a
 * confirmation text.
 */
package de.teltedex.caldavmail.domain

class InvitationOrganizerConflict(
    val storedOrganizer: String,
    val invitationOrganizer: String,
    val confirmation: String,
) : IllegalArgumentException()
