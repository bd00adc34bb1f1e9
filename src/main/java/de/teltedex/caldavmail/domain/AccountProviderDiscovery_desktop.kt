/*
 * Supplies the desktop DNS and autoconfiguration lookups that discovery calls, each wrapped in
 * Dispatchers.IO. MX hosts come back sorted by priority and deduplicated. Autoconfiguration
 * results become OTHER profiles through discoveredMailProfile, and DAV endpoint lookups use
 * dnsjava's default resolver.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.DavEndpointDiscovery
import de.teltedex.caldavmail.protocol.MailAutoconfiguration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.xbill.DNS.Lookup
import org.xbill.DNS.MXRecord
import org.xbill.DNS.Type

suspend fun lookupMailMxHosts(domain: String): List<String> =
    withContext(Dispatchers.IO) {
        // The trailing dot makes the name absolute. A failed lookup returns null from run(), which
        // orEmpty turns into an empty list. Sorting puts the lowest priority value first, the host
        // resolveMailProviderProfiles passes as its autoconfig hint.
        Lookup("$domain.", Type.MX)
            .run()
            .orEmpty()
            .filterIsInstance<MXRecord>()
            .sortedBy { record -> record.priority }
            .map { record -> record.target.toString(true).trimEnd('.').lowercase() }
            .distinct()
    }

suspend fun lookupMailAutoconfig(
    address: String,
    preferredMxHost: String?
): ProviderConnectionProfile? = withContext(Dispatchers.IO) {
    // TLS modes map by constant name, so valueOf throws if MailTlsMode lacks a same-named
    // constant. No discovery result gives null.
    MailAutoconfiguration.discover(address, preferredMxHost)?.let { profile ->
        discoveredMailProfile(
            name = profile.name(),
            imapHost = profile.imapHost(),
            imapPort = profile.imapPort(),
            smtpHost = profile.smtpHost(),
            smtpPort = profile.smtpPort(),
            username = profile.username(),
            imapTlsMode = MailTlsMode.valueOf(profile.imapTlsMode().name),
            smtpTlsMode = MailTlsMode.valueOf(profile.smtpTlsMode().name)
        )
    }
}

suspend fun lookupCalendarEndpoint(domain: String): String? =
    withContext(Dispatchers.IO) {
        DavEndpointDiscovery.discover(
            DavEndpointDiscovery.Kind.CALENDAR,
            domain,
            Lookup.getDefaultResolver()
        )
    }

suspend fun lookupAddressBookEndpoint(domain: String): String? =
    withContext(Dispatchers.IO) {
        DavEndpointDiscovery.discover(
            DavEndpointDiscovery.Kind.ADDRESS_BOOK,
            domain,
            Lookup.getDefaultResolver()
        )
    }
