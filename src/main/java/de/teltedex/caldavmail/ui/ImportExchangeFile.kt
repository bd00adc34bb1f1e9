/*
 * Reads a vCard exchange file, parses it into cards, imports those into the given device contact
 * source, and writes a localized summary into statusState.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.importDeviceVCardFile
import de.teltedex.caldavmail.domain.parseVCardFile

internal suspend fun importExchangeFile(
    provider: DeviceAddressBook,
    source: DeviceContactSource,
    files: ExchangeFiles,
    i18n: MorgaI18n,
    statusState: MutableState<String?>
) {
    // Files larger than 32 MiB are not read.
    val bytes = files.read(ExchangeFileType.VCARD, 33554432) ?: return
    val cards = parseExchangeFile(bytes, i18n.text("contacts.exchange_invalid_file"), ::parseVCardFile)
    val result = importDeviceVCardFile(provider, source, cards)
    // Replaces any earlier status with the imported and duplicate counts.
    statusState.value = i18n.text(
        "contacts.exchange_imported",
        mapOf(
            "count" to result.imported,
            "duplicates" to result.duplicates
        )
    )
    // Unconfirmed contacts are added on a new line, so the summary above is kept.
    if (result.unconfirmed > 0) {
        statusState.value = "${statusState.value}\n${
            i18n.text(
                "contacts.exchange_device_unconfirmed",
                mapOf("count" to result.unconfirmed)
            )
        }"
    }
}
