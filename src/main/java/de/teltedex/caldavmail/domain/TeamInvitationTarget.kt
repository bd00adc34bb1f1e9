package de.teltedex.caldavmail.domain

/** The team calendar and record an invitation uid of the form morga-team-<calendar>.<record>@morga.invalid names. */
data class TeamInvitationTarget(val calendarId: String, val recordId: String)
