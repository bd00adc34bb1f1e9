/*
 * Handles a device contact source the user picked, deciding whether to link it now or first ask
 * about its origin. It syncs and rereads device sources, then finds the picked source again in
 * that fresh list. It then either calls linkSource or sets originChoice so the question can be
 * shown, with linkAfterQuestion recording whether linking should follow.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactCardDavOrigin
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.hasExternalAccount
import de.teltedex.caldavmail.domain.linkKey

private suspend fun linkSelectedSource(
    target: BookSelection,
    key: String,
    cloud: MorgaCloudController,
    status: MutableState<String>,
    i18n: MorgaI18n,
    device: DeviceAddressBook,
    deviceSources: MutableState<DeviceContactSources?>,
    source: DeviceContactSource,
    assigning: MutableState<Boolean>,
    linkAfterQuestion: MutableState<Boolean>,
    originChoice: MutableState<DeviceContactSource?>,
    cardDavChoices: MutableState<List<ContactCardDavOrigin>?>,
    bidirectional: MutableState<Boolean?>,
    choosing: MutableState<Boolean>,
) {
    // Syncing before rereading means the lookup and the origin check below use current state.
    sync(cloud, target, i18n)
    readSources(device, deviceSources)
    // Throws if the sources now belong to a different device key or the picked key is gone.
    val current = deviceSources.value
        ?.takeIf { it.deviceKey == key }
        ?.sources
        ?.firstOrNull { it.key == source.key }
        ?: throw ContactSourceUnavailable()
    if (!assigning.value) {
        // A source with an external account but no known CardDAV origin
        // gets the origin question first; every other source is linked directly.
        if (current.hasExternalAccount &&
            target.repository.contactCardDavOrigin(key, linkKey(current, key)) == null
        ) {
            // Here assigning is false, so this is always true and the link follows the answer.
            linkAfterQuestion.value = !assigning.value
            originChoice.value = current
        } else {
            linkSource(
                target, cloud, i18n, deviceSources, cardDavChoices,
                bidirectional, choosing, device, status, current,
            )
        }
    } else {
        // Here assigning is true, so this is always false and only the origin question is asked.
        linkAfterQuestion.value = !assigning.value
        originChoice.value = current
    }
}
