/*
 * Changes a link's bidirectional setting, running a sync both before and after the change.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController

private suspend fun setBidirectionalAndSync(
    target: BookSelection,
    link: ContactSourceLink,
    enabled: Boolean,
    cloud: MorgaCloudController,
    i18n: MorgaI18n,
) {
    sync(cloud, target, i18n)
    // When the repository returns false, check throws IllegalStateException with the localized
    // message and the second sync is skipped.
    check(target.repository.setContactSourceBidirectional(link, enabled)) {
        i18n.text("contacts.linked_location_changed")
    }
    sync(cloud, target, i18n)
}
