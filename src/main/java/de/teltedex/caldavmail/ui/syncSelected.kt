/*
 * Suspends while the controller synchronizes its selected hosted DAV data.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun syncSelected(controller: MorgaCloudController) {
    controller.synchronizeHostedDavSelected()
}
