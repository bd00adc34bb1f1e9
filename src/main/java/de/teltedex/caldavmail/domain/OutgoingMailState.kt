/*
 * Eight outgoing mail states, of which OutgoingMail's checks test only SENT.
 */
package de.teltedex.caldavmail.domain

enum class OutgoingMailState {
    DRAFT,
    QUEUED,
    SENDING,
    REVIEW,
    SENT,
    INVALID,
    DISCARD_PENDING,
    DRAFT_MISSING
}
