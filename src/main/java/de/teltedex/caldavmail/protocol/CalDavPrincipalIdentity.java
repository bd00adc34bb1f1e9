/*
 * Reads a namespace-aware WebDAV multistatus DOM into a principal's identity and facts about a
 * selected collection. Any reply that is incomplete or ambiguous fails with one IOException. Each
 * static reader first calls property, which picks the single response whose href resolves to the
 * requested URL and returns the named property from a 2xx propstat, or null when that property is
 * absent. addresses builds the identity from calendar-user-address-set. collectionWritable and
 * collectionIsCalendar produce facts that withCollectionAccess attaches to a new instance. Both
 * constructor paths validate the mailto entries and derive a mailbox list with duplicates removed
 * regardless of case.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.internet.InternetAddress;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public final class CalDavPrincipalIdentity {
    private static final String DAV_NS = "DAV:";
    private static final String CALDAV_NS = "urn:ietf:params:xml:ns:caldav";

    private final String principalUrl;
    private final List<String> addresses;
    /**
     * Only the mailto entries of addresses, validated and deduplicated ignoring case, in
     * first-seen order; other schemes stay only in addresses.
     */
    private final List<String> mailboxAddresses;
    /**
     * False when the response carried no calendar-user-address-set, so an empty address list then
     * means unknown rather than none.
     */
    private final boolean addressSetAvailable;
    /**
     * Null means the collection's privileges were not reported.
     */
    private final Boolean collectionWritable;
    private final Boolean collectionIsCalendar;

    /**
     * Used by addresses; collection facts start as null, meaning unknown.
     */
    CalDavPrincipalIdentity(String principalUrl, List<String> addresses,
                            boolean addressSetAvailable) throws IOException {
        this(principalUrl, addresses, addressSetAvailable, null, null);
    }

    private CalDavPrincipalIdentity(String principalUrl, List<String> addresses,
                                    boolean addressSetAvailable,
                                    Boolean collectionWritable,
                                    Boolean collectionIsCalendar) throws IOException {
        this.principalUrl = principalUrl;
        this.addresses = List.copyOf(addresses);
        this.addressSetAvailable = addressSetAvailable;
        this.collectionWritable = collectionWritable;
        this.collectionIsCalendar = collectionIsCalendar;
        var mailboxes = new LinkedHashMap<String, String>();
        // More than 256 entries rejects the whole set.
        if (addresses.size() > 256) throw invalid();
        for (var address : addresses) {
            try {
                if (address.length() > 2048) throw invalid();
                var uri = new URI(address);
                if (!uri.isAbsolute()) throw invalid();
                // Non-mailto URIs, such as http principal links, are kept in addresses but skipped
                // here.
                if (!"mailto".equalsIgnoreCase(uri.getScheme())) continue;
                if (uri.getFragment() != null) throw invalid();
                var value = uri.getSchemeSpecificPart();
                if (value == null || value.length() > 320 || value.indexOf('?') >= 0
                        || value.indexOf('\uFFFD') >= 0
                        || value.chars().anyMatch(ch -> ch <= 0x20 || ch == 0x7F
                        || ",;<>".indexOf(ch) >= 0)) {
                    throw invalid();
                }
                // Strict parsing plus validate; the result must be a single mailbox with no
                // display name whose address equals the input text exactly, so nothing is
                // rewritten.
                var parsed = new InternetAddress(value, true);
                parsed.validate();
                if (parsed.isGroup() || parsed.getPersonal() != null
                        || !value.equals(parsed.getAddress())) throw invalid();
                mailboxes.putIfAbsent(value.toLowerCase(Locale.ROOT), value);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw invalid();
            }
        }
        this.mailboxAddresses = List.copyOf(mailboxes.values());
    }

    public String getPrincipalUrl() { return principalUrl; }
    public List<String> getAddresses() { return addresses; }
    public List<String> getMailboxAddresses() { return mailboxAddresses; }
    public boolean isAddressSetAvailable() { return addressSetAvailable; }

    /** Whether the current user may write to the selected collection, or null if unknown. */
    public Boolean getCollectionWritable() { return collectionWritable; }

    /** Whether the selected collection is a CalDAV calendar, or null if unknown. */
    public Boolean getCollectionIsCalendar() { return collectionIsCalendar; }

    /**
     * Builds a new instance rather than mutating this one; the constructor validates the address
     * list again.
     */
    CalDavPrincipalIdentity withCollectionAccess(Boolean writable,
                                                 Boolean isCalendar)
            throws IOException {
        return new CalDavPrincipalIdentity(
                principalUrl, addresses, addressSetAvailable, writable, isCalendar);
    }

    /**
     * True only when resourcetype holds both DAV:collection and CalDAV calendar; null when the
     * property is missing or was not reported with a 2xx status.
     */
    static Boolean collectionIsCalendar(HttpUrl base, Document document)
            throws IOException {
        var type = property(base, document, "DAV:", "resourcetype");
        if (type == null) return null;
        return !children(type, "DAV:", "collection").isEmpty()
                && !children(type, "urn:ietf:params:xml:ns:caldav",
                "calendar").isEmpty();
    }

    static Boolean collectionWritable(HttpUrl base, Document document)
            throws IOException {
        var set = property(base, document, "DAV:",
                "current-user-privilege-set");
        if (set == null) return null;
        // Any element other than DAV:privilege in the set makes the reply invalid.
        onlyChildren(set, "DAV:", List.of("privilege"));
        var privileges = new HashSet<String>();
        for (var privilege : children(set, "DAV:", "privilege")) {
            // Each privilege wraps DAV-namespace elements whose local names are collected;
            // elements from other namespaces and text are ignored.
            for (var child = privilege.getFirstChild(); child != null;
                 child = child.getNextSibling()) {
                if (child instanceof Element selected
                        && DAV_NS.equals(selected.getNamespaceURI())) {
                    privileges.add(selected.getLocalName());
                }
            }
        }
        // For example, {read, write-content, bind} lacks unbind and gives false; adding unbind, or
        // reporting all or write, gives true.
        return privileges.contains("all") || privileges.contains("write")
                || privileges.containsAll(
                List.of("write-content", "bind", "unbind"));
    }

    static HttpUrl currentPrincipal(HttpUrl base, Document document)
            throws IOException {
        var property = property(base, document, DAV_NS, "current-user-principal");
        if (property == null) return null;
        onlyChildren(property, DAV_NS, List.of("href", "unauthenticated"));
        var hrefs = children(property, DAV_NS, "href");
        var unauthenticated = children(property, DAV_NS, "unauthenticated");
        // Exactly one unauthenticated marker and no href means no signed-in principal, reported as
        // null.
        if (unauthenticated.size() == 1 && hrefs.isEmpty()) return null;
        // Exactly one href and no marker is resolved against base; any other mix, such as two
        // hrefs or an href plus the marker, is rejected.
        if (unauthenticated.isEmpty() && hrefs.size() == 1) {
            var resolved = base.resolve(href(hrefs.get(0)));
            if (resolved == null) throw invalid();
            return resolved;
        }
        throw invalid();
    }

    static CalDavPrincipalIdentity addresses(HttpUrl base, Document document)
            throws IOException {
        var property = property(base, document, CALDAV_NS, "calendar-user-address-set");
        // A missing set yields an identity flagged as address set unavailable rather than an
        // error.
        if (property == null) {
            return new CalDavPrincipalIdentity(
                    base.toString(), List.of(), false);
        }
        onlyChildren(property, DAV_NS, List.of("href"));
        var result = new ArrayList<String>();
        for (var node : children(property, DAV_NS, "href")) {
            var value = href(node);
            // Relative hrefs are accepted only as path-absolute references and
            // resolved against the principal URL; scheme-relative, authority
            // and fragment forms are rejected.
            try {
                var uri = new URI(value);
                if (!uri.isAbsolute()) {
                    if (!value.startsWith("/") || value.startsWith("//")
                            || uri.getRawAuthority() != null
                            || uri.getRawFragment() != null) throw invalid();
                    value = base.uri().resolve(uri).toString();
                }
            } catch (URISyntaxException e) {
                throw invalid();
            }
            // Absolute URIs, mailto included, are kept as written and checked by the constructor.
            result.add(value);
        }
        return new CalDavPrincipalIdentity(base.toString(), result, true);
    }

    /**
     * An href must be plain text with no child elements, and its trimmed text must not be empty.
     */
    private static String href(Element node) throws IOException {
        for (var child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) throw invalid();
        }
        var value = node.getTextContent().trim();
        if (value.isEmpty()) throw invalid();
        return value;
    }

    /**
     * Every response must have exactly one href. The response for base must occur exactly once,
     * and its own status, if present, must be 2xx.
     */
    private static Element property(HttpUrl base, Document document, String namespace,
                                    String name) throws IOException {
        Element selected = null;
        for (var response : children(document.getDocumentElement(), DAV_NS, "response")) {
            var hrefs = children(response, DAV_NS, "href");
            if (hrefs.size() != 1) throw invalid();
            if (!base.equals(base.resolve(href(hrefs.get(0))))) continue;
            if (selected != null) throw invalid();
            selected = response;
        }
        if (selected == null) throw invalid();
        var statuses = children(selected, DAV_NS, "status");
        if (statuses.size() > 1 || (!statuses.isEmpty() && !success(statuses.get(0)))) {
            throw invalid();
        }
        Element result = null;
        for (var propstat : children(selected, DAV_NS, "propstat")) {
            var status = children(propstat, DAV_NS, "status");
            // Propstats without exactly one 2xx status, such as a 404 block for an unknown
            // property, are ignored, which is how an absent property returns null.
            if (status.size() != 1 || !success(status.get(0))) continue;
            var prop = children(propstat, DAV_NS, "prop");
            if (prop.size() != 1) throw invalid();
            for (var value : children(prop.get(0), namespace, name)) {
                // A property repeated within or across successful propstats is ambiguous.
                if (result != null) throw invalid(); result = value;
            }
        }
        return result;
    }

    private static boolean success(Element status) {
        // "HTTP/1.1 200 OK" and "HTTP/1.1 207" pass; "HTTP/1.1 404 Not Found" and "200 OK" without
        // a protocol fail.
        return status.getTextContent().trim().matches("HTTP/\\S+ 2\\d\\d(?:\\s.*)?");
    }

    /**
     * Text and comment nodes are ignored; any child element outside the namespace or the allowed
     * local names is rejected.
     */
    private static void onlyChildren(Element parent, String namespace,
                                     List<String> allowed) throws IOException {
        for (var child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && (!namespace.equals(element.getNamespaceURI())
                    || !allowed.contains(element.getLocalName()))) throw invalid();
        }
    }

    /**
     * Only direct children are matched, by namespace URI and local name, in document order.
     */
    private static List<Element> children(Element parent, String namespace, String name) {
        var result = new ArrayList<Element>();
        for (var child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && namespace.equals(element.getNamespaceURI())
                    && name.equals(element.getLocalName())) result.add(element);
        }
        return result;
    }

    /**
     * Every validation failure shares this one message, so the error does not say which check
     * failed.
     */
    private static IOException invalid() {
        return new IOException("CalDAV-Principalidentität ist unvollständig oder mehrdeutig.");
    }
}
