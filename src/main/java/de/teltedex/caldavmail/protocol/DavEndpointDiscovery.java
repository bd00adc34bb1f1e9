/*
 * Finds the base URL of a CalDAV or CardDAV collection for a domain. The public discover reads SRV
 * records and an optional TXT "path=" entry. It then hands them to the package-level discover,
 * which tries up to four targets in SRV priority and weight order. For each target it probes first
 * the advertised path and then the well-known path with OPTIONS requests. verify follows redirects
 * itself, keeping only HTTPS URLs without credentials, query or fragment, and accepts a URL that
 * reports the wanted DAV capability or asks for Basic authentication on an advertised path. All
 * probes of one public call share an eight-second deadline.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

/** Discovers CalDAV/CardDAV endpoints via DNS SRV/TXT records and well-known URLs. */
public final class DavEndpointDiscovery {
    /**
     * The client does not follow redirects, so verify can check each Location itself. Each call is
     * limited to 3 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .callTimeout(Duration.ofSeconds(3)).build();

    /**
     * One SRV answer: target host, port, priority (lower is preferred) and weight.
     */
    public record Service(String host, int port, int priority, int weight) {}

    /**
     * serviceName builds both the SRV label and the well-known path, and capability is the token
     * expected in the DAV header.
     */
    public enum Kind {
        CALENDAR("caldav", "calendar-access"),
        ADDRESS_BOOK("carddav", "addressbook");
        private final String serviceName;
        private final String capability;

        Kind(String serviceName, String capability) {
            this.serviceName = serviceName;
            this.capability = capability;
        }

        private String wellKnownPath() { return "/.well-known/" + serviceName; }
    }

    /**
     * What one probe saw: the status, the raw Location header, every DAV header value, and whether
     * a Basic challenge was offered.
     */
    record Reply(int status, String location, List<String> dav,
                 boolean acceptsBasicAuthentication) {}

    private DavEndpointDiscovery() {}

    /**
     * Returns the collection URL with a trailing slash. It returns null when the domain is
     * rejected, the DNS name cannot be parsed, the service is declared unavailable, or no
     * candidate verifies. With a null resolver DNS is skipped, and only the domain's well-known
     * URL on port 443 is tried.
     */
    public static String discover(Kind kind, String domain, Resolver resolver) {
        domain = MailAutoconfiguration.normalizeDnsHost(domain);
        if (domain == null) return null;
        // For CALENDAR and domain d this gives "_caldavs._tcp.d.", where the final dot makes the
        // name absolute.
        String name = "_" + kind.serviceName + "s._tcp." + domain + ".";
        List<Service> services = new ArrayList<>();
        String path = "";
        try {
            if (resolver != null) {
                for (org.xbill.DNS.Record answer : lookup(name, Type.SRV, resolver)) {
                    if (answer instanceof SRVRecord srv) {
                        services.add(new Service(srv.getTarget().toString(),
                                srv.getPort(), srv.getPriority(), srv.getWeight()));
                    }
                }
                // TXT is read only when SRV answers exist and none targets ".". A root target
                // declares the service unavailable, so no path is needed.
                if (!services.isEmpty() && services.stream()
                        .noneMatch(service -> ".".equals(service.host()))) {
                    // The first "path=" string in any TXT record, matched in any letter case,
                    // gives the context path: "path=/dav/" yields "/dav/".
                    path = Arrays.stream(lookup(name, Type.TXT, resolver))
                            .filter(TXTRecord.class::isInstance)
                            .map(TXTRecord.class::cast)
                            .flatMap(record -> record.getStrings().stream())
                            .map(String.class::cast)
                            .filter(value -> value.regionMatches(true, 0, "path=", 0, 5))
                            .map(value -> value.substring(5))
                            .findFirst().orElse("");
                }
            }
        } catch (TextParseException invalidDomain) {
            return null;
        }
        // One deadline covers all probes. Each probe receives the time left, and probe returns
        // null once none is left.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        return discover(kind, domain, services, path,
                url -> probe(url, deadline - System.nanoTime()));
    }

    private static org.xbill.DNS.Record[] lookup(String name, int type, Resolver resolver)
            throws TextParseException {
        // Lookup.run returns null when nothing is found, and that becomes an empty array.
        Lookup lookup = new Lookup(name, type);
        lookup.setResolver(resolver);
        org.xbill.DNS.Record[] result = lookup.run();
        return result == null ? new org.xbill.DNS.Record[0] : result;
    }

    static String discover(Kind kind, String domain, List<Service> services,
                           String contextPath, Function<HttpUrl, Reply> probe) {
        // A "." target anywhere means the domain declares the service unavailable, so nothing is
        // probed.
        if (services.stream().anyMatch(service -> ".".equals(service.host()))) return null;
        List<Service> remaining = new ArrayList<>(services);
        // Sorted by ascending priority, because takePreferred relies on index 0 holding the lowest
        // priority.
        remaining.sort(Comparator.comparingInt(Service::priority));
        // Without SRV answers the domain itself on port 443 is the only candidate.
        if (remaining.isEmpty()) remaining.add(new Service(domain, 443, 0, 0));

        // At most four targets are tried, and a host skipped as invalid still uses up an attempt.
        for (int attempt = 0; attempt < 4 && !remaining.isEmpty(); attempt++) {
            Service service = takePreferred(remaining);
            HttpUrl origin;
            try {
                String host = MailAutoconfiguration.normalizeDnsHost(service.host());
                if (host == null) continue;
                origin = new HttpUrl.Builder().scheme("https").host(host)
                        .port(service.port()).build();
            } catch (IllegalArgumentException invalidServiceBinding) {
                continue;
            }
            // The context path is used only when it is absolute and does not start with "//",
            // since "//" would resolve to another host.
            HttpUrl context = contextPath.startsWith("/") && !contextPath.startsWith("//")
                    ? secureUrl(origin.resolve(contextPath)) : null;
            // It must also resolve to the same host and port as the SRV target.
            if (context != null && origin.host().equals(context.host())
                    && origin.port() == context.port()) {
                // For an advertised path, a 401 reply with a Basic challenge is already enough.
                HttpUrl found = verify(kind, context, true, probe);
                if (found != null) return found.toString();
            }
            // The well-known URL on its own needs a DAV capability match, unless a redirect moves
            // it to another path.
            HttpUrl found = verify(kind, origin.resolve(kind.wellKnownPath()), false, probe);
            if (found != null) return found.toString();
        }
        return null;
    }

    /**
     * Picks a service from the lowest-priority group by weighted random choice and removes the
     * pick from remaining.
     */
    private static Service takePreferred(List<Service> remaining) {
        int priority = remaining.get(0).priority();
        List<Service> group = remaining.stream()
                .filter(service -> service.priority() == priority)
                .sorted(Comparator.comparingInt(Service::weight))
                .collect(Collectors.toList());
        int total = group.stream().mapToInt(Service::weight).sum();
        // When all weights are zero the pick is uniform. Indexing into remaining works because the
        // group fills its first group.size() places after the priority sort.
        if (total == 0) {
            return remaining.remove(ThreadLocalRandom.current().nextInt(group.size()));
        }
        // Draws from 0 to total inclusive. With weights 0, 10 and 30 (total 40), a draw of 0 picks
        // the zero-weight entry, 1–10 picks the 10 and 11–40 picks the 30.
        int selectedWeight = ThreadLocalRandom.current().nextInt(total + 1);
        int cumulative = 0;
        for (Service service : group) {
            cumulative += service.weight();
            if (cumulative >= selectedWeight) {
                remaining.remove(service);
                return service;
            }
        }
        throw new IllegalStateException("Invalid DNS SRV weights");
    }

    private static HttpUrl verify(Kind kind, HttpUrl initial, boolean advertisedPath,
                                  Function<HttpUrl, Reply> probe) {
        HttpUrl current = secureUrl(initial);
        // At most four probes per candidate, redirects included.
        for (int step = 0; current != null && step < 4; step++) {
            Reply reply = probe.apply(current);
            if (reply == null) return null;
            // Location is resolved against the current URL. A missing or rejected target ends the
            // loop with null.
            if (List.of(301, 302, 303, 307, 308).contains(reply.status())) {
                current = reply.location() == null ? null
                        : secureUrl(current.resolve(reply.location()));
                // After a redirect the URL counts as advertised unless it is the well-known path
                // itself, so a redirect from the well-known path to /dav/ makes a Basic 401
                // sufficient.
                advertisedPath = current != null
                        && !kind.wellKnownPath().equals(current.encodedPath());
                continue;
            }
            // DAV header values may be comma-separated lists, and each token is compared to the
            // capability ignoring case.
            boolean protectedPath = reply.status() == 401 && reply.acceptsBasicAuthentication();
            boolean advertisesDav = reply.dav().stream()
                    .flatMap(value -> Arrays.stream(value.split(",")))
                    .anyMatch(value -> kind.capability.equalsIgnoreCase(value.trim()));
            if ((protectedPath && (advertisedPath || advertisesDav))
                    || (reply.status() >= 200 && reply.status() < 300 && advertisesDav)) {
                // Adds a trailing slash by appending an empty segment: "/dav/cal" becomes
                // "/dav/cal/".
                return current.encodedPath().endsWith("/") ? current
                        : current.newBuilder().addPathSegment("").build();
            }
            // Any other status, such as 404, ends this candidate.
            return null;
        }
        return null;
    }

    /**
     * Returns null for null input, for non-HTTPS URLs, and for URLs carrying user info, a query or
     * a fragment.
     */
    private static HttpUrl secureUrl(HttpUrl url) {
        if (url == null || !url.isHttps() || !url.username().isEmpty()
                || !url.password().isEmpty() || url.query() != null || url.fragment() != null) {
            return null;
        }
        return url;
    }

    /**
     * Sends OPTIONS without a body, using the smaller of the time left and 3 seconds as its
     * timeout. An IOException, including a timeout, gives null.
     */
    private static Reply probe(HttpUrl url, long remainingNanos) {
        if (remainingNanos <= 0) return null;
        Request request = new Request.Builder().url(url)
                .method("OPTIONS", null).build();
        Call call = HTTP.newCall(request);
        call.timeout().timeout(Math.min(remainingNanos,
                TimeUnit.SECONDS.toNanos(3)), TimeUnit.NANOSECONDS);
        try (Response response = call.execute()) {
            // Basic support is read from the authentication challenges that OkHttp parses from the
            // response.
            boolean basic = response.challenges().stream()
                    .anyMatch(challenge -> "Basic".equalsIgnoreCase(challenge.scheme()));
            return new Reply(response.code(), response.header("Location"),
                    response.headers("DAV"), basic);
        } catch (IOException unavailable) {
            return null;
        }
    }
}
