/*
 * Turns a parsed MIME message into display data by walking its part tree once, depth first, with a
 * Parts collector. The collector numbers each leaf by its IMAP-style section ("1", "2", "2.1") and
 * keeps the first non-attached plain and HTML bodies, cid-addressed images keyed by normalized
 * content id and, when asked, the first calendar part that parses. It also lists the other leaves
 * as attachments, except calendar parts that are not attachments. parse then cuts long bodies,
 * points cid: references in the HTML at URLs keyed by the image's SHA-256, derives text from the
 * HTML when no text part exists, and adds addresses and headers. writeAttachment maps a section
 * number back to its part with the same numbering and streams it.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Address;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a MIME message into MessageContent: the first plain and HTML body, attachments with their
 * IMAP section number as part id, inline images referenced by cid: as InlineResources under
 * https://mail.invalid/_morga_image/&lt;sha256&gt;, and the first calendar invitation.
 */
final class MimeMessageParser {
    /**
     * The hex SHA-256 of the image bytes is appended to this prefix, so the same image under two
     * content ids ends up as one URL and one InlineResource.
     */
    private static final String IMAGE_PREFIX = "https://mail.invalid/_morga_image/";
    /** Longer bodies are cut and the content is marked truncated. */
    private static final int MAX_TEXT_CHARS = 1_000_000;
    /**
     * Cut after this many chars, before cid references are rewritten, so a reference cut in half
     * is left as it stands.
     */
    private static final int MAX_HTML_CHARS = 4_000_000;
    /**
     * An image larger than this is not offered as an inline resource, but it is still listed as an
     * attachment.
     */
    private static final int MAX_INLINE_BYTES = 16 * 1024 * 1024;
    /**
     * A calendar part larger than this yields no invitation.
     */
    private static final int MAX_CALENDAR_BYTES = 2_000_000;
    /** Nesting and part counts are capped like in CalendarMailScanner. */
    private static final int MAX_DEPTH = 12;
    private static final int MAX_PARTS = 100;
    /**
     * Matches cid: in any case, followed by the id up to a quote, whitespace, ')' or '>', so both
     * src="cid:x" and url(cid:x) are found; group 1 is the raw id that contentId normalizes.
     */
    private static final Pattern CID = Pattern.compile("(?i)cid:([^\"'\\s)>]+)");

    private MimeMessageParser() {
    }

    static MessageContent parse(Message message) throws Exception {
        return parse(message, true);
    }

    /** Drafts and attached messages are read without looking for an invitation. */
    static MessageContent parseDraft(Message message) throws Exception {
        return parse(message, false);
    }

    /** Returns the first invitation in the message, or null when it has none that parses. */
    static CalendarInvitation findCalendarInvitation(Message message) throws Exception {
        // A calendar part that fails to parse leaves invitation null, so the walk tries the next
        // calendar part.
        Parts parts = new Parts(true);
        parts.walk(message, "", 0);
        return parts.invitation;
    }

    /**
     * Writes the decoded content of the part with the given section number. The part must still
     * carry the file name and type it was listed with; checkActive runs before every block.
     */
    static void writeAttachment(Message message, String attachmentId, String fileName, String mimeType,
            OutputStream output, Runnable checkActive) throws Exception {
        // section resolves ids with the same numbering walk uses, so an id taken from
        // AttachmentInfo finds the same part. The name and type checks reject a different part
        // that now sits at that number. fileName supplies the same default names for unnamed
        // parts, so those compare too.
        Part part = section(message, attachmentId);
        if (part == null || part.isMimeType("multipart/*")
                || !fileName(part).equals(fileName)
                || !baseType(part).equalsIgnoreCase(mimeType)) {
            throw new MessagingException("Der Anhang wurde in der Nachricht nicht gefunden.");
        }
        try (InputStream input = part.getInputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            // Runs once before the first read and again after every block, so whatever it throws
            // stops the copy at a block boundary and still closes the input.
            checkActive.run();
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                checkActive.run();
            }
        }
        output.flush();
    }

    private static MessageContent parse(Message message, boolean withInvitation) throws Exception {
        Parts parts = new Parts(withInvitation);
        parts.walk(message, "", 0);
        // Each cut sets truncated; the HTML is cut here, before the cid rewrite, and the text is
        // cut further down, after any conversion.
        boolean truncated = false;
        String html = parts.html == null ? "" : parts.html;
        if (html.length() > MAX_HTML_CHARS) {
            html = html.substring(0, MAX_HTML_CHARS);
            truncated = true;
        }
        List<InlineResource> inline = new ArrayList<>();
        // Rewriting only runs when there is HTML and at least one cid image was collected;
        // otherwise no inline resources are returned.
        if (!html.isEmpty() && !parts.images.isEmpty()) {
            Map<String, InlineResource> used = new LinkedHashMap<>();
            Matcher cid = CID.matcher(html);
            StringBuilder replaced = new StringBuilder(html.length());
            while (cid.find()) {
                // Both sides go through contentId, so "cid:Logo%40a" in the HTML matches a
                // Content-ID of "<logo@a>". Ids without a collected image stay as written.
                InlineResource resource = parts.images.get(contentId(cid.group(1)));
                if (resource == null) continue;
                // Keyed by hash: an image referenced several times, or under several ids, is
                // returned once, in order of first reference, and images never referenced are not
                // returned.
                used.putIfAbsent(resource.getKey(), resource);
                cid.appendReplacement(replaced, Matcher.quoteReplacement(IMAGE_PREFIX + resource.getKey()));
            }
            cid.appendTail(replaced);
            html = replaced.toString();
            inline.addAll(used.values());
        }
        // converted is true only when the text was derived from HTML; with neither a text part nor
        // HTML, text is "" and converted stays false.
        boolean converted = false;
        String text = parts.text;
        if (text == null) {
            text = html.isEmpty() ? "" : plainText(html);
            converted = !html.isEmpty();
        }
        if (text.length() > MAX_TEXT_CHARS) {
            text = text.substring(0, MAX_TEXT_CHARS);
            truncated = true;
        }
        String sender = "";
        Address[] from = message.getFrom();
        // Only the first From address counts, and only when it is an InternetAddress.
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress address) {
            sender = address.getAddress() == null ? "" : address.getAddress();
        }
        List<String> recipients = new ArrayList<>();
        // TO first, then CC; addresses that are not InternetAddress or have no address are
        // skipped.
        for (Message.RecipientType type : List.of(Message.RecipientType.TO, Message.RecipientType.CC)) {
            Address[] values = message.getRecipients(type);
            if (values == null) continue;
            for (Address value : values) {
                if (value instanceof InternetAddress address && address.getAddress() != null) {
                    recipients.add(address.getAddress());
                }
            }
        }
        return new MessageContent(text, converted, truncated, parts.attachments, inline, parts.invitation,
                html, sender, String.join(", ", recipients), headers(message));
    }

    /**
     * The Date header is taken as its first raw value and RFC 2047-decoded, not parsed as a date.
     */
    private static MailHeaderInfo headers(Message message) throws MessagingException {
        MailThreadHeaders thread = MailThreadHeaders.forReply(message);
        String subject = message.getSubject();
        return new MailHeaderInfo(
                addresses(message.getFrom()),
                addresses(message.getRecipients(Message.RecipientType.TO)),
                addresses(message.getRecipients(Message.RecipientType.CC)),
                decoded(first(message, "Date")),
                subject == null ? "" : subject,
                addresses(message.getReplyTo()),
                thread.parent(),
                thread.references());
    }

    /**
     * InternetAddress entries use their Unicode form, so encoded display names show decoded; null
     * gives "".
     */
    private static String addresses(Address[] values) {
        if (values == null) return "";
        List<String> result = new ArrayList<>();
        for (Address value : values) {
            result.add(value instanceof InternetAddress address ? address.toUnicodeString() : value.toString());
        }
        return String.join(", ", result);
    }

    /** Collects bodies, attachments, cid images and the invitation in document order. */
    private static final class Parts {
        /**
         * False for drafts, where calendar parts are still kept out of or put into the attachment
         * list but never parsed.
         */
        private final boolean withInvitation;
        private String text;
        private String html;
        private CalendarInvitation invitation;
        private final List<AttachmentInfo> attachments = new ArrayList<>();
        /**
         * Keys are content ids normalized by contentId; putIfAbsent keeps the first image per id.
         */
        private final Map<String, InlineResource> images = new LinkedHashMap<>();

        Parts(boolean withInvitation) {
            this.withInvitation = withInvitation;
        }

        /**
         * depth 0 is the message itself, so leaves down to depth 12 are read and deeper parts are
         * dropped without notice. MAX_PARTS caps the children of each multipart, not the total.
         */
        void walk(Part part, String section, int depth) throws Exception {
            if (depth > MAX_DEPTH) return;
            if (part.isMimeType("multipart/*")) {
                Object content = part.getContent();
                // A multipart whose content did not come back as Multipart is skipped with its
                // whole subtree.
                if (!(content instanceof Multipart multipart)) return;
                for (int index = 0, count = Math.min(multipart.getCount(), MAX_PARTS); index < count; index++) {
                    // Section numbers are 1-based and joined by dots: the second child of the
                    // third top-level part is "3.2".
                    String child = section.isEmpty() ? String.valueOf(index + 1) : section + "." + (index + 1);
                    walk(multipart.getBodyPart(index), child, depth + 1);
                }
                return;
            }
            // A message that is not multipart has its body in section 1.
            String id = section.isEmpty() ? "1" : section;
            String disposition = part.getDisposition();
            // Any file name counts as attached, even with an inline disposition.
            boolean attached = Part.ATTACHMENT.equalsIgnoreCase(disposition) || part.getFileName() != null;
            // Calendar parts that are not attached return here and are never listed; attached ones
            // fall through and are listed as files.
            if (part.isMimeType("text/calendar") || fileName(part).toLowerCase(Locale.ROOT).endsWith(".ics")) {
                if (withInvitation && invitation == null) invitation = invitation(part);
                if (!attached) return;
            }
            // Only the first such part becomes the body; a later non-attached text/plain part
            // falls through and is listed as an attachment. The same holds for text/html below.
            if (!attached && part.isMimeType("text/plain") && text == null) {
                text = normalized(textContent(part));
                return;
            }
            if (!attached && part.isMimeType("text/html") && html == null) {
                html = textContent(part);
                return;
            }
            String contentId = part instanceof MimePart mime ? mime.getContentID() : null;
            // A part counts as inline when its disposition says so or when it has a content id and
            // is not attached.
            boolean inline = Part.INLINE.equalsIgnoreCase(disposition) || contentId != null && !attached;
            if (contentId != null && part.isMimeType("image/*")) {
                byte[] bytes = bytes(part, MAX_INLINE_BYTES);
                if (bytes != null) {
                    String key = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                    images.putIfAbsent(contentId(contentId), new InlineResource(key, baseType(part), bytes));
                }
            }
            // getSize returns -1 when unknown, which is stored as 0. Inline images reach this line
            // too, so they are listed as well as offered as resources.
            attachments.add(new AttachmentInfo(id, fileName(part), baseType(part), Math.max(part.getSize(), 0), inline));
        }

        /**
         * The part's charset parameter decides the decoding, UTF-8 when it has none. Any failure,
         * including an unknown charset or a parser error, is reported as no invitation.
         */
        private static CalendarInvitation invitation(Part part) {
            try {
                byte[] bytes = bytes(part, MAX_CALENDAR_BYTES);
                if (bytes == null) return null;
                String charset = new ContentType(part.getContentType()).getParameter("charset");
                String raw = new String(bytes, charset == null ? StandardCharsets.UTF_8
                        : java.nio.charset.Charset.forName(MimeUtility.javaCharset(charset)));
                return ICalendarInvitationParser.parse(raw);
            } catch (Exception notAnInvitation) {
                return null;
            }
        }
    }

    /**
     * Mirrors walk: a single-part message only has section "1". Each step must be a positive
     * integer within the multipart's count, and every intermediate part must be a multipart;
     * otherwise the result is null.
     */
    private static Part section(Part part, String section) throws Exception {
        if (!part.isMimeType("multipart/*")) return section.equals("1") ? part : null;
        Part current = part;
        for (String step : section.split("\\.")) {
            if (!current.isMimeType("multipart/*")) return null;
            Object content = current.getContent();
            int index;
            try {
                index = Integer.parseInt(step) - 1;
            } catch (NumberFormatException invalid) {
                return null;
            }
            if (!(content instanceof Multipart multipart) || index < 0 || index >= multipart.getCount()) return null;
            current = multipart.getBodyPart(index);
        }
        return current;
    }

    /**
     * getContent decodes text parts by their charset into a String. An unknown charset, or content
     * that is not a String, falls back to the raw decoded bytes read as UTF-8.
     */
    private static String textContent(Part part) throws Exception {
        try {
            Object content = part.getContent();
            if (content instanceof String value) return value;
        } catch (UnsupportedEncodingException unknownCharset) {
            // Read below as UTF-8.
        }
        try (InputStream input = part.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Returns null when the part holds more than limit bytes. */
    private static byte[] bytes(Part part, int limit) throws IOException, MessagingException {
        // The size is checked before each block is written, so a part of exactly limit bytes is
        // kept. With limit 10 and blocks of 8 and 3, 8 + 3 = 11 > 10 gives null.
        try (InputStream input = part.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > limit) return null;
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Names are RFC 2047-decoded; unnamed parts get fixed default names by type, which
     * writeAttachment compares against as well.
     */
    private static String fileName(Part part) throws MessagingException {
        String name = part.getFileName();
        if (name == null || name.isBlank()) {
            if (part.isMimeType("message/rfc822")) return "Nachricht.eml";
            if (part.isMimeType("text/calendar")) return "invite.ics";
            return "Anhang";
        }
        return decoded(name);
    }

    /**
     * A missing or malformed Content-Type becomes application/octet-stream; parameters such as
     * charset are dropped and the base type is lowercased.
     */
    private static String baseType(Part part) throws MessagingException {
        String type = part.getContentType();
        if (type == null) return "application/octet-stream";
        try {
            return new ContentType(type).getBaseType().toLowerCase(Locale.ROOT);
        } catch (Exception malformed) {
            return "application/octet-stream";
        }
    }

    /**
     * Strips the angle brackets of a Content-ID header and percent-decodes ids written as cid:
     * URLs. "+" is protected as %2B first so URLDecoder keeps it instead of turning it into a
     * space. The result is lowercased, so "<Img%201@X>" becomes "img 1@x". An invalid escape
     * leaves the id undecoded.
     */
    private static String contentId(String value) {
        String id = value.trim();
        if (id.startsWith("<") && id.endsWith(">")) id = id.substring(1, id.length() - 1);
        try {
            id = java.net.URLDecoder.decode(id.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            // Kept as written.
        }
        return id.toLowerCase(Locale.ROOT);
    }

    /**
     * The first value of the header, or "" when the header is absent.
     */
    private static String first(Part part, String name) throws MessagingException {
        String[] values = part.getHeader(name);
        return values == null || values.length == 0 ? "" : values[0];
    }

    private static String decoded(String value) {
        try {
            return MimeUtility.decodeText(value);
        } catch (UnsupportedEncodingException undecodable) {
            return value;
        }
    }

    /**
     * CRLF is replaced before lone CR; the other order would turn each CRLF into two line breaks.
     */
    private static String normalized(String text) {
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** A plain reading of an HTML body for messages that have no text part. */
    static String plainText(String html) {
        // Whole style, script, head and title elements and comments go first so their content does
        // not survive tag removal. br and closing block tags become line breaks, then all
        // remaining tags are removed.
        String text = html.replaceAll("(?is)<(style|script|head|title)\\b.*?</\\1\\s*>", "")
                .replaceAll("(?is)<!--.*?-->", "")
                .replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div|tr|li|h[1-6]|table|blockquote)\\s*>", "\n")
                .replaceAll("(?s)<[^>]*>", "");
        // Entities are decoded only after tags are gone, so a decoded "&lt;b&gt;" stays literal
        // text instead of being stripped as a tag.
        text = unescape(text).replace('\u00a0', ' ').replace("\r\n", "\n").replace('\r', '\n');
        // Spaces before a line break are dropped, and three or more breaks collapse to one blank
        // line.
        return text.replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    private static String unescape(String text) {
        // Handles decimal and hex character references plus six named entities; any other entity
        // stays as written.
        Matcher entity = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|apos|nbsp);").matcher(text);
        StringBuilder result = new StringBuilder(text.length());
        while (entity.find()) {
            String name = entity.group(1);
            String value;
            try {
                value = switch (name) {
                    case "amp" -> "&";
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "apos" -> "'";
                    case "nbsp" -> "\u00a0";
                    // "&#x41;" and "&#65;" both give "A". A number that overflows int or is no
                    // valid code point throws an IllegalArgumentException (NumberFormatException
                    // is one) and is kept as written.
                    default -> Character.toString(name.startsWith("#x")
                            ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1)));
                };
            } catch (IllegalArgumentException invalid) {
                value = entity.group();
            }
            entity.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        entity.appendTail(result);
        return result.toString();
    }
}
