package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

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

/**
 * CardDAV access to address books over HTTPS: discovery, full and incremental reads
 * (sync-collection), and conditional writes. Basic credentials are only sent to the origin of the
 * configured address book URL.
 */
public final class CardDavClient {
    /**
     * url always ends with "/". preferredVCardVersion and vCardVersions are null when the server
     * does not report supported-address-data.
     */
    public record AddressBook(String url, String name, boolean writable,
                              String preferredVCardVersion, List<String> vCardVersions) {}

    /** A card; href is always the absolute path on the server, the form servers list it in. */
    public record Card(String href, String etag, String vcard) {}

    /** Result of a sync: removed hrefs, the new sync token ("" if none) and whether it is complete. */
    public record Changes(List<Card> cards, List<String> removed, String token, boolean full) {}

    /** The card changed on the server since its etag was read (HTTP 412). */
    public static final class PreconditionFailed extends IOException {
        public PreconditionFailed() {
            super("CardDAV-Kontakt wurde auf dem Server geändert.");
        }
    }

    /** The server accepted the write but the written card could not be read back with an etag. */
    public static final class WriteReadBackMissing extends IOException {
        public WriteReadBackMissing(Throwable cause) {
            super("CardDAV-Kontakt wurde gespeichert, ist aber nicht wieder lesbar.", cause);
        }
    }

    /**
     * url is the final address after redirects and is the base that hrefs of this reply are
     * resolved against.
     */
    private record DavReply(HttpUrl url, int status, String xml) {}

    private static final String DAV = "DAV:";
    private static final String CARDDAV = "urn:ietf:params:xml:ns:carddav";
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    private static final MediaType VCARD = MediaType.get("text/vcard; charset=utf-8");
    private static final String BOOK_PROPS = "<d:resourcetype/><d:displayname/>"
            + "<d:current-user-privilege-set/><c:supported-address-data/>";
    /**
     * Sent with Depth 0 to the entry URL. It asks for the book properties and also the principal
     * and home set, so one request covers both the entry-is-a-book case and discovery.
     */
    private static final String HOME_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"" + CARDDAV + "\"><d:prop>" + BOOK_PROPS
            + "<d:current-user-principal/><c:addressbook-home-set/></d:prop></d:propfind>";
    private static final String LIST_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"" + CARDDAV + "\"><d:prop>" + BOOK_PROPS
            + "</d:prop></d:propfind>";
    /**
     * Only type and etag are listed here. The card data itself is fetched by the later
     * addressbook-multiget.
     */
    private static final String MEMBERS_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getetag/></d:prop></d:propfind>";

    private final OkHttpClient client;
    private final OkHttpClient writer;

    public CardDavClient() {
        this(new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(20))
                .readTimeout(Duration.ofSeconds(60))
                .build());
    }

    CardDavClient(OkHttpClient client) {
        // Redirects are followed by hand for PROPFIND and REPORT, and only within the origin, so
        // the credentials never leave it; writes are never redirected or silently retried.
        this.client = client.newBuilder().followRedirects(false).followSslRedirects(false).build();
        // newBuilder shares the connection pool, so evicting idle connections before a write also
        // drops idle connections used for reads.
        this.writer = this.client.newBuilder().retryOnConnectionFailure(false).build();
    }

    /**
     * Lists the address books reachable from url: the url itself if it is one, the members of its
     * addressbook-home-set (also via the current principal), else the members of url.
     */
    public List<AddressBook> discover(String url, String username, String password) throws Exception {
        HttpUrl base = book(url);
        String auth = Credentials.basic(username, password, StandardCharsets.UTF_8);
        DavReply entry = dav(auth, base, "PROPFIND", "0", HOME_BODY);
        // Insertion order is kept and mergeBooks uses putIfAbsent, so a book keeps the name and
        // flags from the first reply that listed it.
        Map<String, AddressBook> books = new LinkedHashMap<>();
        mergeBooks(entry, books);
        List<HttpUrl> homes = hrefs(entry, CARDDAV, "addressbook-home-set");
        if (homes.isEmpty()) {
            List<HttpUrl> principals = hrefs(entry, DAV, "current-user-principal");
            // Only the first principal is followed. It is skipped when it is the entry URL, whose
            // home set was already asked for.
            if (!principals.isEmpty() && !principals.get(0).equals(entry.url())) {
                homes = hrefs(dav(auth, principals.get(0), "PROPFIND", "0", HOME_BODY),
                        CARDDAV, "addressbook-home-set");
            }
        }
        // Without a home the entry URL itself is listed one level deep.
        for (HttpUrl home : homes.isEmpty() ? List.of(entry.url()) : homes) {
            mergeBooks(dav(auth, home, "PROPFIND", "1", LIST_BODY), books);
        }
        return new ArrayList<>(books.values());
    }

    /** Reads every card of the address book. */
    public List<Card> read(String url, String username, String password) throws Exception {
        HttpUrl base = book(url);
        String auth = Credentials.basic(username, password, StandardCharsets.UTF_8);
        // The listing's final URL, after any redirect, is the base for the multiget, so relative
        // member hrefs resolve where they were listed.
        DavReply listing = dav(auth, base, "PROPFIND", "1", MEMBERS_BODY);
        List<String> members = new ArrayList<>();
        for (Element response : responses(listing)) {
            String href = text(response, DAV, "href").trim();
            Element type = successfulProperty(response, DAV, "resourcetype");
            // The book itself and nested collections are not cards.
            if (!href.isEmpty() && (type == null
                    || type.getElementsByTagNameNS(DAV, "collection").getLength() == 0)) {
                members.add(href);
            }
        }
        return multiget(auth, listing.url(), members);
    }

    /** Reads one card by its href, resolved against the address book URL. */
    public Card get(String url, String href, String username, String password) throws Exception {
        HttpUrl target = member(book(url), href);
        Request request = new Request.Builder().url(target)
                .header("Authorization", Credentials.basic(username, password, StandardCharsets.UTF_8))
                .header("Accept", "text/vcard").get().build();
        // This client does not follow redirects, so a 3xx reply here fails with its status code.
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) {
                throw new IOException("CardDAV antwortet mit HTTP " + response.code() + ".");
            }
            // A missing ETag yields "", which put's read-back treats as not readable.
            return new Card(target.encodedPath(), response.header("ETag", ""), response.body().string());
        }
    }

    /**
     * Returns the changes since token via sync-collection. Without a token, or when the server
     * rejects it, all cards are returned with full set; a server without sync support is read in
     * full and yields an empty token.
     */
    public Changes changes(String url, String username, String password, String token) throws Exception {
        HttpUrl base = book(url);
        String auth = Credentials.basic(username, password, StandardCharsets.UTF_8);
        boolean full = token == null || token.isBlank();
        DavReply reply = syncCollection(auth, base, full ? "" : token);
        if (!full && reply == null) {
            // An expired or unknown token (DAV:valid-sync-token) restarts the sync from scratch.
            full = true;
            reply = syncCollection(auth, base, "");
        }
        // A null reply here means even the sync from scratch failed, so the book is read in full
        // with PROPFIND.
        String next = reply == null ? "" : syncToken(reply);
        // The empty token returned here makes the next call a full sync again.
        if (next.isEmpty()) {
            return new Changes(read(url, username, password), List.of(), "", true);
        }
        List<String> changed = new ArrayList<>();
        List<String> removed = new ArrayList<>();
        for (Element response : responses(reply)) {
            String href = text(response, DAV, "href").trim();
            HttpUrl target = reply.url().resolve(href);
            // Hrefs ending in "/" are collections, including the book itself, and not cards.
            if (href.isEmpty() || href.endsWith("/") || target == null) {
                continue;
            }
            // A 404 status directly on the response marks a removed member.
            Element status = child(response, DAV, "status");
            // Matches status lines such as "HTTP/1.1 404 Not Found".
            if (status != null && status.getTextContent().trim().matches("HTTP/\\S+ 404(?:\\s.*)?")) {
                // Removed hrefs are kept as encoded absolute paths, the same form as Card.href, so
                // they compare directly with stored cards.
                removed.add(target.encodedPath());
            } else {
                changed.add(href);
            }
        }
        // A sync from scratch replaces the local state, so it reports no removals.
        return new Changes(multiget(auth, reply.url(), changed), full ? List.of() : removed, next, full);
    }

    /**
     * Writes a card: with an etag only over that version (If-Match), without one only as a new
     * card (If-None-Match: *). Returns the stored card with its new etag.
     */
    public Card put(String url, String href, String etag, String vcard, String username, String password)
            throws Exception {
        HttpUrl target = member(book(url), href);
        String auth = Credentials.basic(username, password, StandardCharsets.UTF_8);
        Request.Builder request = new Request.Builder().url(target).header("Authorization", auth)
                .put(RequestBody.create(vcard, VCARD));
        // Without an etag the write must only create a card. An existing card at that href answers
        // 412 and raises PreconditionFailed.
        if (etag == null || etag.isBlank()) {
            request.header("If-None-Match", "*");
        } else {
            request.header("If-Match", etag.trim());
        }
        String written;
        try (Response response = write(request.build())) {
            if (response.code() == 412) {
                throw new PreconditionFailed();
            }
            // 200, 201 and 204 are the only success codes. Any other status, redirects included,
            // fails the write.
            if (response.code() != 200 && response.code() != 201 && response.code() != 204) {
                throw new IOException("CardDAV-Kontakt konnte nicht gespeichert werden (HTTP "
                        + response.code() + ").");
            }
            written = response.header("ETag", "");
        }
        // The returned card holds the vCard as sent, paired with the ETag the server gave for it.
        if (!written.isBlank()) {
            return new Card(target.encodedPath(), written, vcard);
        }
        // Without an ETag the server may have changed the card while storing it, so the stored
        // version is read back.
        Card stored;
        try {
            stored = get(url, href, username, password);
        } catch (IOException unreadable) {
            // The write itself succeeded, so this is reported apart from a failed write. Repeating
            // it without an etag would hit If-None-Match and fail with 412.
            throw new WriteReadBackMissing(unreadable);
        }
        if (stored.etag().isBlank()) {
            throw new WriteReadBackMissing(null);
        }
        return stored;
    }

    /** Deletes a card, conditional on etag when one is given; an already missing card counts as deleted. */
    public void delete(String url, String href, String etag, String username, String password)
            throws Exception {
        Request.Builder request = new Request.Builder().url(member(book(url), href))
                .header("Authorization", Credentials.basic(username, password, StandardCharsets.UTF_8))
                .delete();
        if (etag != null && !etag.isBlank()) {
            request.header("If-Match", etag.trim());
        }
        try (Response response = write(request.build())) {
            if (response.code() == 412) {
                throw new PreconditionFailed();
            }
            // 404 counts as success, so deleting twice does not fail.
            if (response.code() != 200 && response.code() != 204 && response.code() != 404) {
                throw new IOException("CardDAV-Kontakt konnte nicht gelöscht werden (HTTP "
                        + response.code() + ").");
            }
        }
    }

    private Response write(Request request) throws IOException {
        // Servers answering HTTP/1.0, such as Radicale, close the connection after each reply, and
        // a write is not retried; so no idle connection is reused for it.
        writer.connectionPool().evictAll();
        return writer.newCall(request).execute();
    }

    /** Sends a sync-collection REPORT; null unless the server answers with a 2xx multistatus. */
    private DavReply syncCollection(String auth, HttpUrl base, String token) throws Exception {
        // An empty token asks for an initial sync of all members. sync-level 1 limits it to direct
        // members, and the REPORT is sent with Depth 0.
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><d:sync-collection xmlns:d=\"DAV:\">"
                + "<d:sync-token>" + escape(token) + "</d:sync-token><d:sync-level>1</d:sync-level>"
                + "<d:prop><d:getetag/></d:prop></d:sync-collection>";
        // send does not throw on non-2xx, so a rejected token only yields null. A 401 or a bad
        // redirect still throws.
        DavReply reply = send(auth, base, "REPORT", "0", body);
        if (reply.status() < 200 || reply.status() >= 300) {
            return null;
        }
        try {
            // Parsed only to check that the reply is a DAV multistatus. Callers parse it again
            // when they read it.
            parseDocument(reply.xml());
        } catch (Exception notMultistatus) {
            return null;
        }
        return reply;
    }

    private List<Card> multiget(String auth, HttpUrl base, List<String> hrefs) throws Exception {
        // No request is made for an empty list.
        if (hrefs.isEmpty()) {
            return List.of();
        }
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<c:addressbook-multiget xmlns:d=\"DAV:\" xmlns:c=\"" + CARDDAV + "\">"
                + "<d:prop><d:getetag/><c:address-data/></d:prop>");
        for (String href : hrefs) {
            body.append("<d:href>").append(escape(href)).append("</d:href>");
        }
        body.append("</c:addressbook-multiget>");
        List<Card> cards = new ArrayList<>();
        DavReply reply = dav(auth, base, "REPORT", "1", body.toString());
        for (Element response : responses(reply)) {
            Element data = successfulProperty(response, CARDDAV, "address-data");
            Element etag = successfulProperty(response, DAV, "getetag");
            // An href that cannot be resolved, or that points to another origin, fails sameOrigin
            // below and is skipped.
            HttpUrl target = reply.url().resolve(text(response, DAV, "href").trim());
            // Members removed since they were listed answer 404 and are left out.
            if (data != null && etag != null && sameOrigin(reply.url(), target)) {
                cards.add(new Card(target.encodedPath(), etag.getTextContent().trim(), data.getTextContent()));
            }
        }
        return cards;
    }

    /** Sends a DAV request and requires a 2xx reply. */
    private DavReply dav(String auth, HttpUrl url, String method, String depth, String body)
            throws IOException {
        DavReply reply = send(auth, url, method, depth, body);
        if (reply.status() < 200 || reply.status() >= 300) {
            throw new IOException("CardDAV antwortet mit HTTP " + reply.status() + ".");
        }
        return reply;
    }

    /** Sends a PROPFIND or REPORT, following redirects within the origin of url only. */
    private DavReply send(String auth, HttpUrl url, String method, String depth, String body)
            throws IOException {
        HttpUrl current = url;
        // At most five requests are made, so a fifth redirect in a row ends in an exception.
        for (int hop = 0; hop < 5; hop++) {
            Request request = new Request.Builder().url(current)
                    .header("Authorization", auth)
                    .header("Depth", depth)
                    .method(method, RequestBody.create(body, XML))
                    .build();
            try (Response response = client.newCall(request).execute()) {
                int status = response.code();
                if (status == 401) {
                    throw new IOException("CardDAV-Anmeldung abgelehnt.");
                }
                // The redirected request keeps its method and body for every listed code, 303
                // included.
                if (List.of(301, 302, 303, 307, 308).contains(status)) {
                    String location = response.header("Location", "");
                    // A missing Location gives null, which sameOrigin rejects. Every hop is
                    // checked against the starting url, not the previous hop.
                    HttpUrl target = location.isBlank() ? null : current.resolve(location);
                    if (!sameOrigin(url, target)) {
                        throw new IOException("CardDAV-Weiterleitung verweist auf einen anderen Server.");
                    }
                    current = target;
                    continue;
                }
                return new DavReply(current, status,
                        response.body() == null ? "" : response.body().string());
            }
        }
        throw new IOException("Zu viele CardDAV-Weiterleitungen.");
    }

    private static HttpUrl book(String url) {
        HttpUrl base = url == null ? null : HttpUrl.parse(url.trim());
        // Comparing the URL with itself rejects non-HTTPS, userinfo and a fragment.
        if (!sameOrigin(base, base)) {
            throw new IllegalArgumentException("Ungültige CardDAV-Adresse.");
        }
        return base;
    }

    /** Resolves a card href against the book; credentials go only to the book's origin. */
    private static HttpUrl member(HttpUrl book, String href) {
        // A book path without a trailing "/" gets one, so "contacts" plus "a.vcf" resolves to
        // "contacts/a.vcf" and not to a sibling of the book. Absolute paths on the same origin are
        // allowed.
        HttpUrl collection = book.encodedPath().endsWith("/")
                ? book : book.newBuilder().addPathSegment("").build();
        HttpUrl target = href == null || href.isBlank() ? null : collection.resolve(href.trim());
        if (!sameOrigin(book, target)) {
            throw new IllegalArgumentException("CardDAV-Kontakt liegt auf einem anderen Server.");
        }
        return target;
    }

    /**
     * Only target must be HTTPS and free of userinfo and fragment; base contributes only scheme,
     * host and port. HttpUrl.port() gives the effective port, so an explicit :443 equals an
     * implicit one.
     */
    private static boolean sameOrigin(HttpUrl base, HttpUrl target) {
        return base != null && target != null
                && target.isHttps()
                && base.scheme().equals(target.scheme())
                && base.host().equals(target.host())
                && base.port() == target.port()
                && target.username().isEmpty()
                && target.password().isEmpty()
                && target.fragment() == null;
    }

    private static void mergeBooks(DavReply reply, Map<String, AddressBook> books) throws Exception {
        for (Element response : responses(reply)) {
            Element type = successfulProperty(response, DAV, "resourcetype");
            String href = text(response, DAV, "href").trim();
            if (type == null || href.isEmpty()
                    || type.getElementsByTagNameNS(CARDDAV, "addressbook").getLength() == 0) {
                continue;
            }
            HttpUrl target = reply.url().resolve(href);
            // A null target fails sameOrigin first, so target.query() is never reached with null.
            if (!sameOrigin(reply.url(), target) || target.query() != null) {
                continue;
            }
            // A trailing "/" is added so the same book listed with and without it maps to one key.
            String url = target.toString().endsWith("/") ? target.toString() : target + "/";
            Element label = successfulProperty(response, DAV, "displayname");
            String name = label == null ? "" : label.getTextContent().trim();
            Element privileges = successfulProperty(response, DAV, "current-user-privilege-set");
            // A missing privilege set counts as writable.
            boolean writable = privileges == null
                    || privileges.getElementsByTagNameNS(DAV, "write").getLength() > 0
                    || privileges.getElementsByTagNameNS(DAV, "write-content").getLength() > 0
                    || privileges.getElementsByTagNameNS(DAV, "all").getLength() > 0;
            List<String> versions = vCardVersions(response);
            books.putIfAbsent(url, new AddressBook(url, name.isBlank() ? fallbackName(url) : name,
                    writable, preferredVersion(versions), versions));
        }
    }

    /**
     * The vCard versions of supported-address-data; null when the server does not report it and
     * "" for a text/vcard entry without version.
     */
    private static List<String> vCardVersions(Element response) {
        // null means the property is missing. An empty list means it was reported with no
        // text/vcard entry, and preferredVersion then returns null.
        Element supported = successfulProperty(response, CARDDAV, "supported-address-data");
        if (supported == null) {
            return null;
        }
        LinkedHashSet<String> versions = new LinkedHashSet<>();
        NodeList types = supported.getElementsByTagNameNS(CARDDAV, "address-data-type");
        for (int index = 0; index < types.getLength(); index++) {
            Element type = (Element) types.item(index);
            // getAttribute returns "" for an absent attribute, so a missing version is kept as "".
            String contentType = type.getAttribute("content-type").trim();
            // RFC 6352 defaults the content type to text/vcard.
            if (contentType.isEmpty() || contentType.equalsIgnoreCase("text/vcard")) {
                versions.add(type.getAttribute("version").trim());
            }
        }
        return new ArrayList<>(versions);
    }

    /** 4.0 if offered, else 3.0 (also the RFC 6352 default for an unversioned entry), else none. */
    private static String preferredVersion(List<String> versions) {
        if (versions == null) {
            return null;
        }
        if (versions.contains("4.0")) {
            return "4.0";
        }
        // An unversioned entry ("") counts as 3.0.
        return versions.contains("3.0") || versions.contains("") ? "3.0" : null;
    }

    private static String syncToken(DavReply reply) throws Exception {
        // Only a direct child of multistatus is read, so nothing nested inside a response is taken
        // as the token.
        Element token = child(parseDocument(reply.xml()).getDocumentElement(), DAV, "sync-token");
        return token == null ? "" : token.getTextContent().trim();
    }

    private static List<Element> responses(DavReply reply) throws Exception {
        NodeList nodes = parseDocument(reply.xml()).getElementsByTagNameNS(DAV, "response");
        List<Element> responses = new ArrayList<>();
        for (int index = 0; index < nodes.getLength(); index++) {
            responses.add((Element) nodes.item(index));
        }
        return responses;
    }

    /** Same-origin hrefs inside the first successful property of that name. */
    private static List<HttpUrl> hrefs(DavReply reply, String namespace, String name) throws Exception {
        LinkedHashSet<HttpUrl> urls = new LinkedHashSet<>();
        for (Element response : responses(reply)) {
            Element property = successfulProperty(response, namespace, name);
            NodeList hrefs = property == null ? null : property.getElementsByTagNameNS(DAV, "href");
            for (int index = 0; hrefs != null && index < hrefs.getLength(); index++) {
                String href = hrefs.item(index).getTextContent().trim();
                HttpUrl target = href.isEmpty() ? null : reply.url().resolve(href);
                if (sameOrigin(reply.url(), target)) {
                    urls.add(target);
                }
            }
        }
        return new ArrayList<>(urls);
    }

    /** The first property of that name inside a propstat with a 2xx (or no) status. */
    private static Element successfulProperty(Element response, String namespace, String name) {
        NodeList candidates = response.getElementsByTagNameNS(namespace, name);
        for (int index = 0; index < candidates.getLength(); index++) {
            Element property = (Element) candidates.item(index);
            // The property must sit at propstat/prop/property. The same name found elsewhere, for
            // example nested inside another property, is ignored.
            if (property.getParentNode().getParentNode() instanceof Element propstat
                    && "propstat".equals(propstat.getLocalName())) {
                String status = text(propstat, DAV, "status").trim();
                // Matches lines such as "HTTP/1.1 200 OK". A propstat with no status counts as
                // successful.
                if (status.isEmpty() || status.matches("HTTP/\\S+ 2\\d\\d(?:\\s.*)?")) {
                    return property;
                }
            }
        }
        return null;
    }

    /**
     * Searches direct children only, unlike text, which takes the first match at any depth.
     */
    private static Element child(Element parent, String namespace, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && namespace.equals(element.getNamespaceURI())
                    && name.equals(element.getLocalName())) {
                return element;
            }
        }
        return null;
    }

    private static String text(Element parent, String namespace, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS(namespace, localName);
        return nodes.getLength() == 0 || nodes.item(0).getTextContent() == null
                ? "" : nodes.item(0).getTextContent();
    }

    private static Document parseDocument(String xml) throws Exception {
        // DAV replies need no DTD; one is refused before parsing.
        String upperXml = xml.toUpperCase(Locale.ROOT);
        if (upperXml.contains("<!DOCTYPE") || upperXml.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsichere XML-Deklaration in der CardDAV-Antwort.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required, because every lookup here matches by namespace and
        // local name.
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        Element root = document.getDocumentElement();
        // Well-formed XML that is not a DAV multistatus is refused as well, so syncCollection
        // treats it as no sync support.
        if (!DAV.equals(root.getNamespaceURI()) || !"multistatus".equals(root.getLocalName())) {
            throw new IOException("Die CardDAV-Antwort enthält keine DAV-Multistatusdaten.");
        }
        return document;
    }

    private static String escape(String value) {
        // The value is only ever placed in element text, where escaping &, < and > is enough.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Takes the last path segment, for example "/dav/books/contacts/" gives "contacts". The root
     * path falls back to the whole URL.
     */
    private static String fallbackName(String url) {
        String path = URI.create(url).getPath();
        String trimmed = path == null ? "" : path.replaceAll("/+$", "");
        return trimmed.isEmpty() ? url : trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }
}
