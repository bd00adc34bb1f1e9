/*
 * Queries a CalDAV collection with HTTP REPORT calendar-query requests over one shared OkHttp
 * client and turns the multistatus XML replies into event lists, raw exports, resource inventories
 * or series-reply plans. Every reply goes through parseXml first. It then takes one of two routes:
 * completeResources, a strict check that throws as soon as any response is partial, duplicated or
 * failed, or a lenient scan that takes the first href, getetag and calendar-data found in each
 * response. The resource texts go to ICalendarInvitationParser, and when a bounded range is given,
 * recurring masters are expanded locally by expand up to a fixed horizon that
 * recurrenceExpansionBoundary also reports. parse keys its results by UID, normalized recurrence
 * id and start, so a later item with the same key replaces an earlier one. The only instance state
 * is the immutable HTTP client.
 */
package de.teltedex.caldavmail.protocol;

import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class CalDavEventReader {

    /**
     * Media type sent with every REPORT body in this class.
     */
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    /**
     * Response size cap of 64 MiB. Callers check it by asking the buffered body source for one
     * byte more than the cap; a true result means the body is larger.
     */
    private static final int MAX_EXPORT_RESPONSE = 64 * 1024 * 1024;
    /**
     * Expansion horizons: 10,000 days or weeks, 2,400 months and 400 years. expand uses them as
     * loop limits and recurrenceExpansionBoundary turns them into an instant, so the two must
     * change together.
     */
    private static final int MAX_DAYS_OR_WEEKS = 10_000;
    private static final int MAX_MONTHS = 2_400;
    private static final int MAX_YEARS = 400;
    /**
     * Formats instants in the basic iCalendar UTC form yyyyMMdd'T'HHmmss'Z'. It is used for
     * time-range attributes and as the normalized form of every recurrence id produced here.
     */
    private static final DateTimeFormatter UTC = DateTimeFormatter
            .ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT).withZone(ZoneOffset.UTC);

    /**
     * Shared client restricted to HTTP/1.1. Variants built with newBuilder reuse its settings and
     * timeouts.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .protocols(List.of(Protocol.HTTP_1_1))
            .connectTimeout(Duration.ofSeconds(20))
            .writeTimeout(Duration.ofSeconds(30))
            .readTimeout(Duration.ofSeconds(120))
            .callTimeout(Duration.ofSeconds(150))
            .build();

    /**
     * An empty or inverted range gives an empty list without a request. Otherwise lenient parsing
     * is used, so malformed responses are tolerated rather than rejected.
     */
    public List<CalendarEventInfo> load(ConnectionSettings settings, String calendarUrl,
            long fromEpochMillis, long toEpochMillis) throws Exception {
        if (toEpochMillis <= fromEpochMillis) return List.of();
        return loadRange(settings, calendarUrl, fromEpochMillis, toEpochMillis, false);
    }

    /**
     * Unlike load, an invalid range throws here. The strict flag makes any incomplete or ambiguous
     * server resource fail the whole call instead of yielding a partial list.
     */
    public List<CalendarEventInfo> loadForPublication(ConnectionSettings settings,
            String calendarUrl, long fromEpochMillis, long toEpochMillis) throws Exception {
        if (toEpochMillis <= fromEpochMillis) {
            throw new IllegalArgumentException("Ungültiger Zeitraum für die Kalenderfreigabe.");
        }
        return loadRange(settings, calendarUrl, fromEpochMillis, toEpochMillis, true);
    }

    /**
     * Fetches every VEVENT resource without a time filter and returns the raw data packaged by
     * CalendarFileCodec. Only a 207 with a body no larger than the cap is accepted.
     */
    public CalendarFileCodec.RawExport exportCalendar(ConnectionSettings settings,
            String calendarUrl) throws Exception {
        String body = "<c:calendar-query xmlns:d=\"DAV:\" "
                + "xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop>"
                + "<c:calendar-data/></d:prop><c:filter>"
                + "<c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\"/></c:comp-filter>"
                + "</c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(calendarUrl)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1").header("Accept", "application/xml")
                .method("REPORT", RequestBody.create(body, XML)).build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 207 || response.body() == null) {
                throw new IllegalStateException("CalDAV-Export fehlgeschlagen (HTTP "
                        + response.code() + ").");
            }
            // request(n) buffers at most n bytes and returns true only when that many exist, so
            // the body is bounded before string() reads it.
            if (response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw new IllegalStateException("Die CalDAV-Antwort ist zu groß für einen vollständigen Export.");
            }
            return exportReport(response.body().string());
        }
    }

    /**
     * Like exportCalendar, but also asks for ETags and sends the request to the collection URL as
     * normalized by CalDavResourceScope. Every failure is reported through the single
     * incompleteExport message.
     */
    public List<CalendarResourceInfo> loadResourceInventory(ConnectionSettings settings,
            String calendarUrl) throws Exception {
        String body = "<c:calendar-query xmlns:d=\"DAV:\" "
                + "xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:prop><d:getetag/>"
                + "<c:calendar-data/></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\">"
                + "<c:comp-filter name=\"VEVENT\"/></c:comp-filter></c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(inventoryCollection(calendarUrl))
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1").header("Accept", "application/xml")
                .method("REPORT", RequestBody.create(body, XML)).build();
        // With redirects disabled, a 3xx reply is not followed; it fails the 207 check below.
        OkHttpClient inventoryClient = client.newBuilder().followRedirects(false)
                .build();
        try (Response response = inventoryClient.newCall(request).execute()) {
            if (response.code() != 207 || response.body() == null) throw incompleteExport();
            if (response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw incompleteExport();
            }
            return inventoryReport(response.body().string(), calendarUrl);
        }
    }

    /**
     * href is the member URL resolved against the collection, etag is the raw getetag text and
     * data the raw iCalendar text of one resource.
     */
    public record CalendarResourceInfo(String href, String etag, String data) {
    }

    /**
     * Two passes over one parsed document. The first demands exactly one getetag per response,
     * each inside a propstat whose single status is 200. The second walks the resources accepted
     * by completeResources, resolving each href as a collection member and requiring unique hrefs,
     * a usable ETag identity, one UID per resource and no UID shared by two resources. Any
     * violation throws incompleteExport.
     */
    static List<CalendarResourceInfo> inventoryReport(String xml, String calendarUrl)
            throws Exception {
        HttpUrl collection = inventoryCollection(calendarUrl);
        ArrayList<CalendarResourceInfo> resources = new ArrayList<>();
        HashSet<String> hrefs = new HashSet<>();
        HashSet<String> uids = new HashSet<>();
        Document document = parseXml(xml);
        List<CalendarResource> complete = completeResources(document);
        for (Element response : children(document.getDocumentElement(), "DAV:", "response")) {
            // Counts getetag elements across all propstat/prop groups of this response. For
            // example, an ETag repeated in a 200 and a 404 propstat gives 2 and fails, as does a
            // response with no ETag at all.
            int revisions = 0;
            for (Element propertyGroup : children(response, "DAV:", "propstat")) {
                for (Element property : children(propertyGroup, "DAV:", "prop")) {
                    List<Element> entityTags = children(property, "DAV:", "getetag");
                    revisions += entityTags.size();
                    // The status is read from the enclosing propstat, so an ETag inside a non-200
                    // or multi-status propstat fails the whole inventory.
                    List<Element> statuses = children(propertyGroup, "DAV:", "status");
                    if (!entityTags.isEmpty() && (statuses.size() != 1
                            || !isSuccessfulExportStatus(statuses.get(0)))) {
                        throw incompleteExport();
                    }
                }
            }
            if (revisions != 1) throw incompleteExport();
        }
        for (CalendarResource resource : complete) {
            HttpUrl href;
            try {
                // Raw hrefs that resolve outside the collection or cannot be parsed raise
                // IllegalArgumentException, which becomes the uniform incomplete-export error.
                href = CalDavResourceScope.resolveMember(collection.toString(), resource.href());
            } catch (IllegalArgumentException exception) {
                throw incompleteExport();
            }
            // Comparing resolved URLs catches two responses whose raw hrefs differ textually but
            // name the same member.
            if (!hrefs.add(href.toString())
                    || CalDavEntityTag.identity(resource.etag()) == null) {
                throw incompleteExport();
            }
            List<CalendarFileCodec.DocumentComponent> components =
                    CalendarFileCodec.originalDocumentComponents(resource.data());
            // A master with its overrides shares one UID and passes. Two different events in one
            // resource give two UIDs and fail, and the uids set also rejects the same UID
            // appearing in a second resource.
            List<String> componentUids = components.stream()
                    .map(CalendarFileCodec.DocumentComponent::uid).distinct().toList();
            if (componentUids.size() != 1 || !uids.add(componentUids.get(0))) {
                throw incompleteExport();
            }
            resources.add(new CalendarResourceInfo(href.toString(), resource.etag(), resource.data()));
        }
        return List.copyOf(resources);
    }

    /**
     * Turns an argument error from URL normalization into the same incomplete-export exception
     * every other inventory check throws.
     */
    private static HttpUrl inventoryCollection(String url) {
        try {
            return CalDavResourceScope.collection(url);
        } catch (IllegalArgumentException exception) {
            throw incompleteExport();
        }
    }

    /**
     * Runs the strict resource checks and hands only the calendar-data strings, in response order,
     * to the codec.
     */
    static CalendarFileCodec.RawExport exportReport(String xml) throws Exception {
        return CalendarFileCodec.exportResources(
                completeResources(parseXml(xml)).stream().map(CalendarResource::data).toList());
    }

    /**
     * href and etag are trimmed element text, with etag left empty when no successful propstat
     * carried one. data keeps its text untrimmed.
     */
    private record CalendarResource(String href, String etag, String data) {
    }

    /**
     * Strict reading of a multistatus document. The root must be DAV:multistatus and no DAV:error
     * may appear anywhere. Each response needs exactly one non-blank href, unique within the
     * document, and at most one response-level status, which must be 200. It also needs one
     * calendar-data element with plain, non-blank text inside a successful propstat. Anything else
     * throws.
     */
    private static List<CalendarResource> completeResources(Document document) {
        Element multistatus = document.getDocumentElement();
        if (!"DAV:".equals(multistatus.getNamespaceURI())
                || !"multistatus".equals(multistatus.getLocalName())
                || document.getElementsByTagNameNS("DAV:", "error").getLength() > 0) {
            throw incompleteExport();
        }
        ArrayList<CalendarResource> resources = new ArrayList<>();
        HashSet<String> hrefs = new HashSet<>();
        List<Element> responses = children(multistatus, "DAV:", "response");
        // Compares direct child responses with all descendant responses, so a response nested
        // deeper than the root fails instead of being skipped.
        if (responses.size() != multistatus.getElementsByTagNameNS("DAV:", "response").getLength()) {
            throw incompleteExport();
        }
        for (Element response : responses) {
            List<Element> hrefElements = children(response, "DAV:", "href");
            if (hrefElements.size() != 1) throw incompleteExport();
            // Uniqueness is checked on the raw trimmed text here. Differently written forms of one
            // path pass this check and are caught by callers that resolve hrefs.
            String href = hrefElements.get(0).getTextContent().trim();
            if (href.isBlank() || !hrefs.add(href)) throw incompleteExport();
            List<Element> responseStatuses = children(response, "DAV:", "status");
            if (responseStatuses.size() > 1 || responseStatuses.stream()
                    .anyMatch(status -> !isSuccessfulExportStatus(status))) {
                throw incompleteExport();
            }
            // Empty strings act as "not yet seen" markers; the isBlank tests below depend on that.
            String data = "";
            String etag = "";
            for (Element propertyGroup : children(response, "DAV:", "propstat")) {
                List<Element> properties = children(propertyGroup, "DAV:", "prop");
                if (properties.size() != 1) throw incompleteExport();
                List<Element> calendarData = children(properties.get(0),
                        "urn:ietf:params:xml:ns:caldav", "calendar-data");
                List<Element> statuses = children(propertyGroup, "DAV:", "status");
                // A propstat counts as successful only with exactly one status that reads as HTTP
                // 200.
                boolean successful = statuses.size() == 1
                        && isSuccessfulExportStatus(statuses.get(0));
                List<Element> etags = children(properties.get(0), "DAV:", "getetag");
                // An ETag from a failed propstat, such as one reporting 404, is ignored. A second
                // successful ETag anywhere in the response fails.
                if (successful && !etags.isEmpty()) {
                    if (!etag.isBlank() || etags.size() != 1
                            || etags.get(0).getElementsByTagName("*").getLength() > 0) {
                        throw incompleteExport();
                    }
                    etag = etags.get(0).getTextContent().trim();
                }
                // A propstat without calendar-data can still have supplied the ETag above, so it
                // is skipped only after that step.
                if (calendarData.isEmpty()) continue;
                if (!data.isBlank() || calendarData.size() != 1 || !successful) {
                    throw incompleteExport();
                }
                Element value = calendarData.get(0);
                if (value.getElementsByTagName("*").getLength() > 0
                        || value.getTextContent().isBlank()) throw incompleteExport();
                data = value.getTextContent();
            }
            if (data.isBlank()) throw incompleteExport();
            resources.add(new CalendarResource(href, etag, data));
        }
        return resources;
    }

    /**
     * Returns only the direct element children with the given namespace and local name, in
     * document order. Text, comments and deeper descendants are ignored.
     */
    private static List<Element> children(Element parent, String namespace, String name) {
        ArrayList<Element> elements = new ArrayList<>();
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element element && namespace.equals(element.getNamespaceURI())
                    && name.equals(element.getLocalName())) {
                elements.add(element);
            }
        }
        return elements;
    }

    /**
     * Matches "HTTP/1.1 200" with or without a reason phrase. "HTTP/1.1 207" fails, and so does
     * "HTTP/1.1 2000", because anything after 200 must start with whitespace.
     */
    private static boolean isSuccessfulExportStatus(Element status) {
        return status.getTextContent().trim()
                .matches("HTTP/\\S+\\s+200(?:\\s+.*)?");
    }

    /**
     * Builds a new exception on each call, all with the same message, so callers cannot tell which
     * check failed.
     */
    private static IllegalStateException incompleteExport() {
        return new IllegalStateException("Der CalDAV-Server hat keinen vollständigen Kalenderexport geliefert.");
    }

    /**
     * Sends a time-range filtered calendar-query with both bounds formatted in UTC, then parses
     * the reply with the same range so recurring masters are expanded to the occurrences inside
     * it. The complete flag selects the strict resource checks.
     */
    private List<CalendarEventInfo> loadRange(ConnectionSettings settings, String calendarUrl,
            long fromEpochMillis, long toEpochMillis, boolean complete) throws Exception {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter>"
                + "<c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:time-range start=\"" + UTC.format(Instant.ofEpochMilli(fromEpochMillis))
                + "\" end=\"" + UTC.format(Instant.ofEpochMilli(toEpochMillis)) + "\"/>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(calendarUrl)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1")
                .header("Accept", "application/xml, text/calendar, */*")
                .header("Connection", "close")
                .method("REPORT", RequestBody.create(body, XML)).build();
        String xml;
        try (Response response = client.newCall(request).execute()) {
            // The body is read before the status is inspected. An empty body becomes an empty
            // string, which parseXml then cannot parse.
            xml = response.body() == null ? "" : response.body().string();
            // Rejected credentials get their own message, separate from other HTTP failures.
            if (response.code() == 401 || response.code() == 403) {
                throw new IllegalStateException("CalDAV-Anmeldung abgelehnt.");
            }
            // Because 207 lies within 200–299, this accepts any 2xx reply.
            if (response.code() != 207 && (response.code() < 200 || response.code() >= 300)) {
                throw new IllegalStateException(
                        "CalDAV-Kalenderabruf antwortet mit HTTP " + response.code() + ".");
            }
        }
        return parse(xml, calendarUrl, fromEpochMillis, toEpochMillis, complete);
    }

    /**
     * CalDAV text-match is a substring test, so the exact equals filter keeps only events whose
     * UID is the requested one. Without a range, parse returns stored masters and overrides
     * unexpanded.
     */
    public List<CalendarEventInfo> findByUid(ConnectionSettings settings, String calendarUrl,
            String uid) throws Exception {
        return parse(queryUid(settings, calendarUrl, uid), calendarUrl).stream()
                .filter(event -> event.getUid().equals(uid)).toList();
    }

    /**
     * Title search. The summary is normalized with searchTitle and must contain at least three
     * letters or digits. The server does a case-insensitive ASCII match, then each hit is kept
     * only if it is a single standalone component whose normalized title equals the query ignoring
     * case, whose URL passes requireResource and whose ETag has an identity.
     */
    public List<CalendarEventInfo> findStandaloneBySummary(ConnectionSettings settings,
            String calendarUrl, String summary) throws Exception {
        summary = CalendarOccurrenceAssignment.searchTitle(summary);
        // Counts letters and digits of the normalized title. A title such as "A-1" has two and
        // yields an empty list without any request.
        if (CalendarOccurrenceAssignment.searchTitle(summary).codePoints()
                .filter(Character::isLetterOrDigit).count() < 3) return List.of();
        // Only &, < and > are escaped, which is enough because the value goes into element text,
        // not an attribute.
        String escaped = summary.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String query = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter>"
                + "<c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:prop-filter name=\"SUMMARY\"><c:text-match collation=\"i;ascii-casemap\">"
                + escaped + "</c:text-match></c:prop-filter></c:comp-filter>"
                + "</c:comp-filter></c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(calendarUrl)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1").method("REPORT", RequestBody.create(query, XML)).build();
        OkHttpClient reportClient = client.newBuilder().followRedirects(false).build();
        try (Response response = reportClient.newCall(request).execute()) {
            // A non-207 status, a missing body and an oversized body all produce the same
            // exception.
            if (response.code() != 207 || response.body() == null
                    || response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw new IllegalStateException(
                        "CalDAV-Titelsuche nicht vollstaendig bestaetigt (HTTP " + response.code() + ").");
            }
            ArrayList<CalendarEventInfo> matches = new ArrayList<>();
            for (CalendarResource resource : completeResources(parseXml(response.body().string()))) {
                try {
                    // Resources holding more than one component, such as a series with overrides,
                    // are skipped, and resources the codec rejects are skipped too instead of
                    // failing the search.
                    if (CalendarFileCodec.originalDocumentComponents(resource.data()).size() != 1) {
                        continue;
                    }
                } catch (IllegalArgumentException ignored) {
                    continue;
                }
                CalendarInvitation invitation = ICalendarInvitationParser.parse(resource.data());
                if (!CalendarOccurrenceAssignment.standalone(invitation)
                        || !CalendarOccurrenceAssignment.searchTitle(invitation.getSummary())
                        .equalsIgnoreCase(CalendarOccurrenceAssignment.searchTitle(summary))) continue;
                String resourceUrl = resolve(calendarUrl, resource.href());
                // Runs before the ETag test, so a resource URL outside the calendar throws rather
                // than being silently skipped.
                CalendarOccurrenceAssignment.requireResource(calendarUrl, resourceUrl);
                if (CalDavEntityTag.identity(resource.etag()) == null) continue;
                matches.add(new CalendarEventInfo(invitation, resourceUrl, resource.etag()));
            }
            return List.copyOf(matches);
        }
    }

    /**
     * needsEndDate true with an empty list means the series cannot be shown to end within the
     * expansion horizon and the caller must supply an end date. Otherwise occurrences lists the
     * non-cancelled occurrences from the anchor up to the end.
     */
    public record SeriesReplyPlan(boolean needsEndDate, List<CalendarEventInfo> occurrences) {
    }

    /**
     * Fetches every component with the given UID, then plans on the raw XML.
     */
    public SeriesReplyPlan planSeriesReply(ConnectionSettings settings, String calendarUrl,
            String uid, String originalRecurrenceId, LocalDate end) throws Exception {
        return planSeriesReply(queryUid(settings, calendarUrl, uid), calendarUrl, uid,
                originalRecurrenceId, end);
    }

    /**
     * Parses once without a range to get the stored master and overrides, and checks that the
     * master is unique, active, uses a supported rule and shares one resource with every override
     * carrying a plain recurrence id. It then fixes the exclusive end: the day after endDate, or
     * the horizon if the series ends within it. A second, ranged parse from the anchor collects
     * the actual occurrences.
     */
    static SeriesReplyPlan planSeriesReply(String xml, String calendarUrl, String uid,
            String originalRecurrenceId, LocalDate endDate) throws Exception {
        // Long.MIN_VALUE as the range start turns off expansion in parse, so only stored
        // components come back.
        List<CalendarEventInfo> series = parse(xml, calendarUrl, Long.MIN_VALUE, Long.MAX_VALUE, true).stream()
                .filter(event -> event.getUid().equals(uid)).toList();
        List<CalendarEventInfo> masters = series.stream()
                .filter(event -> event.getRecurrenceId().isBlank()).toList();
        if (masters.size() != 1) {
            throw new IllegalStateException("Der ursprüngliche Serientermin ist nicht eindeutig verfügbar.");
        }
        CalendarEventInfo master = masters.get(0);
        if (master.isCancelled()) {
            throw new IllegalStateException("Die Terminserie wurde abgesagt.");
        }
        Map<String, String> rule = recurrenceRule(master.getRecurrenceRule());
        if (!supportsSeriesReplyRule(rule)) {
            throw new IllegalArgumentException(
                    "Diese Wiederholungsregel lässt sich nicht zuverlässig beantworten.");
        }
        for (CalendarEventInfo event : series) {
            if (!event.getResourceUrl().equals(master.getResourceUrl())
                    || event.hasRangedRecurrenceId()) {
                throw new IllegalStateException(
                        "Die Terminserie enthält eine nicht eindeutig zuordenbare Ausnahme.");
            }
        }
        ZoneId zone = zone(master.getTimeZoneId());
        // The anchor is read in the master's zone. Floating and date-only ids take that zone,
        // while ids ending in Z are absolute.
        long anchor = parseCalendarInstant(originalRecurrenceId, zone)
                .orElseThrow(() -> new IllegalArgumentException("Ungültige Wiederholungskennung.")).toEpochMilli();
        Instant supported = recurrenceExpansionBoundary(master);
        Instant endExclusive;
        if (endDate != null) {
            // endDate is inclusive. Midnight of the following day in the series zone is the
            // exclusive bound, so every occurrence starting on endDate is included.
            endExclusive = endDate.plusDays(1).atStartOfDay(zone).toInstant();
        } else {
            Long until = parseUntil(rule.get("UNTIL"), zone);
            int count = positiveInteger(rule.get("COUNT"), 0);
            // COUNT fits when expanding from the master start up to the horizon gives exactly
            // COUNT occurrences. No raw calendar is passed, so EXDATE does not subtract from that
            // count.
            boolean countFits = count > 0 && expand(master, "", Map.of(),
                    Set.of(), master.getStartEpochMillis(), supported.toEpochMilli()).size() == count;
            // An override whose original start is at or after the horizon, or an RDATE at or after
            // it, means the series cannot be fully covered.
            boolean exceptionBeyondSupported = series.stream()
                    .filter(event -> !event.getRecurrenceId().isBlank())
                    .anyMatch(event -> parseCalendarInstant(event.getRecurrenceId(),
                            zone(event.getTimeZoneId())).map(value -> !value.isBefore(supported)).orElse(false));
            Map<Long, Long> additions = recurrenceDates(master.rawCalendar(), "RDATE", zone);
            boolean additionBeyondSupported = additions.keySet().stream()
                    .anyMatch(existing -> existing >= supported.toEpochMilli());
            exceptionBeyondSupported |= additionBeyondSupported;
            // With UNTIL the series is bounded if UNTIL lies before the horizon; without UNTIL
            // only a fitting COUNT bounds it. An unbounded series asks the caller for an end date.
            boolean boundedWithinSupported = until == null
                    ? countFits : until < supported.toEpochMilli();
            if (exceptionBeyondSupported || !boundedWithinSupported) return new SeriesReplyPlan(true, List.of());
            endExclusive = supported;
        }
        // The end must lie after the anchor, so at least the anchor occurrence is covered, and
        // must not pass the horizon, beyond which expand generates nothing.
        if (!endExclusive.isAfter(Instant.ofEpochMilli(anchor)) || endExclusive.isAfter(supported)) {
            throw new IllegalArgumentException(
                    "Das Enddatum liegt außerhalb des verfügbaren Serienzeitraums.");
        }
        TreeMap<Long, CalendarEventInfo> affected = new TreeMap<>();
        for (CalendarEventInfo event : parse(xml, calendarUrl, anchor, endExclusive.toEpochMilli(), true)) {
            if (!event.getUid().equals(uid) || event.getRecurrenceId().isBlank()) continue;
            // Relies on the ranged parse having written every recurrence id in the UTC form of the
            // UTC formatter.
            long original = Instant.from(UTC.parse(event.getRecurrenceId())).toEpochMilli();
            // The ranged parse also keeps overrides that only overlap the range; those whose
            // original start lies outside it are dropped here.
            if (original < anchor || original >= endExclusive.toEpochMilli()) continue;
            // Expansion leaves out starts that an override replaces, so two entries for one
            // original start mean the server sent conflicting overrides.
            if (affected.putIfAbsent(original, event) != null) {
                throw new IllegalStateException("CalDAV liefert mehrere Versionen desselben Vorkommens.");
            }
        }
        // The anchor must still be a real, non-cancelled occurrence, otherwise the series changed
        // since the id was chosen.
        if (!affected.containsKey(anchor) || affected.get(anchor).isCancelled()) {
            throw new IllegalStateException("Das ausgewählte Vorkommen hat sich geändert.");
        }
        return new SeriesReplyPlan(false,
                affected.values().stream().filter(value -> !value.isCancelled()).toList());
    }

    /**
     * Allows only DAILY, WEEKLY, MONTHLY or YEARLY with parts that expand handles. WKST is allowed
     * only for WEEKLY, BYMONTHDAY only when not WEEKLY, and BYSETPOS only when not DAILY. Any
     * other part, such as BYHOUR, returns false.
     */
    private static boolean supportsSeriesReplyRule(Map<String, String> rule) {
        String frequency = rule.getOrDefault("FREQ", "");
        if (!Set.of("DAILY", "WEEKLY", "MONTHLY", "YEARLY").contains(frequency)) return false;
        HashSet<String> supported = new HashSet<>(Set.of("FREQ", "COUNT", "UNTIL", "INTERVAL", "BYDAY", "BYMONTH"));
        if (frequency.equals("WEEKLY")) supported.add("WKST");
        else supported.add("BYMONTHDAY");
        if (!frequency.equals("DAILY")) supported.add("BYSETPOS");
        return supported.containsAll(rule.keySet());
    }

    /**
     * A blank recurrenceId selects the master: there is no range, so nothing is expanded and only
     * a component with no recurrence id matches. Otherwise the series is expanded within two days
     * either side of the target, so a target T gives the range [T−48h, T+48h), and matched on the
     * normalized UTC id. Date-only ids go through the all-day comparison. No match returns null.
     */
    public CalendarEventInfo findOccurrence(ConnectionSettings settings, String calendarUrl,
            String uid, String recurrenceId, String seriesTimeZoneId) throws Exception {
        Long target = recurrenceId.isBlank()
                ? null : CalendarDates.recurrenceStart(recurrenceId, seriesTimeZoneId);
        if (!recurrenceId.isBlank() && target == null) {
            throw new IllegalArgumentException("Ungültige Wiederholungskennung.");
        }
        long from = target == null ? Long.MIN_VALUE : target - Duration.ofDays(2).toMillis();
        long to = target == null ? Long.MAX_VALUE : target + Duration.ofDays(2).toMillis();
        String targetRecurrenceId = target == null
                ? "" : UTC.format(Instant.ofEpochMilli(target));
        boolean allDay = recurrenceId.matches("[0-9]{8}");
        List<CalendarEventInfo> matches = parse(queryUid(settings, calendarUrl, uid),
                calendarUrl, from, to, true).stream()
                .filter(event -> event.getUid().equals(uid))
                .filter(event -> allDay ? matchesAllDayOccurrence(event, recurrenceId)
                        : normalizedRecurrenceId(event).equals(targetRecurrenceId))
                .toList();
        if (matches.size() > 1) {
            throw new IllegalStateException("CalDAV liefert mehrere Versionen desselben Vorkommens.");
        }
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Timed events never match a date id. When the event's original id is itself a date it is
     * compared as text; otherwise the comparison is passed to sameRecurrence using the event's
     * zone on both sides.
     */
    private static boolean matchesAllDayOccurrence(CalendarEventInfo event, String requested) {
        if (!event.isAllDay()) return false;
        String original = event.originalRecurrenceId();
        if (original.matches("[0-9]{8}")) return original.equals(requested);
        return CalendarMailDavService.sameRecurrence(event.getRecurrenceId(),
                event.getTimeZoneId(), requested, event.getTimeZoneId());
    }

    /**
     * Returns the raw multistatus XML for every VEVENT whose UID contains the value. The i;octet
     * collation compares bytes, so case matters. Any 2xx status is accepted, and bodies over the
     * cap are refused.
     */
    private String queryUid(ConnectionSettings settings, String calendarUrl, String uid)
            throws Exception {
        String escapedUid = uid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String body = "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop><c:filter><c:comp-filter name=\"VCALENDAR\">"
                + "<c:comp-filter name=\"VEVENT\"><c:prop-filter name=\"UID\">"
                + "<c:text-match collation=\"i;octet\">" + escapedUid
                + "</c:text-match></c:prop-filter></c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        Request request = new Request.Builder().url(calendarUrl)
                .header("Authorization", Credentials.basic(settings.getCalendarUsername(),
                        settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Depth", "1")
                .method("REPORT", RequestBody.create(body, XML)).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IllegalStateException("CalDAV UID-Abfrage: HTTP " + response.code());
            }
            if (response.body() == null || response.body().source().request(MAX_EXPORT_RESPONSE + 1L)) {
                throw new IllegalStateException("Ungültige Größe der CalDAV-Antwort.");
            }
            return response.body().string();
        }
    }

    /**
     * Without a calendar URL, hrefs stay unresolved in the results.
     */
    static List<CalendarEventInfo> parse(String xml) throws Exception {
        return parse(xml, "");
    }

    /**
     * The full long range means no expansion: stored components are returned as they are.
     */
    static List<CalendarEventInfo> parse(String xml, String calendarUrl) throws Exception {
        return parse(xml, calendarUrl, Long.MIN_VALUE, Long.MAX_VALUE);
    }

    /**
     * Defaults to lenient resource reading.
     */
    static List<CalendarEventInfo> parse(String xml, String calendarUrl,
            long fromEpochMillis, long toEpochMillis) throws Exception {
        return parse(xml, calendarUrl, fromEpochMillis, toEpochMillis, false);
    }

    /**
     * In strict mode resources come from completeResources and must be unique after resolution and
     * normalization. Leniently, every DAV:response descendant is read with firstText, and absent
     * fields become empty strings. Each resource's invitations are then either expanded into
     * occurrences, filtered as overrides, or returned unchanged, and merged by put.
     */
    static List<CalendarEventInfo> parse(String xml, String calendarUrl,
            long fromEpochMillis, long toEpochMillis, boolean strictResources) throws Exception {
        Document document = parseXml(xml);
        List<CalendarResource> resources;
        if (strictResources) {
            resources = completeResources(document);
        } else {
            resources = new ArrayList<>();
            NodeList responses = document.getElementsByTagNameNS("DAV:", "response");
            for (int index = 0; index < responses.getLength(); index++) {
                Element response = (Element) responses.item(index);
                // firstText searches descendants, so the first getetag anywhere in the response is
                // taken regardless of its propstat status.
                resources.add(new CalendarResource(firstText(response, "DAV:", "href"),
                        firstText(response, "DAV:", "getetag"),
                        firstText(response, "urn:ietf:params:xml:ns:caldav", "calendar-data")));
            }
        }
        if (strictResources) {
            HashSet<URI> resolvedResources = new HashSet<>();
            for (CalendarResource resource : resources) {
                // Hrefs that differ as text but normalize to the same URI, such as a/./b.ics and
                // a/b.ics, are rejected as duplicates.
                if (!resolvedResources.add(URI.create(resolve(calendarUrl,
                        resource.href())).normalize())) throw incompleteExport();
            }
        }
        Map<String, CalendarEventInfo> result = new LinkedHashMap<>();
        for (CalendarResource resource : resources) {
            String href = resource.href();
            String etag = resource.etag();
            String data = resource.data();
            List<CalendarInvitation> invitations =
                    ICalendarInvitationParser.parseAll(data, strictResources);
            if (strictResources && (href.isBlank() || invitations.isEmpty())) {
                throw new IllegalStateException(
                        "Der Quellkalender hat eine unvollständige Terminressource geliefert.");
            }
            // First pass over the resource. It groups overrides by UID, and records the zone of
            // all-day masters so date-only override ids can later be read in the series zone.
            Map<String, List<CalendarInvitation>> replacementsByUid = new LinkedHashMap<>();
            Map<String, ZoneId> seriesZones = new LinkedHashMap<>();
            for (CalendarInvitation candidate : invitations) {
                if (!candidate.getRecurrenceId().isBlank()) {
                    replacementsByUid.computeIfAbsent(candidate.getUid(),
                            ignored -> new ArrayList<>()).add(candidate);
                } else if (candidate.isAllDay()) {
                    seriesZones.put(candidate.getUid(), zone(candidate.getTimeZoneId()));
                }
            }
            for (CalendarInvitation invitation : invitations) {
                CalendarEventInfo event = new CalendarEventInfo(invitation, resolve(calendarUrl, href), etag);
                ZoneId zone = zone(event.getTimeZoneId());
                Map<Long, Long> additions = recurrenceDates(invitation.getRawCalendar(), "RDATE", zone);
                // Only a master with an RRULE or RDATE is expanded, and only when the range has a
                // real start. With Long.MIN_VALUE the master is kept as stored.
                if ((!event.getRecurrenceRule().isBlank() || !additions.isEmpty())
                        && event.getRecurrenceId().isBlank() && fromEpochMillis != Long.MIN_VALUE) {
                    // Original starts of this resource's overrides. expand leaves those starts out
                    // so the override stands in for them.
                    Set<Long> replaced = new HashSet<>();
                    for (CalendarInvitation replacement : replacementsByUid
                            .getOrDefault(invitation.getUid(), List.of())) {
                        ZoneId replacementZone = recurrenceIdentityZone(replacement, zone,
                                seriesZones.get(replacement.getUid()));
                        parseCalendarInstant(replacement.getRecurrenceId(), replacementZone)
                                .ifPresent(value -> replaced.add(value.toEpochMilli()));
                    }
                    for (CalendarEventInfo occurrence : expand(event, invitation.getRawCalendar(), additions,
                            replaced, fromEpochMillis, toEpochMillis)) put(result, occurrence);
                    // The master itself is not added; only its occurrences within the range are.
                    continue;
                }
                if (fromEpochMillis != Long.MIN_VALUE && !event.getRecurrenceId().isBlank()) {
                    ZoneId idZone = recurrenceIdentityZone(invitation, zone, seriesZones.get(event.getUid()));
                    Optional<Instant> originalStart = parseCalendarInstant(event.getRecurrenceId(), idZone);
                    // An override is kept if it overlaps the range or replaces an occurrence
                    // whose original start lies in the range.
                    boolean inRange = Math.max(event.getEndEpochMillis(), event.getStartEpochMillis() + 1)
                            > fromEpochMillis && event.getStartEpochMillis() < toEpochMillis
                            || originalStart.map(value -> value.toEpochMilli() >= fromEpochMillis
                                    && value.toEpochMilli() < toEpochMillis).orElse(false);
                    // Math.max above treats a zero-length override as lasting one millisecond, so
                    // one starting exactly at the range start still counts as overlapping.
                    if (!inRange) continue;
                    // The recurrence id is normalized to UTC when it parses; otherwise the raw
                    // text is kept.
                    String normalized = originalStart
                            .map(UTC::format).orElse(event.getRecurrenceId());
                    put(result, new CalendarEventInfo(event, event.getStartEpochMillis(),
                            event.getEndEpochMillis(), normalized));
                } else {
                    // Without a range, and for plain events, the component is stored unchanged.
                    put(result, event);
                }
            }
        }
        // LinkedHashMap keeps first-insertion order; a replaced value keeps its original position.
        return new ArrayList<>(result.values());
    }

    /**
     * Date-only ids of an all-day series are read in the series zone. Otherwise the TZID on
     * RECURRENCE-ID is used if present, resolved against the calendar's own time zone definitions,
     * and failing that the event zone.
     */
    private static ZoneId recurrenceIdentityZone(CalendarInvitation invitation,
            ZoneId eventZone, ZoneId seriesZone) {
        if (seriesZone != null && invitation.getRecurrenceId().matches("[0-9]{8}")) {
            return seriesZone;
        }
        String explicit = CalendarMailDavService.recurrenceTimeZone(invitation);
        return explicit.isBlank() ? eventZone
                : ICalendarInvitationParser.zone(explicit, invitation.getRawCalendar());
    }

    /**
     * Rejects any DOCTYPE or ENTITY marker by plain text search before parsing, then builds a
     * namespace-aware parser with external entities and external DTD and schema access switched
     * off.
     */
    private static Document parseXml(String xml) throws Exception {
        // The whole reply is upper-cased, so the markers are found in any case and anywhere,
        // including inside calendar data text.
        String header = xml.toUpperCase(Locale.ROOT);
        if (header.contains("<!DOCTYPE") || header.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsichere XML-Deklaration in der CalDAV-Antwort.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getNamespaceURI and getLocalName, which children and
        // the multistatus check depend on.
        factory.setNamespaceAware(true);
        feature(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        feature(factory, "http://xml.org/sax/features/external-general-entities", false);
        feature(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        attribute(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        attribute(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * The key joins UID, normalized recurrence id and start with a U+001F separator. A master
     * keeps an empty id part, and a later event with the same key overwrites the earlier one.
     */
    private static void put(Map<String, CalendarEventInfo> result, CalendarEventInfo event) {
        String key = event.getUid() + '\u001f'
                + normalizedRecurrenceId(event) + '\u001f' + event.getStartEpochMillis();
        result.put(key, event);
    }

    /**
     * Parses the id in the event's zone and formats it as UTC. An unparseable id is returned as
     * is, and a blank one stays empty.
     */
    private static String normalizedRecurrenceId(CalendarEventInfo event) {
        if (event.getRecurrenceId().isBlank()) return "";
        return parseCalendarInstant(event.getRecurrenceId(), zone(event.getTimeZoneId()))
                .map(UTC::format).orElse(event.getRecurrenceId());
    }

    /**
     * Horizon in the series zone. DAILY is 10,000 days after the start date. WEEKLY is 10,000
     * weeks after the start of the WKST week, with Monday as default. MONTHLY is 2,400 months
     * after the first of the start month. Any other frequency is 400 years after January 1 of the
     * start year. These match the loop origins and limits in expand.
     */
    static Instant recurrenceExpansionBoundary(CalendarEventInfo master) {
        Map<String, String> rule = recurrenceRule(master.getRecurrenceRule());
        ZoneId zone = zone(master.getTimeZoneId());
        LocalDate start = Instant.ofEpochMilli(master.getStartEpochMillis()).atZone(zone).toLocalDate();
        LocalDate limit = switch (rule.getOrDefault("FREQ", "")) {
            case "DAILY" -> start.plusDays(MAX_DAYS_OR_WEEKS);
            case "WEEKLY" -> start.with(TemporalAdjusters.previousOrSame(
                    dayOfWeek(rule.get("WKST")))).plusWeeks(MAX_DAYS_OR_WEEKS);
            case "MONTHLY" -> start.withDayOfMonth(1).plusMonths(MAX_MONTHS);
            default -> start.withDayOfYear(1).plusYears(MAX_YEARS);
        };
        return limit.atStartOfDay(zone).toInstant();
    }

    /**
     * True when no rule exists, when the range ends within the horizon, when UNTIL falls before
     * it, or when COUNT is used up before it. Otherwise expanding to toEpochMillis would stop at
     * the horizon.
     */
    static boolean canExpandRuleBefore(CalendarEventInfo master, long toEpochMillis) {
        if (master.getRecurrenceRule().isBlank()) return true;
        Instant supported = recurrenceExpansionBoundary(master);
        if (toEpochMillis <= supported.toEpochMilli()) return true;
        Map<String, String> rule = recurrenceRule(master.getRecurrenceRule());
        Long until = parseUntil(rule.get("UNTIL"), zone(master.getTimeZoneId()));
        if (until != null && until < supported.toEpochMilli()) return true;
        int count = positiveInteger(rule.get("COUNT"), 0);
        return count > 0 && expandLocal(master, "", List.of(), master.getStartEpochMillis(),
                supported.toEpochMilli()).size() == count;
    }

    /**
     * Expands a master whose overrides are given only as recurrence id strings. These are read in
     * the master's zone, and RDATE and EXDATE come from the raw calendar text.
     */
    static List<CalendarEventInfo> expandLocal(CalendarEventInfo master, String rawCalendar,
            List<String> recurrenceIds, long fromEpochMillis, long toEpochMillis) {
        ZoneId zone = zone(master.getTimeZoneId());
        Set<Long> replaced = new HashSet<>();
        for (String recurrenceId : recurrenceIds) {
            parseCalendarInstant(recurrenceId, zone).ifPresent(value -> replaced.add(value.toEpochMilli()));
        }
        return expand(master, rawCalendar, recurrenceDates(rawCalendar, "RDATE", zone),
                replaced, fromEpochMillis, toEpochMillis);
    }

    /**
     * Builds occurrences sorted by start. RDATE additions go in first, so they win over a rule
     * occurrence at the same start. Rule dates are then generated by frequency. emitted counts
     * every generated date within UNTIL and the range end, including ones outside fromEpochMillis,
     * excluded or replaced, so COUNT holds however the window is cut. Each branch stops at the
     * first date beyond UNTIL or the range end.
     */
    private static List<CalendarEventInfo> expand(CalendarEventInfo master, String rawCalendar,
            Map<Long, Long> additions, Set<Long> replaced, long fromEpochMillis,
            long toEpochMillis) {
        Map<String, String> rule = recurrenceRule(master.getRecurrenceRule());
        String frequency = rule.getOrDefault("FREQ", "");
        int interval = positiveInteger(rule.get("INTERVAL"), 1);
        int maxCount = positiveInteger(rule.get("COUNT"), Integer.MAX_VALUE);
        ZoneId zone = zone(master.getTimeZoneId());
        ZonedDateTime seed = Instant.ofEpochMilli(master.getStartEpochMillis()).atZone(zone);
        // Timed occurrences last at least one millisecond.
        long duration = Math.max(1, master.getEndEpochMillis() - master.getStartEpochMillis());
        Long until = parseUntil(rule.get("UNTIL"), zone);
        // Only EXDATE starts matter; an occurrence is dropped only when its start matches to the
        // millisecond.
        Set<Long> excluded = recurrenceDates(rawCalendar, "EXDATE", zone).keySet();
        Map<Long, CalendarEventInfo> result = new TreeMap<>();
        for (Map.Entry<Long, Long> addition : additions.entrySet()) {
            long start = addition.getKey();
            long end = addition.getValue() == null ? occurrenceEnd(master, zone, start, duration)
                    : addition.getValue();
            addOccurrence(result, master, start, end, excluded, replaced, fromEpochMillis, toEpochMillis);
        }
        int emitted = 0;
        List<Integer> allowedMonths = integerList(rule.get("BYMONTH"));
        List<Integer> setPositions = integerList(rule.get("BYSETPOS"));
        if ("WEEKLY".equals(frequency)) {
            DayOfWeek weekStart = dayOfWeek(rule.getOrDefault("WKST", "MO"));
            LocalDate weekStartDate = seed.toLocalDate().with(TemporalAdjusters.previousOrSame(weekStart));
            List<DayOfWeek> days = recurrenceDays(rule.get("BYDAY"));
            if (days.isEmpty()) days = List.of(seed.getDayOfWeek());
            DayOfWeek normalizationStart = weekStart;
            days = new ArrayList<>(new LinkedHashSet<>(days));
            // Removes duplicate days and sorts them by distance from the week start, so each
            // week's dates come out in order. BYSETPOS and the early stop below depend on that
            // order.
            days.sort(Comparator.comparingInt(day -> Math.floorMod(
                    day.getValue() - normalizationStart.getValue(), 7)));
            weekLoop:
            for (int index = 0; index < MAX_DAYS_OR_WEEKS && emitted < maxCount; index += interval) {
                LocalDate weekDate = weekStartDate.plusWeeks(index);
                long weekStartMillis = weekDate.atStartOfDay(zone).toInstant().toEpochMilli();
                // A week starting at or after the range end, or after UNTIL, cannot hold a valid
                // occurrence, so the whole loop stops.
                if (weekStartMillis >= toEpochMillis || until != null && weekStartMillis > until) break;
                List<LocalDate> expanded = new ArrayList<>();
                for (DayOfWeek day : days) {
                    int offset = Math.floorMod(day.getValue() - weekStart.getValue(), 7);
                    LocalDate date = weekDate.plusDays(offset);
                    if (!allowedMonths.isEmpty() && !allowedMonths.contains(date.getMonthValue())) continue;
                    expanded.add(date);
                }
                for (LocalDate date : selectPositions(expanded, setPositions)) {
                    // Null for dates before the seed, such as earlier weekdays in the first week,
                    // and for local times that fall in a daylight-saving gap.
                    Long start = recurrenceStart(date, seed);
                    if (start == null) continue;
                    // Dates are in order, so the first date past UNTIL, the range end or COUNT
                    // ends the expansion.
                    if (until != null && start > until || start >= toEpochMillis || emitted >= maxCount) {
                        break weekLoop;
                    }
                    emitted++;
                    addOccurrence(result, master, start, occurrenceEnd(master, zone, start, duration),
                            excluded, replaced, fromEpochMillis, toEpochMillis);
                }
            }
        } else if ("DAILY".equals(frequency)) {
            // Ordinal prefixes on BYDAY are stripped for DAILY, so 2MO acts as MO.
            Set<DayOfWeek> allowedDays = new HashSet<>(recurrenceDays(rule.get("BYDAY")));
            List<Integer> allowedMonthDays = integerList(rule.get("BYMONTHDAY"));
            // A day offers a single candidate, so only position 1 or −1 can select it. Any other
            // BYSETPOS list produces no rule occurrences here, only RDATE ones.
            if (!setPositions.isEmpty() && !setPositions.contains(1) && !setPositions.contains(-1)) {
                return new ArrayList<>(result.values());
            }
            for (int index = 0; index < MAX_DAYS_OR_WEEKS && emitted < maxCount; index += interval) {
                LocalDate date = seed.toLocalDate().plusDays(index);
                long dayStart = date.atStartOfDay(zone).toInstant().toEpochMilli();
                // Running past the range or UNTIL stops the loop, while month and weekday filters
                // only skip the day.
                if (dayStart >= toEpochMillis || until != null && dayStart > until) break;
                if (!allowedMonths.isEmpty() && !allowedMonths.contains(date.getMonthValue())) continue;
                if (!matchesMonthDay(date.getDayOfMonth(), date.lengthOfMonth(), allowedMonthDays)) continue;
                if (!allowedDays.isEmpty() && !allowedDays.contains(date.getDayOfWeek())) continue;
                Long start = recurrenceStart(date, seed);
                if (start == null) continue;
                if (until != null && start > until || start >= toEpochMillis) break;
                emitted++;
                addOccurrence(result, master, start, occurrenceEnd(master, zone, start, duration),
                        excluded, replaced, fromEpochMillis, toEpochMillis);
            }
        } else if ("MONTHLY".equals(frequency)) {
            List<Integer> allowedMonthDays = integerList(rule.get("BYMONTHDAY"));
            // With limit −1 an empty BYDAY becomes one blank entry, which the next line turns into
            // no weekday filter.
            String[] monthWeekdays = rule.getOrDefault("BYDAY", "").split(",", -1);
            if (monthWeekdays[0].isBlank()) monthWeekdays = new String[0];
            // With neither BYDAY nor BYMONTHDAY the seed's day of month is used, so a series
            // starting on the 31st skips months with fewer days.
            if (monthWeekdays.length == 0 && allowedMonthDays.isEmpty()) {
                allowedMonthDays = List.of(seed.getDayOfMonth());
            }
            monthLoop:
            for (int index = 0; index < MAX_MONTHS && emitted < maxCount; index += interval) {
                LocalDate monthStart = seed.toLocalDate().withDayOfMonth(1).plusMonths(index);
                long monthStartMillis = monthStart.atStartOfDay(zone).toInstant().toEpochMilli();
                if (monthStartMillis >= toEpochMillis || until != null && monthStartMillis > until) break;
                if (!allowedMonths.isEmpty() && !allowedMonths.contains(monthStart.getMonthValue())) continue;
                // Ordinals such as 2MO count within the month here.
                for (LocalDate date : selectPositions(monthDates(monthStart, allowedMonthDays, monthWeekdays, true), setPositions)) {
                    Long start = recurrenceStart(date, seed);
                    if (start == null) continue;
                    if (until != null && start > until || start >= toEpochMillis || emitted >= maxCount) {
                        break monthLoop;
                    }
                    emitted++;
                    addOccurrence(result, master, start, occurrenceEnd(master, zone, start, duration),
                            excluded, replaced, fromEpochMillis, toEpochMillis);
                }
            }
        } else if ("YEARLY".equals(frequency)) {
            // Years start from the seed year. UNTIL is checked only per date, and the first date
            // past a bound returns at once.
            for (int index = 0; index < MAX_YEARS && emitted < maxCount; index += interval) {
                LocalDate yearStart = LocalDate.of(seed.getYear() + index, 1, 1);
                if (yearStart.atStartOfDay(zone).toInstant().toEpochMilli() >= toEpochMillis) break;
                for (LocalDate date : yearlyDates(rule, yearStart, seed.toLocalDate())) {
                    Long start = recurrenceStart(date, seed);
                    if (start == null) continue;
                    if (until != null && start > until || start >= toEpochMillis || emitted >= maxCount) {
                        return new ArrayList<>(result.values());
                    }
                    emitted++;
                    addOccurrence(result, master, start, occurrenceEnd(master, zone, start, duration),
                            excluded, replaced, fromEpochMillis, toEpochMillis);
                }
            }
        } else if (frequency.isBlank() && (!additions.isEmpty() || !excluded.isEmpty())) {
            // A component with RDATE or EXDATE but no rule adds its own start as an occurrence, so
            // an EXDATE can remove it.
            addOccurrence(result, master, master.getStartEpochMillis(), master.getEndEpochMillis(), excluded, replaced, fromEpochMillis, toEpochMillis);
        } else if (master.getEndEpochMillis() > fromEpochMillis && master.getStartEpochMillis() < toEpochMillis) {
            // A plain event overlapping the range is returned unchanged, keeping its own
            // recurrence id.
            result.putIfAbsent(master.getStartEpochMillis(), master);
        }
        return new ArrayList<>(result.values());
    }

    /**
     * Puts the seed's local time on the given date. Earlier than the seed gives null, and exactly
     * the seed gives the seed's own instant. Later times use the first valid offset, the earlier
     * one in a fall-back overlap. A spring-forward gap has no valid offset, so that occurrence is
     * skipped.
     */
    private static Long recurrenceStart(LocalDate date, ZonedDateTime seed) {
        LocalDateTime local = date.atTime(seed.toLocalTime());
        int relation = local.compareTo(seed.toLocalDateTime());
        if (relation < 0) return null;
        if (relation == 0) return seed.toInstant().toEpochMilli();
        List<ZoneOffset> offsets = seed.getZone().getRules().getValidOffsets(local);
        return offsets.isEmpty() ? null : local.toInstant(offsets.get(0)).toEpochMilli();
    }

    /**
     * Without BYMONTHDAY or BYDAY the seed's day is used in the seed's month, or in each BYMONTH
     * month. BYDAY ordinals count within the month when BYMONTH is present and within the year
     * otherwise, so BYDAY=20MO alone means the twentieth Monday of the year. BYSETPOS then applies
     * to the whole year's list.
     */
    private static List<LocalDate> yearlyDates(Map<String, String> rule, LocalDate yearStart, LocalDate seed) {
        List<Integer> months = integerList(rule.get("BYMONTH"));
        List<Integer> monthDays = integerList(rule.get("BYMONTHDAY"));
        String[] weekdays = rule.containsKey("BYDAY") ? rule.get("BYDAY").split(",") : new String[0];
        if (monthDays.isEmpty() && weekdays.length == 0) {
            if (months.isEmpty()) months = List.of(seed.getMonthValue());
            monthDays = List.of(seed.getDayOfMonth());
        }
        ArrayList<LocalDate> expanded = new ArrayList<>();
        for (int month = 1; month <= 12; month++) {
            if (!months.isEmpty() && !months.contains(month)) continue;
            expanded.addAll(monthDates(yearStart.withMonth(month), monthDays, weekdays, !months.isEmpty()));
        }
        return selectPositions(expanded, integerList(rule.get("BYSETPOS")));
    }

    /**
     * Walks every day of the month in order, keeping those that pass the BYMONTHDAY and BYDAY
     * filters; byMonth selects how BYDAY ordinals are counted.
     */
    private static List<LocalDate> monthDates(LocalDate monthStart, List<Integer> monthDays,
            String[] monthWeekdays, boolean byMonth) {
        ArrayList<LocalDate> result = new ArrayList<>();
        int monthLength = monthStart.lengthOfMonth();
        for (int day = 1; day <= monthLength; day++) {
            if (!matchesMonthDay(day, monthLength, monthDays)) continue;
            LocalDate date = monthStart.withDayOfMonth(day);
            if (monthWeekdays.length == 0 || matchesWeekday(date, monthWeekdays, byMonth)) {
                result.add(date);
            }
        }
        return result;
    }

    /**
     * Negative values count from the month end: in a 30-day month, day 30 is −1 and day 29 is −2.
     */
    private static boolean matchesMonthDay(int day, int monthLength, List<Integer> monthDays) {
        return monthDays.isEmpty() || monthDays.contains(day)
                || monthDays.contains(day - monthLength - 1);
    }

    /**
     * Positive positions are 1-based and negative ones count from the end; positions outside the
     * list are ignored. The TreeMap keeps chronological order and merges positions that hit the
     * same date: with three dates, 1 and −3 both select the first.
     */
    private static List<LocalDate> selectPositions(List<LocalDate> dates, List<Integer> positions) {
        if (positions.isEmpty()) return dates;
        TreeMap<Integer, LocalDate> selected = new TreeMap<>();
        for (int position : positions) {
            int index = position > 0 ? position - 1 : dates.size() + position;
            if (index >= 0 && index < dates.size()) selected.put(index, dates.get(index));
        }
        return List.copyOf(selected.values());
    }

    /**
     * The last two letters of an entry name the weekday, and a bare day matches every such day. A
     * prefix gives the week number from the start or, if negative, from the end. Day 8 is in week
     * 2. In a 31-day period, day 25 gives −((31−25)/7+1) = −1, while day 24 gives −2.
     */
    private static boolean matchesWeekday(LocalDate date, String[] monthWeekdays, boolean monthly) {
        int ordinal = monthly ? date.getDayOfMonth() : date.getDayOfYear();
        int length = monthly ? date.lengthOfMonth() : date.lengthOfYear();
        int forwardWeek = (ordinal - 1) / 7 + 1;
        int backwardWeek = -((length - ordinal) / 7 + 1);
        for (String entry : monthWeekdays) {
            if (entry.length() < 2 || dayOfWeek(entry.substring(entry.length() - 2)) != date.getDayOfWeek()) continue;
            if (entry.length() == 2) return true;
            Integer week = integer(entry.substring(0, entry.length() - 2));
            if (week != null && (week == forwardWeek || week == backwardWeek)) return true;
        }
        return false;
    }

    /**
     * Returns null for text that is not an integer, so that entry is skipped. A leading plus sign
     * parses.
     */
    private static Integer integer(String value) {
        try { return Integer.valueOf(value); } catch (Exception ignored) { return null; }
    }

    /**
     * Drops occurrences that do not overlap [from, to) or whose start is excluded or replaced. The
     * recurrence id is the start in UTC form, and putIfAbsent keeps the first occurrence added at
     * a start.
     */
    private static void addOccurrence(Map<Long, CalendarEventInfo> result, CalendarEventInfo master,
            long start, long end, Set<Long> excluded, Set<Long> replaced, long from, long to) {
        if (end <= from || start >= to || excluded.contains(start) || replaced.contains(start)) return;
        result.putIfAbsent(start, new CalendarEventInfo(master, start, end,
                UTC.format(Instant.ofEpochMilli(start))));
    }

    /**
     * Timed occurrences reuse the master's length in milliseconds. All-day ones reuse its length
     * in calendar days in the series zone, at least one, added as local days so a daylight-saving
     * change does not shift the end. A two-day all-day master gives start plus two local days.
     */
    private static long occurrenceEnd(CalendarEventInfo master, ZoneId zone,
            long occurrenceStart, long duration) {
        if (!master.isAllDay()) return occurrenceStart + duration;
        LocalDate masterStart = Instant.ofEpochMilli(master.getStartEpochMillis()).atZone(zone).toLocalDate();
        LocalDate masterEnd = Instant.ofEpochMilli(master.getEndEpochMillis()).atZone(zone).toLocalDate();
        long lengthDays = Math.max(1, ChronoUnit.DAYS.between(masterStart, masterEnd));
        return Instant.ofEpochMilli(occurrenceStart).atZone(zone)
                .plusDays(lengthDays).toInstant().toEpochMilli();
    }

    /**
     * Splits on ; and =, trimming and upper-casing keys and values: "freq=weekly;byday=mo,we"
     * becomes FREQ=WEEKLY and BYDAY=MO,WE. Parts without a key before an = are ignored, and a
     * repeated key keeps its last value. A null rule yields an empty map.
     */
    static Map<String, String> recurrenceRule(String value) {
        Map<String, String> rule = new LinkedHashMap<>();
        if (value == null) return rule;
        for (String part : value.split(";")) {
            int separator = part.indexOf('=');
            if (separator > 0) {
                rule.put(part.substring(0, separator).trim().toUpperCase(Locale.ROOT),
                        part.substring(separator + 1).trim().toUpperCase(Locale.ROOT));
            }
        }
        return rule;
    }

    /**
     * Strips an optional signed ordinal before the day code, so -1FR becomes Friday and 2MO
     * Monday.
     */
    private static List<DayOfWeek> recurrenceDays(String value) {
        List<DayOfWeek> result = new ArrayList<>();
        if (value == null || value.isBlank()) return result;
        for (String item : value.split(",")) {
            String normalized = item.trim().toUpperCase(Locale.ROOT).replaceAll("^[+-]?\\d+", "");
            DayOfWeek day = dayOfWeek(normalized);
            if (day != null) result.add(day);
        }
        return result;
    }

    /**
     * Null, MO and any code not listed below all yield Monday.
     */
    private static DayOfWeek dayOfWeek(String value) {
        if (value == null) return DayOfWeek.MONDAY;
        return switch (value.trim().toUpperCase(Locale.ROOT)) {
            case "TU" -> DayOfWeek.TUESDAY;
            case "WE" -> DayOfWeek.WEDNESDAY;
            case "TH" -> DayOfWeek.THURSDAY;
            case "FR" -> DayOfWeek.FRIDAY;
            case "SA" -> DayOfWeek.SATURDAY;
            case "SU" -> DayOfWeek.SUNDAY;
            default -> DayOfWeek.MONDAY;
        };
    }

    /**
     * Entries that are not integers are skipped, so "1,x,-1" gives 1 and −1.
     */
    private static List<Integer> integerList(String value) {
        List<Integer> result = new ArrayList<>();
        if (value == null || value.isBlank()) return result;
        for (String item : value.split(",")) {
            try { result.add(Integer.parseInt(item.trim())); } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    /**
     * Parsed values below one become one, so COUNT=0 acts as 1. A missing or non-numeric value
     * returns the fallback.
     */
    private static int positiveInteger(String value, int fallback) {
        try { return Math.max(1, Integer.parseInt(value)); } catch (Exception ignored) { return fallback; }
    }

    /**
     * A date-only UNTIL of eight characters is extended to the last millisecond of that day in the
     * series zone, so occurrences later on that day are still included. Date-time values are used
     * exactly.
     */
    private static Long parseUntil(String value, ZoneId zone) {
        if (value == null || value.isBlank()) return null;
        Optional<Instant> instant = parseCalendarInstant(value, zone);
        if (instant.isEmpty()) return null;
        Instant result = instant.get();
        return value.trim().length() == 8
                ? result.atZone(zone).plusDays(1).toInstant().toEpochMilli() - 1
                : result.toEpochMilli();
    }

    /**
     * Lenient: invalid values are skipped rather than thrown.
     */
    static Map<Long, Long> recurrenceDates(String rawCalendar, String name, ZoneId fallback) {
        return recurrenceDates(rawCalendar, name, fallback, false);
    }

    /**
     * Reads the named property only from the first VEVENT's own lines. Nested components such as
     * alarms are skipped by depth, and reading stops at that VEVENT's END. Each start maps to its
     * explicit period end, or to null when the caller must derive the end. strict turns every
     * malformed value into an exception.
     */
    static Map<Long, Long> recurrenceDates(String rawCalendar, String name, ZoneId fallback,
            boolean strict) {
        Map<Long, Long> result = new LinkedHashMap<>();
        if (rawCalendar == null || rawCalendar.isBlank()) return result;
        String normalized = ICalendarInvitationParser.unfold(rawCalendar).replace("\r", "");
        int depth = 0;
        int eventDepth = 0;
        for (String raw : normalized.split("\n")) {
            String line = raw.trim();
            if (line.regionMatches(true, 0, "BEGIN:", 0, 6)) {
                depth++;
                if (line.equalsIgnoreCase("BEGIN:VEVENT") && eventDepth == 0) eventDepth = depth;
                continue;
            }
            if (line.regionMatches(true, 0, "END:", 0, 4)) {
                // Reaching the END of the first VEVENT ends the scan, so later components are not
                // read.
                if (eventDepth > 0 && depth == eventDepth) break;
                depth--;
                continue;
            }
            if (depth != eventDepth) continue;
            int separator = ICalendarInvitationParser.valueSeparator(line);
            if (separator <= 0) continue;
            String property = line.substring(0, separator);
            // The property name is compared case-insensitively, ignoring its parameters.
            if (!property.split(";", 2)[0].equalsIgnoreCase(name)) continue;
            String tz = ICalendarInvitationParser.parameter(property, "TZID");
            // A TZID parameter is resolved against the calendar text; without one the caller's
            // zone applies.
            ZoneId zone = tz.isBlank() ? fallback : ICalendarInvitationParser.zone(tz, rawCalendar);
            String valueType = ICalendarInvitationParser.parameter(property, "VALUE")
                    .toUpperCase(Locale.ROOT);
            if (strict && !valueType.isBlank() && !List.of("DATE", "DATE-TIME", "PERIOD")
                    .contains(valueType)) throw invalidRecurrenceDate(name);
            // Limit −1 keeps empty list items; they fail to parse and are skipped, or thrown in
            // strict mode.
            for (String token : line.substring(separator + 1).split(",", -1)) {
                String[] period = token.split("/", -1);
                // Strict mode allows PERIOD only on RDATE, as two date-time halves. DATE must be
                // exactly eight digits, and DATE-TIME must not be eight characters long.
                if (strict && (valueType.equals("PERIOD") && (!name.equals("RDATE")
                        || period.length != 2 || period[0].length() == 8 || period[1].length() == 8)
                        || valueType.equals("DATE") && (period.length != 1 || !period[0].matches("[0-9]{8}"))
                        || valueType.equals("DATE-TIME") && (period.length != 1 || period[0].length() == 8))) {
                    throw invalidRecurrenceDate(name);
                }
                Optional<Instant> start = parseCalendarInstant(period[0], zone);
                if (start.isEmpty()) {
                    if (strict) throw invalidRecurrenceDate(name);
                    continue;
                }
                long startMillis = start.get().toEpochMilli();
                if (period.length == 1) {
                    // The first plain value at a start is kept, with a null end. A period at the
                    // same start overwrites it with an explicit end.
                    result.putIfAbsent(startMillis, null);
                } else if (name.equals("RDATE") && period.length == 2) {
                    Instant end = periodEnd(start.get(), period[1], zone);
                    if (end != null && end.isAfter(start.get())) result.put(startMillis, end.toEpochMilli());
                    else if (strict) throw invalidRecurrenceDate(name);
                } else if (strict) {
                    throw invalidRecurrenceDate(name);
                }
            }
        }
        return result;
    }

    private static IllegalArgumentException invalidRecurrenceDate(String name) {
        return new IllegalArgumentException(
                "Der Kalendertermin enthält einen ungültigen " + name + "-Wert.");
    }

    /**
     * A value starting with P or +P is a duration added to the start, and any calculation error
     * gives null. Otherwise the value is read as an end date-time.
     */
    static Instant periodEnd(Instant start, String value, ZoneId zone) {
        if (value.startsWith("P") || value.startsWith("+P")) {
            try { return ICalendarInvitationParser.eventEnd(start, zone, value, false); }
            catch (DateTimeException | ArithmeticException | IllegalArgumentException ignored) { return null; }
        }
        return parseCalendarInstant(value, zone).orElse(null);
    }

    /**
     * A trailing Z means UTC. Eight characters are read as a date at the start of that day in the
     * zone, and anything else as a local date-time in the zone, where a gap moves the time forward
     * and an overlap takes the earlier offset. If those fail, ISO-8601 instant text is tried, and
     * otherwise the result is empty.
     */
    static Optional<Instant> parseCalendarInstant(String value, ZoneId zone) {
        if (value == null || value.isBlank()) return Optional.empty();
        String normalized = value.trim();
        try {
            if (normalized.endsWith("Z")) {
                return Optional.of(ZonedDateTime.parse(normalized, CalendarDates.UTC_DATE_TIME).toInstant());
            }
            if (normalized.length() == 8) {
                return Optional.of(LocalDate.parse(normalized, DateTimeFormatter.BASIC_ISO_DATE)
                        .atStartOfDay(zone).toInstant());
            }
            return Optional.of(LocalDateTime.parse(normalized, CalendarDates.LOCAL_DATE_TIME)
                    .atZone(zone).toInstant());
        } catch (Exception ignored) {
            try { return Optional.of(Instant.parse(normalized)); } catch (Exception ignoredAgain) { return Optional.empty(); }
        }
    }

    /**
     * A blank or unknown zone id falls back to the parsing context's zone.
     */
    private static ZoneId zone(String value) {
        if (value == null || value.isBlank()) return CalendarParsingContext.zone();
        try { return ZoneId.of(value.trim()); } catch (Exception ignored) { return CalendarParsingContext.zone(); }
    }

    /**
     * Searches all descendants and returns the first match trimmed, or an empty string when none
     * exists.
     */
    private static String firstText(Element root, String namespace, String name) {
        NodeList nodes = root.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * A relative href such as a.ics resolves under the collection path when that path ends with a
     * slash. A blank href gives an empty string, and a missing calendar URL or a resolution error
     * leaves the href unchanged.
     */
    private static String resolve(String calendarUrl, String href) {
        if (href == null || href.isBlank()) return "";
        try { return calendarUrl == null || calendarUrl.isBlank() ? href : URI.create(calendarUrl).resolve(href).toString(); }
        catch (Exception ignored) { return href; }
    }

    /**
     * Features the parser implementation does not support are skipped, so parsing still works; the
     * text check in parseXml applies regardless.
     */
    private static void feature(DocumentBuilderFactory factory, String name, boolean enabled) {
        try { factory.setFeature(name, enabled); } catch (Exception ignored) { }
    }

    /**
     * Attributes the parser implementation rejects are skipped in the same way.
     */
    private static void attribute(DocumentBuilderFactory factory, String name, String value) {
        try { factory.setAttribute(name, value); } catch (IllegalArgumentException ignored) { }
    }

}
