/*
 * Supplies a suspendable accept callback that always throws IllegalStateException instead of
 * restoring.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding

internal class MissingRestoreAction : suspend () -> DavDeviceBinding {
    override suspend fun invoke(): DavDeviceBinding {
        error("The saved-source restore requires its explicit action")
    }
}
