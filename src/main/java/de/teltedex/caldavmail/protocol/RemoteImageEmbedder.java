/*
 * Rewrites a mail's HTML so that allowed remote image URLs point to local, content-addressed
 * copies held as inline resources. The full embed overload prepends the policy markers, parses
 * image sources from the marked HTML, and downloads each distinct allowed URL once through a
 * shared client. It records url-to-key pairs in a map, which replaced uses to splice the prefix
 * and key over each source's span. Every result is a new MessageContent built by copy, with
 * existing inline resources listed first. Downloads are bounded per image, in total and in number
 * of URLs.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches remote images of a mail's HTML and embeds them as InlineResources under
 * https://mail.invalid/_morga_image/&lt;sha256&gt;, so the renderer itself loads nothing remote.
 * Only images on the sender's domain (when included) and on the given additional domains are
 * fetched; the HTML records the policy with MailImageReferences.SENDER_POLICY_MARKER and one
 * explicit-domain marker per additional domain.
 */
final class RemoteImageEmbedder {
    /**
     * Replaced URLs are this prefix plus the 64 hex digits of the SHA-256 of the bytes, so
     * identical images share one key and one resource.
     */
    private static final String IMAGE_PREFIX = "https://mail.invalid/_morga_image/";
    /**
     * Checked against the declared Content-Length and again while reading.
     */
    private static final int MAX_IMAGE_BYTES = 8 * 1024 * 1024;
    /**
     * Budget across all images of one call; an image that would exceed it is dropped, but later
     * smaller ones are still tried.
     */
    private static final int MAX_TOTAL_BYTES = 32 * 1024 * 1024;
    /**
     * Counts distinct URLs attempted, failed ones included, because fetched also stores null keys.
     */
    private static final int MAX_IMAGES = 200;
    /**
     * Timeouts bound a slow server: 10 s to connect, 15 s per read, 30 s for the whole call
     * including redirects.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS).build();

    private RemoteImageEmbedder() {
    }

    /** For trusted senders: the images on the sender's domain. */
    static MessageContent embed(MessageContent content) {
        // No additional domains, no progress callback and no way to abort.
        return embed(content, Set.of(), true);
    }

    static MessageContent embed(MessageContent content, Set<String> additionalDomains, boolean includeSenderImages) {
        return embed(content, additionalDomains, includeSenderImages, partial -> { }, () -> { });
    }

    /**
     * imageArrived gets the content after each embedded image, with the HTML rewritten so far and
     * every resource embedded so far; checkActive runs before each download and may abort by
     * throwing.
     */
    static MessageContent embed(MessageContent content, Set<String> additionalDomains, boolean includeSenderImages,
            Consumer<MessageContent> imageArrived, Runnable checkActive) {
        // Null HTML counts as empty, so the result then holds only the markers.
        String html = content.getHtml() == null ? "" : content.getHtml();
        Set<String> domains = new TreeSet<>();
        if (additionalDomains != null) {
            for (String domain : additionalDomains) {
                String value = domain.trim().toLowerCase(Locale.ROOT);
                // Entries with characters other than letters, digits, dots and dashes are dropped,
                // so a marker comment cannot be broken by a domain.
                if (value.matches("[a-z0-9.-]+")) domains.add(value);
            }
        }
        // An empty sender domain switches the sender rule off in allowed.
        String senderDomain = includeSenderImages ? senderDomain(content.getSenderAddress()) : "";
        StringBuilder markers = new StringBuilder();
        // Markers already in the HTML are not added again, so embedding the same content twice
        // doesn't stack them.
        if (includeSenderImages && !html.contains(MailImageReferences.SENDER_POLICY_MARKER)) {
            markers.append(MailImageReferences.SENDER_POLICY_MARKER);
        }
        for (String domain : domains) {
            String marker = "<!--morga-remote-images:explicit-domain:" + domain + "-->";
            if (!html.contains(marker)) markers.append(marker);
        }
        // Markers go in front before parsing, so the offsets from remoteSources refer to this
        // marked HTML, which replaced later splices.
        html = markers + html;

        List<MailImageReferences.Source> sources = MailImageReferences.remoteSources(html);
        Map<String, String> fetched = new HashMap<>();
        Map<String, InlineResource> resources = new LinkedHashMap<>();
        // Keyed by resource key, in insertion order, so existing resources come first and keep
        // their order.
        for (InlineResource existing : content.getInlineResources()) resources.put(existing.getKey(), existing);
        long total = 0;
        for (int index = 0; index < sources.size() && fetched.size() < MAX_IMAGES; index++) {
            String url = sources.get(index).url();
            // Each URL is downloaded at most once; all its occurrences get the same key.
            if (fetched.containsKey(url) || !allowed(url, senderDomain, domains)) continue;
            // Runs only before a real download, never for skipped URLs.
            checkActive.run();
            InlineResource image = download(url, senderDomain, domains);
            // An over-budget image counts as failed: it is stored with a null key and its URLs
            // stay unchanged.
            if (image != null && total + image.getSize() > MAX_TOTAL_BYTES) image = null;
            fetched.put(url, image == null ? null : image.getKey());
            if (image == null) continue;
            total += image.getSize();
            // Keeps an existing resource whose bytes hash to the same key.
            resources.putIfAbsent(image.getKey(), image);
            imageArrived.accept(copy(content, replaced(html, sources, fetched), new ArrayList<>(resources.values())));
        }
        return copy(content, replaced(html, sources, fetched), new ArrayList<>(resources.values()));
    }

    /**
     * Sources are taken in list order. One without a key, or one starting before the end of the
     * last replacement (an overlap), is left as is. Example: a source spanning offsets 10 to 25
     * gives the HTML's characters 0 to 9, then prefix and key, and copying resumes at 25.
     */
    private static String replaced(String html, List<MailImageReferences.Source> sources, Map<String, String> fetched) {
        StringBuilder result = new StringBuilder(html.length());
        int copied = 0;
        for (MailImageReferences.Source source : sources) {
            String key = fetched.get(source.url());
            if (key == null || source.start() < copied) continue;
            result.append(html, copied, source.start()).append(IMAGE_PREFIX).append(key);
            copied = source.end();
        }
        return result.append(html, copied, html.length()).toString();
    }

    private static MessageContent copy(MessageContent content, String html, List<InlineResource> resources) {
        return new MessageContent(content.getText(), content.isConvertedFromHtml(), content.isTruncated(),
                content.getAttachments(), resources, content.getInvitation(), html, content.getSenderAddress(),
                content.getRecipientAddresses(), content.getHeaders());
    }

    private static boolean allowed(String url, String senderDomain, Set<String> domains) {
        String host;
        try {
            // Unparsable URLs and URLs without a host are refused.
            host = URI.create(url).getHost();
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        if (!senderDomain.isEmpty() && within(host, senderDomain)) return true;
        for (String domain : domains) {
            if (within(host, domain)) return true;
        }
        return false;
    }

    private static boolean within(String host, String domain) {
        // For example, cdn.example.com is within example.com, but badexample.com is not, because a
        // dot must come before the domain.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /** The registrable part of the sender's domain, e.g. news.example.co.uk gives example.co.uk. */
    private static String senderDomain(String address) {
        if (address == null) return "";
        int at = address.lastIndexOf('@');
        String host = address.substring(at + 1).trim().toLowerCase(Locale.ROOT);
        // No '@' or an empty domain part gives "", which turns off sender images.
        if (at < 0 || host.isEmpty()) return "";
        String[] labels = host.split("\\.");
        // Hosts with one or two labels are kept whole.
        if (labels.length < 3) return host;
        // For news.example.co.uk, the last label "uk" has two letters and "co" is listed, so three
        // labels are kept.
        boolean secondLevel = labels[labels.length - 1].length() == 2
                && Set.of("ac", "co", "com", "edu", "gov", "net", "org").contains(labels[labels.length - 2]);
        int keep = secondLevel ? 3 : 2;
        return String.join(".", List.of(labels).subList(labels.length - keep, labels.length));
    }

    /** Returns null for anything but a complete image answer within the size limit. */
    private static InlineResource download(String url, String senderDomain, Set<String> domains) {
        HttpUrl address;
        try {
            // HttpUrl.get accepts only well-formed http and https URLs; anything else yields null.
            address = HttpUrl.get(url);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
        Request request = new Request.Builder().url(address).header("Accept", "image/*").get().build();
        // A redirect is followed only to a host the same domain policy allows.
        OkHttpClient client = CLIENT.newBuilder().addNetworkInterceptor(chain -> {
            // The interceptor also sees the first request, which embed has already checked.
            if (!allowed(chain.request().url().toString(), senderDomain, domains)) {
                throw new IOException("Weiterleitung zu einem nicht erlaubten Bildserver.");
            }
            return chain.proceed(chain.request());
        }).build();
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) return null;
            MediaType type = body.contentType();
            if (type == null || !type.type().equalsIgnoreCase("image")) return null;
            // contentLength is -1 when unknown, which passes here; the read loop then enforces the
            // limit.
            if (body.contentLength() > MAX_IMAGE_BYTES) return null;
            byte[] bytes;
            try (InputStream input = body.byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Returning here closes the stream and the response through
                    // try-with-resources.
                    if (output.size() + read > MAX_IMAGE_BYTES) return null;
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            }
            if (bytes.length == 0) return null;
            String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
            // The stored type is lowercased and drops parameters, for example "image/png;
            // charset=x" becomes "image/png".
            return new InlineResource(key, (type.type() + "/" + type.subtype()).toLowerCase(Locale.ROOT), bytes);
        } catch (IOException | java.security.NoSuchAlgorithmException failed) {
            // A network, status, redirect-policy or read failure yields null, so one bad image
            // doesn't stop the others.
            return null;
        }
    }
}
