/*
 * Collects one device source's contacts and passes their validated cards to the shared export,
 * with a label made from the source. Linkable sources list their linked contacts directly, while
 * other sources filter the provider's contacts by source key.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.canLink
import de.teltedex.caldavmail.domain.deviceTransferEntries

internal suspend fun syncDeviceContacts(
    provider: DeviceAddressBook,
    source: DeviceContactSource,
    i18n: MorgaI18n,
    files: ExchangeFiles,
    status: MutableState<String?>,
) {
    val entries = if (source.canLink) {
        provider.linkedSourceContacts(source)
    } else {
        deviceTransferEntries(provider.contacts(""), source.key)
    }
    val label = deviceLabel(i18n, source)
    // Each entry is turned into a card and validated before export.
    val cards = entries.map { provider.linkedCard(it).validate() }
    exportCards(i18n, files, status, label, cards)
}
