package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountProvider

/**
 * What picking a provider or prefilling an email address reveals.
 *
 * Only user-initiated changes touch the disclosure: Microsoft closes open
 * server details, and a suggested username opens them.
 */
internal fun SettingsDisclosureGroup.applyMailProviderDisclosure(
    provider: AccountProvider,
    suggestedUsername: String?,
    userInitiated: Boolean,
) {
    // Programmatic changes, such as restoring saved input, leave whichever section is open
    // untouched.
    if (!userInitiated) return
    // Runs before the username check, so a Microsoft pick with a suggested username ends with
    // server details open.
    if (provider == AccountProvider.MICROSOFT && openSection == "account.mail_server_details") open(null)
    if (suggestedUsername != null) open("account.mail_server_details")
}
