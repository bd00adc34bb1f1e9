/*
 * Pairs a calendar string with an InvitationAnswer value.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarReplyPart(val calendar: String, val answer: InvitationAnswer)
