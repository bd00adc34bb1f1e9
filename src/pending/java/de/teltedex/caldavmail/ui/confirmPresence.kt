/*
 * Passes a presence proposal to the acceptance's confirm step and returns the device binding it
 * produces, touching no other state.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance

internal suspend fun confirmPresence(
  acceptance: DavDeviceCalendarPresenceAcceptance,
  proposal: DavCalendarPresenceProposal,
): DavDeviceBinding = acceptance.confirm(proposal)
