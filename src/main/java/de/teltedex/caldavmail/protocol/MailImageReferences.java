/*
 * Scans mail HTML with regular expressions for http and https image URLs. It looks at img src, the
 * background attribute of table cells and rows, and url() values in background or background-image
 * declarations inside style attributes and style elements. remoteSources walks the HTML tokens and
 * hands CSS to cssSources. addSource trims, unwraps and filters each hit and records its offsets
 * into the original string, and remoteUrls reduces the hits to distinct URLs in first-seen order.
 */
package de.teltedex.caldavmail.protocol;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Finds image references that can introduce remote UI resources in mail HTML.
public final class MailImageReferences {

    public static final String SENDER_POLICY_MARKER =
            "<!--morga-remote-images:sender-domain-v5-->";

    /**
     * Quoted strings are consumed whole and possessively, so a > inside an attribute value does
     * not end the tag.
     */
    private static final String TAG_BODY = "(?:[^<>\"']++|\"[^\"]*\"|'[^']*')*+";
    /**
     * Matches, in order of preference: a comment, which runs to the end of input if unterminated;
     * a raw-text element, with its content in group 2 up to the closing tag or end of input; or a
     * start tag, with its name in group 3 and its attributes in group 4. Raw-text content is
     * therefore never read as tags.
     */
    private static final Pattern HTML = Pattern.compile(
            "(?is)<!--.*?(?:-->|\\z)"
                + "|<(style|script|textarea|title|iframe)\\b" + TAG_BODY + ">(.*?)(?:</\\1\\s*>|\\z)"
                + "|<([a-z][a-z0-9:-]*)\\b((?:[^<>\"']++|\"[^\"]*\"|'[^']*')*+)>");
    /**
     * The value is in group 2 when double-quoted, group 3 when single-quoted and group 4 when
     * unquoted.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile(
            "(?is)([a-z_:][-a-z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'=<>]+))");
    /**
     * Comments and quoted strings outside url() are matched only to skip them. Group 4 is a
     * property name before a colon, group 5 is ; { or }, and groups 1 to 3 hold a url() value.
     */
    private static final Pattern CSS = Pattern.compile(
            "(?is)/\\*.*?(?:\\*/|\\z)|\\burl\\(\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'()]+))\\s*\\)"
                    + "|\"[^\"]*\"|'[^']*'|([a-z-][a-z0-9-]*)\\s*:|([;{}])");
    private static final Set<String> BACKGROUND_TAGS = Set.of("table", "tr", "td", "th");

    private MailImageReferences() {
    }

    public static List<String> remoteUrls(String html) {
        var urls = new LinkedHashSet<String>();
        for (var source : remoteSources(html)) urls.add(source.url());
        return List.copyOf(urls);
    }

    static List<Source> remoteSources(String html) {
        var sources = new ArrayList<Source>();
        var token = HTML.matcher(html);
        while (token.find()) {
            // Raw-text elements are skipped as a whole; only style content is
            // scanned, as CSS.
            if ("style".equalsIgnoreCase(token.group(1))) {
                cssSources(html, token.start(2), token.end(2), sources);
            }
            if (token.group(3) == null) continue;
            String tag = token.group(3).toLowerCase(Locale.ROOT);
            // The region keeps attribute matching within this tag while offsets still index the
            // full HTML string.
            var attribute = ATTRIBUTE.matcher(html).region(token.start(4), token.end(4));
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase(Locale.ROOT);
                int valueGroup = valueGroup(attribute, 2);
                int start = attribute.start(valueGroup);
                int end = attribute.end(valueGroup);
                // A style attribute on body is not scanned.
                if (name.equals("style") && !tag.equals("body")) {
                    cssSources(html, start, end, sources);
                } else if (name.equals("src") && tag.equals("img")) {
                    // canClearWhilePending is true only for a quoted src value, not an unquoted
                    // one.
                    addSource(html, start, end, valueGroup != 4, sources);
                } else if (name.equals("background") && BACKGROUND_TAGS.contains(tag)) {
                    addSource(html, start, end, false, sources);
                }
            }
        }
        return sources;
    }

    private static void cssSources(String html, int start, int end, List<Source> sources) {
        var token = CSS.matcher(html).region(start, end);
        boolean background = false;
        while (token.find()) {
            if (token.group(4) != null) {
                String name = token.group(4);
                background = name.equalsIgnoreCase("background")
                        || name.equalsIgnoreCase("background-image");
            } else if (token.group(5) != null) {
                background = false;
            } else if (background) {
                int valueGroup = valueGroup(token, 1);
                // Comments and bare quoted strings match with no url group set, and this check
                // skips them.
                if (token.start(valueGroup) >= 0) {
                    addSource(html, token.start(valueGroup), token.end(valueGroup), false, sources);
                }
            }
        }
    }

    /**
     * Returns the first of three consecutive groups that took part in the match. It falls back to
     * first + 2 without checking, so callers test start >= 0 where that group may be absent.
     */
    private static int valueGroup(Matcher match, int first) {
        if (match.start(first) >= 0) return first;
        return match.start(first + 1) >= 0 ? first + 1 : first + 2;
    }

    private static void addSource(String html, int start, int end, boolean canClearWhilePending,
            List<Source> sources) {
        while (start < end && Character.isWhitespace(html.charAt(start))) start++;
        while (end > start && Character.isWhitespace(html.charAt(end - 1))) end--;
        // Only complete &quot; wrappers are unwrapped.
        if (html.regionMatches(true, start, "&quot;", 0, 6) && end - start > 12
                && html.regionMatches(true, end - 6, "&quot;", 0, 6)) {
            start += 6;
            end -= 6;
        }
        boolean http = end - start > "http://".length()
                && html.regionMatches(true, start, "http://", 0, "http://".length());
        boolean https = end - start > "https://".length()
                && html.regionMatches(true, start, "https://", 0, "https://".length());
        if (!http && !https) return;
        // &amp; is the only entity decoded; any other entity stays as written.
        String url = html.substring(start, end).replace("&amp;", "&");
        try {
            var address = URI.create(url);
            String host = address.getHost();
            if (host == null || address.getUserInfo() != null
                    || host.equalsIgnoreCase("mail.invalid")
                    || host.toLowerCase(Locale.ROOT).endsWith(".mail.invalid")) {
                return;
            }
            // The offsets recorded are those after trimming and unwrapping.
            sources.add(new Source(start, end, url, canClearWhilePending));
        } catch (IllegalArgumentException ignored) {
        }
    }

    /// One source location; `start` is inside the enclosing quote when present.
    record Source(
            int start,
            int end,
            String url,
            boolean canClearWhilePending) {
    }
}
