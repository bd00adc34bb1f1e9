package de.teltedex.caldavmail.domain

/**
 * The Android attendee status for an answer, as protocol/AndroidCalendarProjection writes PARTSTAT
 * (1 accepted, 2 declined, 4 tentative).
 */
internal fun androidCalendarAttendeeStatus(answer: InvitationAnswer): Int = when (answer) {
    // The when is exhaustive over InvitationAnswer, so a new answer fails to compile until it gets
    // a status.
    InvitationAnswer.ACCEPTED -> 1
    InvitationAnswer.DECLINED -> 2
    InvitationAnswer.TENTATIVE -> 4
}

/** The answer an Android attendee status stands for; none (0), invited (3) and others have none. */
internal fun androidCalendarInvitationAnswer(status: Int): InvitationAnswer? = when (status) {
    1 -> InvitationAnswer.ACCEPTED
    2 -> InvitationAnswer.DECLINED
    4 -> InvitationAnswer.TENTATIVE
    else -> null
}
