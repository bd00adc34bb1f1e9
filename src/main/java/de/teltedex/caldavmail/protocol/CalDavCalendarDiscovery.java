/*
 * Discovers CalDAV calendar collections and the account's principal identity by sending PROPFIND
 * requests with basic credentials and parsing the DAV:multistatus replies. discover queries the
 * configured URL for calendar-home-set, falling back to current-user-principal. It then lists each
 * home with Depth 1; when no home could be listed, it lists the configured URL and possibly its
 * parent instead. Every request goes through propfind, which stops on rejected credentials and on
 * redirects to another origin. mergeCalendars fills a URL-keyed map that shares one run with a set
 * of excluded non-event URLs, and distinctResources then collapses entries with the same resource
 * id.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class CalDavCalendarDiscovery {
    /**
     * Pairs the URL that finally answered, after any redirects, with the raw reply body, so hrefs
     * in the reply are resolved against that URL.
     */
    private record DavReply(HttpUrl url, String xml) {}

    /**
     * A distinct subtype for HTTP 401, so discover can rethrow it at once instead of recording it
     * as a recoverable failure.
     */
    private static final class AuthenticationRejected extends IOException {
        private AuthenticationRejected() {
            super("CalDAV-Anmeldung abgelehnt.");
        }
    }

    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    /**
     * Depth 1 listing request that asks for exactly the properties mergeCalendars reads: type,
     * name, component set, privileges and resource id.
     */
    private static final String BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:prop><d:resourcetype/><d:displayname/>" +
            "<c:supported-calendar-component-set/>" +
            "<d:current-user-privilege-set/><d:resource-id/></d:prop></d:propfind>";
    /**
     * Entry request that also asks for current-user-principal and calendar-home-set, so one reply
     * can both describe the target itself and point to the calendar homes.
     */
    private static final String HOME_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">" +
            "<d:prop><d:resourcetype/><d:displayname/>" +
            "<d:current-user-privilege-set/>" +
            "<d:current-user-principal/><c:calendar-home-set/>" +
            "<d:resource-id/>" +
            "<c:supported-calendar-component-set/></d:prop></d:propfind>";
    private static final String IDENTITY_BODY = "<d:propfind xmlns:d=\"DAV:\" "
            + "xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop>"
            + "<d:current-user-principal/><c:calendar-user-address-set/>"
            + "<d:resourcetype/><d:current-user-privilege-set/></d:prop></d:propfind>";

    /**
     * Built with redirects disabled, so every 3xx status reaches propfind, which checks the target
     * origin before resending credentials.
     */
    private final OkHttpClient client;

    /**
     * Default timeouts: 20 seconds each to connect and to read, and 30 seconds for a whole call.
     */
    public CalDavCalendarDiscovery() {
        this(new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(20))
                .readTimeout(Duration.ofSeconds(20))
                .callTimeout(Duration.ofSeconds(30))
                .build());
    }

    CalDavCalendarDiscovery(OkHttpClient client) {
        // Automatic redirects are switched off on a derived client, so that redirect handling in
        // propfind cannot be bypassed by the library.
        this.client = client.newBuilder().followRedirects(false).followSslRedirects(false).build();
    }

    /**
     * Resolves this account's principal and its calendar user addresses without
     * enumerating calendars.
     */
    public CalDavPrincipalIdentity principalIdentity(ConnectionSettings settings) throws Exception {
        // HttpUrl.get throws IllegalArgumentException for a malformed or non-HTTP URL.
        HttpUrl base = HttpUrl.get(settings.getCalendarUrl());
        if (!sameOrigin(base, base)) {
            throw new IllegalArgumentException("Ungültige CalDAV-Adresse.");
        }
        // Depth 0 probe of the configured URL, with the reply capped at 1048576 bytes.
        DavReply entry = propfind(settings, base, "0",
                "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop>"
                        + "<d:current-user-principal/><c:calendar-user-address-set/>"
                        + "<d:resourcetype/><d:current-user-privilege-set/></d:prop></d:propfind>",
                1048576);
        Document entryDocument = parseDocument(entry.xml());
        // Collection access comes from the entry reply and is attached to the result on both
        // return paths.
        Boolean writable = CalDavPrincipalIdentity.collectionWritable(entry.url(), entryDocument);
        Boolean calendar = CalDavPrincipalIdentity.collectionIsCalendar(entry.url(), entryDocument);
        HttpUrl principal = CalDavPrincipalIdentity.currentPrincipal(entry.url(), entryDocument);
        // Without a principal, an identity with no addresses is returned rather than an error.
        if (principal == null) {
            return new CalDavPrincipalIdentity("", List.of(), false)
                    .withCollectionAccess(writable, calendar);
        }
        // A principal on another scheme, host or port is refused, because the next request would
        // carry the credentials there.
        if (!sameOrigin(entry.url(), principal)) {
            throw new IOException("CalDAV-Principal verweist auf einen anderen Server.");
        }
        // When the principal is the entry URL itself, the first reply is reused and no second
        // request is sent.
        DavReply reply = principal.equals(entry.url()) ? entry
                : propfind(settings, principal, "0",
                "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop>"
                        + "<d:current-user-principal/><c:calendar-user-address-set/>"
                        + "<d:resourcetype/><d:current-user-privilege-set/></d:prop></d:propfind>",
                1048576);
        // The identity check reply == entry decides whether the already parsed document can be
        // reused.
        return CalDavPrincipalIdentity.addresses(reply.url(),
                reply == entry ? entryDocument : parseDocument(reply.xml()))
                .withCollectionAccess(writable, calendar);
    }

    /**
     * Returns the event-capable calendars found. It throws on rejected credentials, or when no
     * listing succeeded, nothing was found and some step failed.
     */
    public List<CalendarCollectionInfo> discover(ConnectionSettings settings) throws Exception {
        // Checked before HttpUrl.get so an empty setting yields this message instead of a parse
        // error.
        if (settings.getCalendarUrl().isBlank()) {
            throw new IllegalArgumentException("Die CalDAV-Adresse fehlt.");
        }
        HttpUrl base = HttpUrl.get(settings.getCalendarUrl());
        if (!sameOrigin(base, base)) {
            throw new IllegalArgumentException("Ungültige CalDAV-Adresse.");
        }
        // Keyed by URL with a trailing slash; insertion order makes the result follow discovery
        // order.
        Map<String, CalendarCollectionInfo> discovered = new LinkedHashMap<>();
        /*
         * URLs von Kalendern ohne VEVENT-Unterstützung. Sie bleiben für den
         * gesamten Discovery-Lauf ausgeschlossen, auch wenn eine spätere Antwort
         * sie erneut liefert.
         */
        Set<String> nonEventUrls = new LinkedHashSet<>();
        // Holds the most recent failure; later failures overwrite earlier ones. It is thrown only
        // if nothing else succeeded.
        Exception failure = null;
        List<HttpUrl> homes = List.of();

        /*
         * Fehler beim konfigurierten Ziel brechen Discovery nicht ab; nur eine
         * abgelehnte Anmeldung wird sofort weitergereicht.
         */
        try {
            // base becomes the URL after redirects, so later href resolution and the parent lookup
            // start from the location that actually answered.
            DavReply entry = propfind(settings, base, "0", HOME_BODY);
            base = entry.url();
            // The target itself may be a calendar; merging it here finds a direct calendar URL
            // even if every later listing fails.
            mergeCalendars(entry, discovered, nonEventUrls);
            homes = nestedHrefs(entry, "urn:ietf:params:xml:ns:caldav", "calendar-home-set");
            if (homes.isEmpty()) {
                List<HttpUrl> principals = nestedHrefs(entry, "DAV:", "current-user-principal");
                // Only the first principal href is followed, and only when it differs from base,
                // whose reply already lacked a home set.
                if (!principals.isEmpty() && !principals.get(0).equals(base)) {
                    DavReply principal = propfind(settings, principals.get(0), "0", HOME_BODY);
                    homes = nestedHrefs(principal, "urn:ietf:params:xml:ns:caldav", "calendar-home-set");
                }
            }
        } catch (AuthenticationRejected rejected) {
            // Caught ahead of the generic handler, since AuthenticationRejected is an IOException
            // and would otherwise be stored as an ordinary failure.
            throw rejected;
        } catch (Exception unavailable) {
            failure = unavailable;
        }

        // True once at least one home listing succeeds; a failing home only records its exception.
        boolean listedHome = false;
        for (HttpUrl home : homes) {
            try {
                listCalendars(settings, home, discovered, nonEventUrls);
                listedHome = true;
            } catch (Exception unavailable) {
                failure = unavailable;
            }
        }
        boolean listedBase = false;
        // The configured URL is listed only when no home was listed, which includes the case of no
        // homes at all.
        if (!listedHome) {
            try {
                listCalendars(settings, base, discovered, nonEventUrls);
                listedBase = true;
            } catch (Exception unavailable) {
                failure = unavailable;
            }

            /*
             * Liefert das Ziel höchstens einen Kalender, wird zusätzlich die
             * übergeordnete Ebene nach Geschwisterkalendern abgefragt.
             */
            HttpUrl collection = base.encodedPath().endsWith("/")
                    ? base
                    : base.newBuilder().addPathSegment("").build();
            HttpUrl parent = collection.resolve("../");
            if ((listedBase || !discovered.isEmpty() || !nonEventUrls.isEmpty())
                    && discovered.size() <= 1
                    && !base.equals(parent)
                    && !homes.contains(parent)) {
                // Failures here are not stored in failure, so they can never become the thrown
                // error.
                try {
                    listCalendars(settings, parent, discovered, nonEventUrls);
                } catch (Exception ignored) {
                    // Die übergeordnete Ebene ist nur ein optionaler Hinweis.
                }
            }
        }
        // A run that listed or found anything, or saw no error at all, returns a list, which may
        // be empty; otherwise the last failure is thrown.
        if (listedHome || listedBase || !discovered.isEmpty() || !nonEventUrls.isEmpty() || failure == null) {
            return distinctResources(discovered);
        }
        throw failure;
    }

    /**
     * Depth 1 returns the collection at url together with its direct children in one multistatus.
     */
    private void listCalendars(ConnectionSettings settings,
                               HttpUrl url,
                               Map<String, CalendarCollectionInfo> target,
                               Set<String> nonEventUrls) throws Exception {
        mergeCalendars(propfind(settings, url, "1", BODY), target, nonEventUrls);
    }

    /**
     * Sends the request with no size limit.
     */
    private DavReply propfind(ConnectionSettings settings, HttpUrl url, String depth, String requestBody)
            throws IOException {
        return propfind(settings, url, depth, requestBody, 0);
    }

    /**
     * Sends a PROPFIND, following same-origin redirects only.
     *
     * @param xmlReplyByteLimit zero means no limit
     */
    private DavReply propfind(
            ConnectionSettings settings,
            HttpUrl url,
            String depth,
            String requestBody,
            int xmlReplyByteLimit) throws IOException {
        // current follows redirect hops, while origin checks always compare against the original
        // url, not the previous hop.
        HttpUrl current = url;
        // At most five requests are sent; a fifth redirect ends the loop and raises the
        // too-many-redirects error.
        for (int hop = 0; hop < 5; hop++) {
            // Rebuilt on each hop, so credentials, Depth and the PROPFIND body are sent again to
            // every redirect target, including after a 303.
            Request request = new Request.Builder()
                    .url(current)
                    .header("Authorization", Credentials.basic(
                            settings.getCalendarUsername(), settings.getCalendarPassword()))
                    .header("Depth", depth)
                    .method("PROPFIND", RequestBody.create(requestBody, XML))
                    .build();
            // Closing the response on every path, including redirects and errors, releases the
            // connection before the next hop.
            try (Response response = client.newCall(request).execute()) {
                int status = response.code();
                // Checked before redirects, so a 401 is never treated as a generic HTTP error.
                if (status == 401) {
                    throw new AuthenticationRejected();
                }
                if (List.of(301, 302, 303, 307, 308).contains(status)) {
                    String location = response.header("Location", "");
                    // A missing or blank Location yields null, which sameOrigin rejects, so the
                    // request fails instead of looping.
                    HttpUrl target = location.isBlank() ? null : current.resolve(location);
                    if (!sameOrigin(url, target)) {
                        // Die Anmeldedaten werden bei jedem Schritt mitgesendet. Eine
                        // Herkunftsänderung darf daher niemals automatisch erfolgen.
                        throw new IOException("CalDAV-Weiterleitung verweist auf einen anderen Server.");
                    }
                    current = target;
                    continue;
                }
                if (status < 200 || status >= 300) {
                    throw new IOException("CalDAV antwortet mit HTTP " + status + ".");
                }
                // Peek one byte beyond the limit so that replies of unknown
                // length are detected as well.
                if (xmlReplyByteLimit > 0
                        && response.peekBody(xmlReplyByteLimit + 1L).contentLength()
                        > xmlReplyByteLimit) {
                    throw new IOException(
                            "CalDAV-Principalantwort überschreitet die Größenbegrenzung.");
                }
                // Returns the final hop's URL, not the requested one, so callers resolve hrefs
                // where the reply came from.
                return new DavReply(
                        current, response.body() == null ? "" : response.body().string());
            }
        }
        throw new IOException("Zu viele CalDAV-Weiterleitungen.");
    }

    /** Collects same-origin hrefs of successful properties from one already fetched PROPFIND reply. */
    private static List<HttpUrl> nestedHrefs(
            DavReply reply,
            String namespace,
            String propertyName) throws Exception {
        // Matches the property by namespace and local name anywhere in the document, so hrefs from
        // every response element are collected.
        NodeList properties = parseDocument(reply.xml()).getElementsByTagNameNS(
                namespace, propertyName);
        // Drops duplicate URLs while keeping first-seen order.
        LinkedHashSet<HttpUrl> urls = new LinkedHashSet<>();
        for (int index = 0; index < properties.getLength(); index++) {
            Element property = (Element) properties.item(index);
            if (successfulProperty(property)) {
                NodeList hrefs = property.getElementsByTagNameNS("DAV:", "href");
                for (int child = 0; child < hrefs.getLength(); child++) {
                    String href = hrefs.item(child).getTextContent().trim();
                    // Blank hrefs become null and, like hrefs to another origin, are dropped by
                    // sameOrigin.
                    HttpUrl target = href.isBlank() ? null : reply.url().resolve(href);
                    if (sameOrigin(reply.url(), target)) {
                        urls.add(target);
                    }
                }
            }
        }
        return new ArrayList<>(urls);
    }

    /**
     * Expects the layout propstat > prop > property; the grandparent's local name must be
     * propstat, and its namespace is not checked.
     */
    private static boolean successfulProperty(Element property) {
        if (!(property.getParentNode().getParentNode() instanceof Element propstat)
                || !"propstat".equals(propstat.getLocalName())) {
            return false;
        }
        // Takes the first DAV:status under the propstat, so "HTTP/1.1 200 OK" passes and "HTTP/1.1
        // 404 Not Found" rejects the property.
        String status = text(propstat, "DAV:", "status").trim();
        // A missing status counts as success; only explicit non-2xx values reject
        // an otherwise returned WebDAV property.
        return status.isEmpty() || status.matches("HTTP/\\S+ 2\\d\\d(?:\\s.*)?");
    }

    /**
     * Since target must be HTTPS and schemes must match, both URLs are HTTPS when this holds; a
     * null target is always rejected.
     */
    private static boolean sameOrigin(HttpUrl base, HttpUrl target) {
        return target != null
                && target.isHttps()
                && base.scheme().equals(target.scheme())
                && base.host().equals(target.host())
                && base.port() == target.port()
                && target.username().isEmpty()
                && target.password().isEmpty()
                && target.fragment() == null;
    }

    /**
     * Parses one reply without network access, with a fresh exclusion set, and applies the same
     * deduplication as discover.
     */
    static List<CalendarCollectionInfo> parse(String baseUrl, String xml) throws Exception {
        Map<String, CalendarCollectionInfo> calendars = new LinkedHashMap<>();
        mergeCalendars(new DavReply(HttpUrl.get(baseUrl), xml), calendars, new LinkedHashSet<>());
        return distinctResources(calendars);
    }

    private static void mergeCalendars(DavReply reply,
                                       Map<String, CalendarCollectionInfo> calendars,
                                       Set<String> nonEventUrls) throws Exception {
        HttpUrl base = reply.url();
        NodeList responses = parseDocument(reply.xml())
                .getElementsByTagNameNS("DAV:", "response");
        for (int index = 0; index < responses.getLength(); index++) {
            Element response = (Element) responses.item(index);
            // Only responses whose successful resourcetype contains caldav:calendar count; plain
            // collections and principals are skipped.
            Element type = firstSuccessfulProperty(response, "resourcetype");
            if (type == null || type.getElementsByTagNameNS(
                    "urn:ietf:params:xml:ns:caldav", "calendar").getLength() == 0) {
                continue;
            }
            // text takes the first DAV:href descendant of the response in document order.
            String href = text(response, "DAV:", "href");
            if (href.isBlank()) {
                continue;
            }
            HttpUrl target = base.resolve(href.trim());
            // URLs with a query string are skipped, as are those on another origin.
            if (!sameOrigin(base, target) || target.query() != null) {
                continue;
            }
            // The trailing slash makes /cal/work and /cal/work/ the same key.
            String url = ensureTrailingSlash(target.toString());
            // Checked before the exclusion set, so a non-event reply takes effect whether it
            // arrives before or after an event-capable reply for the same URL.
            if (!supportsEvents(response)) {
                /*
                 * Kalender ohne VEVENT-Unterstützung werden entfernt und bleiben
                 * für spätere Antworten gesperrt.
                 */
                nonEventUrls.add(url);
                calendars.remove(url);
                continue;
            }
            if (nonEventUrls.contains(url)) {
                continue;
            }
            Element label = firstSuccessfulProperty(response, "displayname");
            String name = label == null ? "" : label.getTextContent().trim();
            if (name.isBlank()) {
                // Falls back to the last path segment when the server sends no usable display
                // name.
                name = fallbackName(url);
            }
            Element privileges = firstSuccessfulProperty(response, "current-user-privilege-set");
            // A missing or failed privilege set is treated as writable.
            boolean writable = privileges == null || hasWritePrivilege(privileges);
            /*
             * Stable resource id; collections reachable under several URLs are
             * merged by it.
             */
            Element resource = firstSuccessfulProperty(response, "resource-id");
            // The id is the first DAV:href inside resource-id, or empty when the property is
            // missing or failed.
            String resourceId = resource == null
                    ? ""
                    : text(resource, "DAV:", "href").trim();
            // For a repeated URL the first entry stays unless it lacks a resource id; then the
            // later entry replaces it whole, name and writability included.
            calendars.merge(url, new CalendarCollectionInfo(url, name, writable, resourceId),
                    (first, later) -> first.getResourceId().isEmpty() ? later : first);
        }
    }

    /**
     * Only a component set listing non-empty names without VEVENT rejects: VTODO alone gives
     * false, VTODO plus VEVENT gives true, and a missing set, an empty set or one unnamed comp
     * gives true.
     */
    private static boolean supportsEvents(Element response) {
        String calDav = "urn:ietf:params:xml:ns:caldav";
        Element componentSet = firstSuccessfulProperty(
                response, calDav, "supported-calendar-component-set");
        if (componentSet == null) {
            return true;
        }
        var components = componentSet.getElementsByTagNameNS(calDav, "comp");
        boolean explicitCollectionWithoutEvents = false;
        for (int index = 0; index < components.getLength(); index++) {
            String name = ((Element) components.item(index)).getAttribute("name").trim();
            if (name.equalsIgnoreCase("VEVENT")) {
                return true;
            }
            explicitCollectionWithoutEvents |= !name.isEmpty();
        }
        return !explicitCollectionWithoutEvents;
    }

    /**
     * Entries with a resource id merge by id, the others by URL. On a clash the first is kept
     * unless it is read-only and the later one writable: read-only /a/ and writable /b/ with one
     * id leave /b/ in /a/'s position.
     */
    private static List<CalendarCollectionInfo> distinctResources(
            Map<String, CalendarCollectionInfo> calendars) {
        Map<String, CalendarCollectionInfo> result = new LinkedHashMap<>();
        for (CalendarCollectionInfo calendar : calendars.values()) {
            String id = calendar.getResourceId();
            String key = id.isEmpty() ? "url:" + calendar.getUrl() : "resource:" + id;
            result.merge(key, calendar,
                    (first, later) -> !first.isWritable() && later.isWritable() ? later : first);
        }
        return new ArrayList<>(result.values());
    }

    private static Element firstSuccessfulProperty(Element response, String name) {
        return firstSuccessfulProperty(response, "DAV:", name);
    }

    /**
     * Skips copies reported under a failing propstat; for example, a displayname under 404 is
     * ignored in favour of one under 200.
     */
    private static Element firstSuccessfulProperty(
            Element response, String namespace, String name) {
        NodeList candidates = response.getElementsByTagNameNS(namespace, name);
        for (int index = 0; index < candidates.getLength(); index++) {
            Element property = (Element) candidates.item(index);
            if (successfulProperty(property)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Searches all descendants of the set, so write, write-content or all anywhere inside it
     * counts as writable.
     */
    private static boolean hasWritePrivilege(Element privilegeSet) {
        return privilegeSet.getElementsByTagNameNS("DAV:", "write").getLength() > 0
                || privilegeSet.getElementsByTagNameNS("DAV:", "write-content").getLength() > 0
                || privilegeSet.getElementsByTagNameNS("DAV:", "all").getLength() > 0;
    }

    private static Document parseDocument(String xml) throws Exception {
        /*
         * PROPFIND-Antworten haben ein bekanntes WebDAV-Format. Eine DTD wird nicht
         * benötigt und könnte lokale sowie remote DTD-Ressourcen anstoßen.
         */
        String upperXml = xml.toUpperCase(Locale.ROOT);
        // The check runs on the raw text in any letter case, so these sequences anywhere, even
        // inside comments or CDATA, reject the reply.
        if (upperXml.contains("<!DOCTYPE") || upperXml.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsichere XML-Deklaration in der CalDAV-Antwort.");
        }
        DocumentBuilderFactory factory =
                DocumentBuilderFactory.newInstance();
        // Required because every lookup here uses namespace URIs and local names, which a
        // non-namespace-aware parse would not provide.
        factory.setNamespaceAware(true);
        // Set on a best-effort basis; the text check above still applies when a parser does not
        // support an option.
        setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        setAttributeIfSupported(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        setAttributeIfSupported(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        Document document = factory.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml)));
        // Only a DAV:multistatus root is accepted.
        Element root = document.getDocumentElement();
        // Replies with any other root element, for example an HTML error page, are rejected here.
        if (!"DAV:".equals(root.getNamespaceURI())
                || !"multistatus".equals(root.getLocalName())) {
            throw new IOException("Die CalDAV-Antwort enthält keine DAV-Multistatusdaten.");
        }
        return document;
    }

    /**
     * setFeature signals an unknown feature with ParserConfigurationException, hence the broad
     * catch.
     */
    private static void setFeatureIfSupported(
            DocumentBuilderFactory factory, String name, boolean value) {
        try {
            factory.setFeature(name, value);
        } catch (Exception ignored) {
            // Der DOCTYPE-Schutz vor dem Parsen bleibt aktiv, wenn eine Bibliothek nicht konfigurierbar ist.
        }
    }

    /**
     * setAttribute signals an unsupported attribute with IllegalArgumentException.
     */
    private static void setAttributeIfSupported(
            DocumentBuilderFactory factory, String name, String value) {
        try {
            factory.setAttribute(name, value);
        } catch (IllegalArgumentException ignored) {
            // Nicht konfigurierbare optionale Attribute duerfen Discovery nicht verhindern.
        }
    }

    /**
     * Returns the text of the first matching descendant, or an empty string if none exists.
     */
    private static String text(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        if (nodes.getLength() == 0) {
            return "";
        }
        Node node = nodes.item(0);
        return node == null || node.getTextContent() == null ? "" : node.getTextContent();
    }

    private static String fallbackName(String url) {
        String path = URI.create(url).getPath();
        if (path == null || path.isBlank()) {
            return url;
        }
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 ? trimmed.substring(slash + 1) : trimmed;
    }

    private static String ensureTrailingSlash(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
