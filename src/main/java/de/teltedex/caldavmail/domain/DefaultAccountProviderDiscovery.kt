/*
 * Discovers mail and calendar connection settings for an email address by deriving its domain,
 * running a calendar endpoint lookup at the same time as an MX host lookup, and combining both
 * with profile resolution into one result. It also holds fixed connection profiles for several
 * providers, plus a fallback profile with empty host names for manual entry.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal object DefaultAccountProviderDiscovery : AccountProviderDiscovery {
    /**
     * The calendar lookup is started with async before the MX lookup so both run at once; awaiting
     * it last makes the result wait for both, and coroutineScope cancels that child if profile
     * resolution throws.
     */
    override suspend fun discover(emailAddress: String): ProviderDiscoveryResult = coroutineScope {
        val normalizedEmail = emailAddress.trim()
        // An address for which accountEmailDomain returns null fails here, before any lookup
        // starts.
        val domain = accountEmailDomain(normalizedEmail)
            ?: throw IllegalArgumentException("Bitte eine gültige E-Mail-Adresse eingeben.")
        // Lookup failures are tolerated; only cancellation is propagated.
        val calendarEndpoint = async {
            // Catching java.util.concurrent.CancellationException also matches coroutine
            // cancellation, since kotlinx.coroutines aliases that type; without the rethrow the
            // generic catch would swallow it.
            try {
                lookupCalendarEndpoint(domain)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                null
            }
        }
        // A failed MX lookup becomes an empty host list, so profile resolution gets no MX hosts
        // instead of the whole discovery failing.
        val mxHosts = try {
            lookupMailMxHosts(domain)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            emptyList()
        }
        ProviderDiscoveryResult(
            emailAddress = normalizedEmail,
            domain = domain,
            mxHosts = mxHosts,
            profiles = resolveMailProviderProfiles(normalizedEmail, domain, mxHosts),
            calendarEndpoint = calendarEndpoint.await()
        )
    }

    val STRATO = ProviderConnectionProfile(
        AccountProvider.STRATO,
        "STRATO",
        "imap.strato.de",
        993,
        "smtp.strato.de",
        465,
        AccountAuthentication.PASSWORD,
        true,
        "IMAP und SMTP über SSL/TLS; CalDAV kann anschließend ergänzt werden."
    )
    val GOOGLE = ProviderConnectionProfile(
        AccountProvider.GOOGLE,
        "Google",
        "imap.gmail.com",
        993,
        "smtp.gmail.com",
        465,
        AccountAuthentication.OAUTH2,
        true,
        ""
    )
    val MICROSOFT = ProviderConnectionProfile(
        AccountProvider.MICROSOFT,
        "Microsoft",
        "outlook.office365.com",
        993,
        "smtp.office365.com",
        587,
        AccountAuthentication.OAUTH2,
        true,
        "",
        imapTlsMode = MailTlsMode.TLS,
        smtpTlsMode = MailTlsMode.STARTTLS
    )
    val APPLE = ProviderConnectionProfile(
        AccountProvider.APPLE,
        "Apple iCloud",
        "imap.mail.me.com",
        993,
        "smtp.mail.me.com",
        587,
        AccountAuthentication.APP_PASSWORD,
        true,
        "iCloud Mail verwendet IMAP mit TLS und SMTP mit STARTTLS.",
        imapTlsMode = MailTlsMode.TLS,
        smtpTlsMode = MailTlsMode.STARTTLS
    )
    val NETCOLOGNE = netMailProfile(
        AccountProvider.NETCOLOGNE, "NetCologne", "netcologne.de"
    )
    val NETAACHEN = netMailProfile(
        AccountProvider.NETAACHEN, "NetAachen", "netaachen.de"
    )
    /**
     * Empty host names leave both servers for the user to enter, as its message says.
     */
    val OTHER = ProviderConnectionProfile(
        AccountProvider.OTHER,
        "Anderer Anbieter",
        "",
        993,
        "",
        465,
        AccountAuthentication.PASSWORD,
        true,
        "Keine eindeutige Providerkonfiguration gefunden. Die Server können manuell eingetragen werden."
    )

    /**
     * Builds the profile for providers whose servers follow imap.<domain> and smtp.<domain>, both
     * on TLS; for example "netcologne.de" gives imap.netcologne.de:993 and smtp.netcologne.de:465.
     */
    private fun netMailProfile(
        provider: AccountProvider,
        name: String,
        domain: String
    ) = ProviderConnectionProfile(
        provider,
        name,
        "imap.$domain",
        993,
        "smtp.$domain",
        465,
        AccountAuthentication.PASSWORD,
        true,
        "",
        imapTlsMode = MailTlsMode.TLS,
        smtpTlsMode = MailTlsMode.TLS
    )

}
