/*
 * Looks up IMAP and SMTP settings for a mail address by fetching autoconfiguration XML over HTTPS.
 * It returns the first provider entry that offers a TLS or STARTTLS incoming server and outgoing
 * server with the same expanded username. discover tries URLs for the address domain first, then
 * domains derived from a preferred MX host. fetch follows redirects under one deadline and hands
 * the body to parse, which matches emailProvider entries by domain and lets servers filter each
 * server entry. normalizeDnsHost is the shared host check for addresses, MX hosts, domain elements
 * and hostnames, and network or parse failures end in null rather than an exception.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.IDN;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/// Discovers TLS mail settings from provider autoconfiguration files.
public final class MailAutoconfiguration {

    /**
     * Caps both the peeked response body and the XML string that parse accepts, at 65,536.
     */
    private static final int MAX_BYTES = 64 * 1024;
    private static final String CONFIG_PATH = "/mail/config-v1.1.xml";
    /**
     * The only placeholders expandUsername substitutes; servers skips any username with some other
     * %…% token.
     */
    private static final Pattern ACCOUNT_PLACEHOLDER = Pattern.compile(
            "%EMAIL(?:ADDRESS|LOCALPART|DOMAIN)%");
    private static final HttpUrl ISPDB = HttpUrl.get(
            "https://autoconfig.thunderbird.net/v1.1/");
    /**
     * Redirects are off so fetch can check every hop itself; each call's timeout is further cut to
     * the time left on fetch's own deadline.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(Duration.ofSeconds(3))
            .build();

    private MailAutoconfiguration() {
    }

    /// Discovered IMAP and SMTP settings of one provider.
    public record Profile(String name, String imapHost, int imapPort, String smtpHost, int smtpPort,
            String username, MailTlsMode imapTlsMode, MailTlsMode smtpTlsMode) {
    }

    /**
     * One incomingServer or outgoingServer entry that passed validation, with its username already
     * expanded.
     */
    private record Server(String host, int port, String username, MailTlsMode tlsMode) {
    }

    /// Discovers TLS-protected IMAP and SMTP settings, or returns null.
    public static Profile discover(String address, String preferredMxHost) {
        return discover(address, preferredMxHost, HTTP);
    }

    /**
     * Takes the HTTP client as an argument so callers inside the package can supply their own.
     */
    static Profile discover(String address, String preferredMxHost, OkHttpClient http) {
        String domain = domainOf(address);
        if (domain == null) return null;

        // List order sets priority: the autoconfig subdomain, then the well-known path, then the
        // ISPDB lookup, and the first non-null profile wins.
        List<HttpUrl> urls = List.of(
                HttpUrl.get("https://autoconfig." + domain + CONFIG_PATH),
                HttpUrl.get("https://" + domain + "/.well-known/autoconfig/mail/config-v1.1.xml"),
                ispdbUrl(domain));
        for (HttpUrl url : urls) {
            var profile = fetch(url, address, domain, domain, http);
            if (profile != null) return profile;
        }
        // Expansion still uses the address domain, but parse requires the provider's domain
        // element to equal the MX-derived domain passed as profileDomain.
        for (String mxDomain : mxLookupDomains(preferredMxHost, domain)) {
            var profile = fetch(HttpUrl.get(
                    "https://autoconfig." + mxDomain + CONFIG_PATH),
                    address, domain, mxDomain, http);
            if (profile == null) {
                profile = fetch(ispdbUrl(mxDomain), address, domain, mxDomain, http);
            }
            if (profile != null) return profile;
        }
        return null;
    }

    private static HttpUrl ispdbUrl(String domain) {
        return ISPDB.newBuilder()
                .addPathSegment(domain)
                .build();
    }

    /**
     * Yields up to two domains. For example, MX host "mx1.mail.example.co.uk" with top private
     * domain "example.co.uk" gives ["mail.example.co.uk", "example.co.uk"], minus the address
     * domain.
     */
    private static List<String> mxLookupDomains(String preferredMxHost, String addressDomain) {
        if (preferredMxHost == null) return List.of();
        String mxHost = normalizeDnsHost(preferredMxHost);
        if (mxHost == null) return List.of();
        // topPrivateDomain is null when the host is itself a public suffix or not under a known
        // one, which ends the MX lookup.
        String base = HttpUrl.get("https://" + mxHost).topPrivateDomain();
        if (base == null) return List.of();

        var domains = new ArrayList<String>(2);
        int prefixLength = mxHost.length() - base.length();
        if (prefixLength > 0) {
            // Starting at prefixLength - 2 skips the dot joining prefix and base, so this finds
            // the dot before the label nearest base. In the example it is index 3, and with a
            // one-label prefix it is -1, which keeps the whole host.
            int previousDot = mxHost.lastIndexOf('.', prefixLength - 2);
            domains.add(mxHost.substring(previousDot + 1));
        }
        domains.add(base);
        // The address domain was already tried in the first loop of discover.
        domains.remove(addressDomain);
        return domains;
    }

    /**
     * Returns null on a non-HTTPS URL, credentials in the URL, a revisited URL, a non-success
     * status, an oversized body, an expired deadline or an IOException.
     */
    private static Profile fetch(HttpUrl url, String address, String addressDomain,
            String profileDomain, OkHttpClient http) {
        // A single three-second deadline covers the whole redirect chain, not each hop.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        var visited = new HashSet<HttpUrl>();
        // Allows the initial request plus at most four redirects, and falls out to null after
        // that.
        for (int redirects = 0; redirects <= 4; redirects++) {
            // Redirects must stay on HTTPS, carry no credentials and must not loop.
            if (url == null || !url.isHttps() || !url.username().isEmpty()
                    || !url.password().isEmpty() || !visited.add(url)) return null;
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) return null;
            Request request = new Request.Builder()
                    .url(url)
                    .header("Accept", "application/xml, text/xml")
                    .build();
            Call call = http.newCall(request);
            // Limiting the call to the remaining nanoseconds keeps the chain within the deadline.
            call.timeout().timeout(remaining, TimeUnit.NANOSECONDS);
            try (Response response = call.execute()) {
                if (List.of(301, 302, 303, 307, 308).contains(response.code())) {
                    String location = response.header("Location");
                    // A missing or unresolvable Location leaves url null, which the check at the
                    // top of the next iteration turns into null.
                    url = location == null ? null : url.resolve(location);
                    continue;
                }
                if (!response.isSuccessful()) return null;
                // peekBody reads at most MAX_BYTES + 1 bytes, so a length above MAX_BYTES means
                // the body is too large.
                try (ResponseBody body = response.peekBody(MAX_BYTES + 1L)) {
                    return body.contentLength() > MAX_BYTES ? null
                            : parse(body.string(), address, addressDomain, profileDomain);
                }
            } catch (IOException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Uses the address domain both for placeholder expansion and for matching provider domains.
     */
    static Profile parse(String xml, String address) {
        String domain = domainOf(address);
        return domain == null ? null : parse(xml, address, domain, domain);
    }

    private static Profile parse(String xml, String address, String addressDomain, String profileDomain) {
        // Documents with a DOCTYPE are refused outright, and any external entity lookup throws,
        // which the catch below turns into null.
        if (xml.length() > MAX_BYTES || xml.contains("<!DOCTYPE")) return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setEntityResolver((publicId, systemId) -> {
                throw new SAXException("External XML entity");
            });
            // DefaultHandler ignores recoverable errors but rethrows fatal ones, so malformed XML
            // still ends in SAXException and null.
            builder.setErrorHandler(new DefaultHandler());
            Element config = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!"clientConfig".equals(config.getTagName()) || !"1.1".equals(config.getAttribute("version"))) {
                return null;
            }

            // A provider is considered only if one of its domain elements normalizes to exactly
            // profileDomain.
            for (Element provider : children(config, "emailProvider")) {
                if (children(provider, "domain").stream().noneMatch(domain ->
                        profileDomain.equals(normalizeDnsHost(domain.getTextContent())))) continue;
                String name = text(provider, "displayNameShort");
                if (name.isBlank()) name = text(provider, "displayName");
                // Falls back to profileDomain when the display name is blank, over 100 characters
                // or contains control characters.
                if (name.isBlank() || name.length() > 100 || name.codePoints().anyMatch(Character::isISOControl)) {
                    name = profileDomain;
                }

                List<Server> imapServers = servers(provider, "incomingServer", "imap", address, addressDomain);
                List<Server> smtpServers = servers(provider, "outgoingServer", "smtp", address, addressDomain);
                // Pairs are tried in document order with IMAP outermost, and the first pair with
                // identical usernames wins, so IMAP and SMTP logins that differ are never
                // combined.
                for (Server imap : imapServers) {
                    for (Server smtp : smtpServers) {
                        if (imap.username().equals(smtp.username())) {
                            return new Profile(name, imap.host(), imap.port(), smtp.host(), smtp.port(),
                                    imap.username(), imap.tlsMode(), smtp.tlsMode());
                        }
                    }
                }
            }
            return null;
        } catch (IOException | SAXException | ParserConfigurationException invalid) {
            return null;
        }
    }

    /**
     * Keeps only entries of the given type that use SSL or STARTTLS with a password-cleartext
     * authentication element, a valid hostname, only known placeholders, a username of 1 to 320
     * characters without control characters, and a port from 1 to 65535.
     */
    private static List<Server> servers(Element provider, String element, String type,
            String address, String domain) {
        var servers = new ArrayList<Server>();
        for (Element server : children(provider, element)) {
            if (!type.equals(server.getAttribute("type"))) continue;
            MailTlsMode tlsMode = switch (text(server, "socketType")) {
                case "SSL" -> MailTlsMode.TLS;
                case "STARTTLS" -> MailTlsMode.STARTTLS;
                default -> null;
            };
            if (tlsMode == null) continue;
            if (children(server, "authentication").stream().noneMatch(value ->
                    "password-cleartext".equals(value.getTextContent().trim()))) continue;

            // Only %EMAILDOMAIN% is substituted in hostnames, before the host check.
            String hostname = normalizeDnsHost(text(server, "hostname").replace("%EMAILDOMAIN%", domain));
            String pattern = text(server, "username");
            // After the three known placeholders are stripped, any remaining % means an unknown
            // placeholder or stray percent, and the entry is skipped.
            if (hostname == null || pattern.replace("%EMAILADDRESS%", "")
                    .replace("%EMAILLOCALPART%", "").replace("%EMAILDOMAIN%", "").contains("%")) continue;
            String username = expandUsername(pattern, address, domain);
            if (username.isBlank() || username.length() > 320
                    || username.codePoints().anyMatch(Character::isISOControl)) continue;

            String port = text(server, "port");
            // At most five digits keeps parseInt from overflowing, and the range check then drops
            // 0 and 65536 to 99999.
            if (!port.matches("[0-9]{1,5}")) continue;
            int number = Integer.parseInt(port);
            if (number <= 0 || number > 65_535) continue;
            servers.add(new Server(hostname, number, username, tlsMode));
        }
        return servers;
    }

    private static String expandUsername(String pattern, String address, String domain) {
        Matcher matcher = ACCOUNT_PLACEHOLDER.matcher(pattern);
        StringBuffer username = new StringBuffer();
        while (matcher.find()) {
            String value = switch (matcher.group()) {
                case "%EMAILADDRESS%" -> address;
                // domainOf has already ensured exactly one @, so lastIndexOf finds it.
                case "%EMAILLOCALPART%" -> address.substring(0, address.lastIndexOf('@'));
                // Covers %EMAILDOMAIN%, the only remaining alternative of the pattern.
                default -> domain;
            };
            matcher.appendReplacement(username, Matcher.quoteReplacement(value));
        }
        return matcher.appendTail(username).toString();
    }

    private static String domainOf(String address) {
        int at = address.lastIndexOf('@');
        if (at < 1 || at != address.indexOf('@')) return null;
        return normalizeDnsHost(address.substring(at + 1));
    }

    static String normalizeDnsHost(String value) {
        try {
            String input = value.trim();
            if (input.endsWith(".")) input = input.substring(0, input.length() - 1);
            String host = IDN.toASCII(input, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
            return host.length() <= 253 && host.matches("[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.[a-z][a-z0-9-]*")
                    ? host : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    /**
     * Direct child elements only, not deeper descendants.
     */
    private static List<Element> children(Element parent, String tag) {
        var elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && tag.equals(element.getTagName())) elements.add(element);
        }
        return elements;
    }

    /**
     * Returns the trimmed text of the first matching child, or an empty string, which callers
     * treat as absent.
     */
    private static String text(Element parent, String tag) {
        return children(parent, tag).stream().findFirst().map(node -> node.getTextContent().trim()).orElse("");
    }
}
