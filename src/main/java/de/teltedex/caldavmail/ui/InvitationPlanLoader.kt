package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.InvitationPreviewPlan
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.invitationPreviewPlan

/**
 * Computes the [InvitationPreviewPlan] for [invitation] at the current time.
 */
internal suspend fun loadInvitationPlan(invitation: CalendarInvitationDetails): InvitationPreviewPlan =
    invitationPreviewPlan(invitation, currentMorgaEpochMillis())
