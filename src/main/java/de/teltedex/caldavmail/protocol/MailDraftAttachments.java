/*
 * Adds one file attachment to an encoded MIME draft and returns the re-encoded draft, using
 * ImapDraftService to decode and encode. A blank draft becomes an empty UTF-8 text message. A
 * message that is not already multipart/mixed is wrapped, so its original body becomes the first
 * part. Each successful add stamps a new random value in the REVISION header, which revision reads
 * back so callers can tell draft edits apart.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.activation.DataHandler;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;

/// Adds attachments to encoded drafts.
public final class MailDraftAttachments {

    static final String REVISION = "X-MOrga-Attachment-Edit";

    private MailDraftAttachments() {
    }

    public static String add(String encoded, String name, String mimeType, String base64) throws Exception {
        // A CR or LF in the filename would split the header line that carries it.
        if (name.isBlank() || name.contains("\r") || name.contains("\n")) {
            throw new IllegalArgumentException("Invalid filename");
        }
        if (!mimeType.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) {
            mimeType = "application/octet-stream";
        }
        // Base64 text is about 4/3 of the decoded size, so 14 MB of text covers a 10 MB file plus
        // line breaks, and checking it first avoids decoding oversized input.
        if (base64.length() > 14 * 1024 * 1024
                || encoded.length() > 40 * 1024 * 1024) {
            throw new IllegalArgumentException("Attachment limit exceeded (10 MB per file, 40 MB MIME).");
        }
        var payload = Base64.getMimeDecoder().decode(base64);
        // The exact per-file limit, applied to the decoded bytes.
        if (payload.length > 10 * 1024 * 1024) {
            throw new IllegalArgumentException("Attachment exceeds 10 MB.");
        }

        MimeMessage message;
        if (encoded.isBlank()) {
            message = new MimeMessage(Session.getInstance(new Properties()));
            message.setText("", StandardCharsets.UTF_8.name());
        } else {
            message = ImapDraftService.decode(encoded);
        }

        MimeMultipart mixed;
        if (message.isMimeType("multipart/mixed")) {
            mixed = (MimeMultipart) message.getContent();
        } else {
            mixed = new MimeMultipart("mixed");
            var original = new MimeBodyPart();
            // Reuses the existing content object, so a multipart/alternative body moves into the
            // mixed part unchanged.
            original.setContent(message.getContent(), message.getContentType());
            // Preserve protocol parameters such as multipart/alternative;boundary.
            original.setHeader("Content-Type", message.getContentType());
            mixed.addBodyPart(original);
        }
        var attachment = new MimeBodyPart();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(payload, mimeType)));
        attachment.setFileName(name);
        attachment.setDisposition(Part.ATTACHMENT);
        mixed.addBodyPart(attachment);
        message.setContent(mixed);
        // Each edit gets a fresh revision marker.
        message.setHeader(REVISION, UUID.randomUUID().toString());
        message.saveChanges();
        var result = ImapDraftService.encode(message);
        // Encoding adds overhead, so the result can exceed the limit even when both inputs passed
        // the earlier checks.
        if (result.length() > 40 * 1024 * 1024) {
            throw new IllegalArgumentException("MIME exceeds 40 MB.");
        }
        return result;
    }

    /**
     * Returns an empty string for a blank draft or one without the REVISION header.
     */
    static String revision(String encoded) throws Exception {
        if (encoded.isBlank()) return "";
        var message = ImapDraftService.decode(encoded);
        var value = message.getHeader(REVISION, null);
        return value == null ? "" : value;
    }
}
