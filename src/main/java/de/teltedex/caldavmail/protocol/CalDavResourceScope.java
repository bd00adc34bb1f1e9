/*
 * Normalises a calendar collection URL and confines member URLs to it. collection rejects userinfo
 * and fragments and adds a trailing slash. checked then requires a member to share scheme, host
 * and port, to carry no userinfo or fragment, and to lie strictly below the collection path.
 * Failures throw IllegalArgumentException carrying a message key.
 */
package de.teltedex.caldavmail.protocol;

import okhttp3.HttpUrl;

/** Scope checks for resources inside a CalDAV calendar collection. */
public final class CalDavResourceScope {
    private CalDavResourceScope() {}

    public static String collectionIdentity(String calendarUrl) {
        return collection(calendarUrl).toString();
    }

    public static String newDeviceMember(String calendarUrl, String uuid) {
        if (!uuid.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-"
                + "[a-f0-9]{4}-[a-f0-9]{12}")) {
            throw new IllegalArgumentException("dav.resource.identity");
        }
        var collection = collection(calendarUrl);
        if (!collection.isHttps()) {
            throw new IllegalArgumentException("dav.resource.https");
        }
        return checked(collection, collection.newBuilder()
                .addPathSegment("morga-device-" + uuid + ".ics").build())
                .toString();
    }

    public static String memberIdentity(String calendarUrl, String absoluteUrl) {
        return checked(collection(calendarUrl), HttpUrl.get(absoluteUrl))
                .toString();
    }

    static HttpUrl collection(String calendarUrl) {
        var url = HttpUrl.get(calendarUrl);
        if (!url.username().isEmpty() || !url.password().isEmpty()
                || url.fragment() != null) {
            throw new IllegalArgumentException("dav.resource.scope");
        }
        return url.encodedPath().endsWith("/") ? url : url.newBuilder()
                .encodedPath(url.encodedPath() + "/").build();
    }

    /**
     * A relative href resolves against the slash-terminated collection; an unusable href makes
     * resolve return null, which checked rejects.
     */
    static HttpUrl resolveMember(String calendarUrl, String href) {
        var collection = collection(calendarUrl);
        return checked(collection, collection.resolve(href));
    }

    /**
     * The collection URL itself fails the final test, so only paths strictly below it pass.
     */
    private static HttpUrl checked(HttpUrl collection, HttpUrl member) {
        if (member == null || !member.scheme().equals(collection.scheme())
                || !member.host().equals(collection.host())
                || member.port() != collection.port()
                || !member.username().isEmpty() || !member.password().isEmpty()
                || member.fragment() != null
                || !member.encodedPath().startsWith(collection.encodedPath())
                || member.encodedPath().equals(collection.encodedPath())) {
            throw new IllegalArgumentException("dav.resource.scope");
        }
        return member;
    }
}
