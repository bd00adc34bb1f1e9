/*
 * Syncs the chosen book, removes a contact-source link from its repository, then syncs again.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun removeContactSourceAndSync(
    target: BookSelection,
    link: ContactSourceLink,
    cloud: MorgaCloudController,
    i18n: MorgaI18n
) {
    sync(cloud, target, i18n)
    // check throws IllegalStateException when removal returns false, so the second sync is
    // skipped.
    check(target.repository.removeContactSourceLink(link))
    sync(cloud, target, i18n)
}
