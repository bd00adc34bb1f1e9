/*
 * Fetches the session user's plan and role from the shared desktop client on the IO dispatcher and
 * wraps them in a domain membership.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun accountMembershipOnIo(session: MorgaCloudSession): MorgaAccountMembership =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.getAccountMembership(session.accessToken, session.userId).let {
            MorgaAccountMembership(it.plan(), it.role())
        }
    }
