/*
 * Finds a setup hint key for mail or CalDAV accounts in a fixed provider table; the first matching
 * entry wins, otherwise the result is null.
 */
@file:JvmName("ProviderSetupHintsKt")

package de.teltedex.caldavmail.domain

private val providerSetupHints: List<ProviderSetupHints> =
    listOf(
        ProviderSetupHints(
            mailDomains = setOf("gmx.net", "gmx.de"),
            imapHost = "imap.gmx.net",
            mailHint = "account.provider_hint_gmx_imap",
            calDavHost = "caldav.gmx.net",
            calDavHint = "account.provider_hint_gmx_caldav",
        ),
    )

fun mailProviderSetupHint(email: String, imapHost: String): String? {
    // The host match ignores case, surrounding whitespace and trailing dots; a matching email
    // domain is accepted instead.
    return providerSetupHints.firstOrNull { provider ->
        imapHost.trim().trimEnd('.').equals(provider.imapHost, ignoreCase = true) ||
            accountEmailDomain(email) in provider.mailDomains
    }?.mailHint
}

fun calDavProviderSetupHint(url: String, username: String): String? {
    val host = Regex("^https://([a-z0-9.-]+)(?=[:/?#]|$)", RegexOption.IGNORE_CASE)
        .find(url.trim())
        ?.groupValues
        ?.get(1)
        ?.trimEnd('.')

    // The username's domain counts only when the URL is blank.
    return providerSetupHints.firstOrNull { provider ->
        provider.calDavHost.equals(host, ignoreCase = true) ||
            (url.isBlank() && accountEmailDomain(username) in provider.mailDomains)
    }?.calDavHint
}
