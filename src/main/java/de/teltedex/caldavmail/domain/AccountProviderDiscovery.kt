/*
 * Chooses connection profiles for a new account from its email domain and MX hosts.
 * providerProfilesFor maps these to one built-in profile, falling back to OTHER.
 * resolveMailProviderProfiles layers mail autoconfiguration on top, and mailProfileForAutofill
 * picks the profile to fill in. lookupDavEndpointSuggestion finds calendar or address book URLs
 * through the service's lookup, then fixed GMX URLs, then a Strato check by MX host.
 */
package de.teltedex.caldavmail.domain

import java.util.Locale

interface AccountProviderDiscovery {
    suspend fun discover(emailAddress: String): ProviderDiscoveryResult
}

const val STRATO_DAV_HOST = "dav.webmail.strato.de"

fun defaultAccountProviderDiscovery(): AccountProviderDiscovery =
    DefaultAccountProviderDiscovery

fun microsoftMailProviderProfile(): ProviderConnectionProfile =
    DefaultAccountProviderDiscovery.MICROSOFT

suspend fun resolveMailProviderProfiles(
    address: String,
    domain: String,
    mxHosts: List<String>,
    autoconfig: suspend (address: String, domain: String?) -> ProviderConnectionProfile? = ::lookupMailAutoconfig,
): List<ProviderConnectionProfile> {
    // providerProfilesFor always yields exactly one profile, so single() cannot throw. A
    // domain-only match returns its built-in profile without calling autoconfig.
    val knownDomain = providerProfilesFor(domain, emptyList())
    if (knownDomain.single().provider != AccountProvider.OTHER) {
        return knownDomain
    }

    val inferred = providerProfilesFor(domain, mxHosts)
    val mxProfile = inferred.single()
    // An MX-recognized provider with servers and password login still tries autoconfig without an
    // MX hint. A result wins; otherwise the built-in profile is kept.
    if (mxProfile.suppliesMailServers && mxProfile.authentication != AccountAuthentication.OAUTH2) {
        autoconfig(address, null)?.let { return listOf(it) }
        return inferred
    }

    // OAuth2 providers, profiles without servers and OTHER reach this point, with the
    // highest-priority MX host passed as a hint.
    val discovered = autoconfig(address, mxHosts.firstOrNull())
    // A recognized provider is replaced by the autoconfig result. For OTHER, the found profile
    // precedes the fallback, and with nothing found only the fallback remains.
    if (discovered != null && mxProfile.provider != AccountProvider.OTHER) {
        return listOf(discovered)
    }
    return listOfNotNull(discovered) + inferred
}

fun providerProfilesFor(
    domain: String,
    mxHosts: List<String>,
): List<ProviderConnectionProfile> = buildList {
    // Trims spaces, then dots, then lowercases in Locale.ROOT, so " Example.COM. " compares as
    // "example.com".
    val normalizedDomain = domain.trim().trim('.').lowercase(Locale.ROOT)
    val normalizedMx = mxHosts.map { it.trim().trim('.').lowercase(Locale.ROOT) }
    when {
        normalizedDomain == "netcologne.de" -> add(DefaultAccountProviderDiscovery.NETCOLOGNE)
        normalizedDomain == "netaachen.de" -> add(DefaultAccountProviderDiscovery.NETAACHEN)
        normalizedDomain in setOf("gmail.com", "googlemail.com") ||
            hasMxDomain(normalizedMx, "google.com") ||
            hasMxDomain(normalizedMx, "googlemail.com") -> add(DefaultAccountProviderDiscovery.GOOGLE)
        normalizedDomain in setOf("outlook.com", "hotmail.com", "live.com", "msn.com") ||
            hasMxDomain(normalizedMx, "mail.protection.outlook.com") -> add(DefaultAccountProviderDiscovery.MICROSOFT)
        normalizedDomain in setOf("icloud.com", "me.com", "mac.com") ||
            hasMxDomain(normalizedMx, "icloud.com") -> add(DefaultAccountProviderDiscovery.APPLE)
        // Strato is recognized only through MX hosts under rzone.de, never by the address domain.
        hasMxDomain(normalizedMx, "rzone.de") -> add(DefaultAccountProviderDiscovery.STRATO)
    }
    if (isEmpty()) add(DefaultAccountProviderDiscovery.OTHER)
}.distinctBy { it.provider }

/**
 * Matches the suffix itself or a subdomain: "aspmx.l.google.com" matches "google.com", but
 * "notgoogle.com" does not.
 */
private fun hasMxDomain(
    normalizedMx: List<String>,
    suffix: String,
): Boolean = normalizedMx.any { value -> value == suffix || value.endsWith(".$suffix") }

fun ProviderDiscoveryResult.mailProfileForAutofill(): ProviderConnectionProfile? {
    // Returns null when no profile supplies servers, when several do and not exactly one suggests
    // a username, or when a lone OAuth2 profile differs from direct.
    val direct = providerProfilesFor(domain, emptyList()).single()
    val ready = profiles.filter { it.suppliesMailServers }
    // Prefer the one profile that suggests a username; otherwise accept a lone ready profile
    // unless it needs OAuth2 and is not the domain's own provider.
    return ready.singleOrNull { it.suggestedUsername != null }
        ?: ready.singleOrNull()?.takeIf { it == direct || it.authentication != AccountAuthentication.OAUTH2 }
}

/**
 * Every autoconfigured profile is typed OTHER with password login and setup enabled. It carries
 * the discovered username, which mailProfileForAutofill prefers.
 */
fun discoveredMailProfile(
    name: String,
    imapHost: String,
    imapPort: Int,
    smtpHost: String,
    smtpPort: Int,
    username: String,
    imapTlsMode: MailTlsMode,
    smtpTlsMode: MailTlsMode,
): ProviderConnectionProfile = ProviderConnectionProfile(
    provider = AccountProvider.OTHER,
    displayName = name,
    imapHost = imapHost,
    imapPort = imapPort,
    smtpHost = smtpHost,
    smtpPort = smtpPort,
    authentication = AccountAuthentication.PASSWORD,
    setupAvailable = true,
    detail = "",
    suggestedUsername = username,
    imapTlsMode = imapTlsMode,
    smtpTlsMode = smtpTlsMode,
)

val gmxDavDomains: Set<String> = setOf("gmx.de", "gmx.net", "gmx.com", "gmx.at", "gmx.ch")

suspend fun lookupDavEndpointSuggestion(
    domain: String,
    service: DavService,
    discover: suspend (String) -> String? = service.lookup,
    lookupMx: suspend (String) -> List<String> = ::lookupMailMxHosts,
): String? {
    // The service lookup wins; the GMX and Strato fallbacks apply only when it returns null.
    discover(domain)?.let { return it }
    // The set check is exact, so the domain must already be lowercase without a trailing dot.
    if (domain in gmxDavDomains) {
        // gmx.com keeps its own hosts; gmx.de, gmx.net, gmx.at and gmx.ch all map to gmx.net.
        val serviceDomain = if (domain == "gmx.com") "gmx.com" else "gmx.net"
        return when (service) {
            DavService.CALENDAR -> "https://caldav.$serviceDomain/"
            DavService.ADDRESS_BOOK -> "https://carddav.$serviceDomain/CardDavProxy/carddav/current-user-principal-uri/"
        }
    }
    // Only this path queries MX, so GMX domains and domains the service lookup resolves never
    // trigger one.
    val isStrato = providerProfilesFor(domain, lookupMx(domain))
        .any { it.provider == AccountProvider.STRATO }
    return if (isStrato) service.stratoUrl else null
}

fun accountEmailDomain(address: String): String? {
    val normalized = address.trim()
    val domain = normalized.substringAfter('@', "").trimEnd('.').lowercase(Locale.ROOT)
    return domain.takeIf {
        normalized.count { c -> c == '@' } == 1 &&
            normalized.substringBefore('@').isNotBlank() &&
            normalized.none { c -> c.isWhitespace() || c.isISOControl() } &&
            it.contains('.')
    }
}
