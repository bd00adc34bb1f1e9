/*
 * Links a device contact source to a target book and imports it by refreshing device sources,
 * resolving the link to its source, syncing, then running the import.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.ContactSourceUnavailable
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import de.teltedex.caldavmail.domain.MorgaCloudController

private suspend fun linkAndImport(
    link: ContactSourceLink,
    device: DeviceAddressBook,
    deviceSources: MutableState<DeviceContactSources?>,
    cloud: MorgaCloudController,
    target: BookSelection,
    status: MutableState<String>,
    i18n: MorgaI18n,
) {
    readSources(device, deviceSources, true)
    // A missing source list, or no source for the link, throws ContactSourceUnavailable before any
    // sync or import runs.
    val source = deviceSources.value?.sourceFor(link) ?: throw ContactSourceUnavailable()
    sync(cloud, target, i18n)
    runSourceImport(device, target, i18n, cloud, status, link, source)
}
