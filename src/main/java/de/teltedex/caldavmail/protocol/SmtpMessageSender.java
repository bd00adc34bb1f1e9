/*
 * Builds MIME mail messages, submits them over SMTP and then files a copy in the IMAP sent folder.
 * For plain mail, send builds the message with createMessage, opens a transport through
 * SmtpTransport, delivers it with submit and stores a copy with appendToSent. Calendar mail is
 * first turned by prepareCalendar into a Base64 string of the whole MIME message, which sendQueued
 * decodes, submits and appends through ImapDraftService. A message that cannot be built raises
 * MailPreparationException, a transport that cannot be created or connected raises
 * MailNotSubmittedException, and errors from the send itself pass through unchanged.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class SmtpMessageSender {
    /**
     * Twenty seconds, used as the SMTP connect, read and write timeout and as the IMAP connect and
     * read timeout.
     */
    private static final int IO_TIMEOUT_MS = 20_000;

    /**
     * The message is built before any connection opens, so bad addresses fail without network
     * traffic; the transport is closed before the sent-folder copy is attempted.
     */
    public SmtpMessageSendResult send(ConnectionSettings settings, String to, String cc, String bcc, String subject, String body) throws Exception {
        Session session = Session.getInstance(mailProperties());
        MimeMessage message;
        try {
            message = createMessage(session, settings, to, cc, bcc, subject, body);
        } catch (Exception ex) {
            // Any build failure, such as an unparsable address or no recipients at all, is
            // reported as a preparation error, which tells the caller that nothing was sent.
            throw new MailPreparationException(ex);
        }
        Transport transport = null;
        try {
            try { transport = SmtpTransport.create(settings, IO_TIMEOUT_MS); } catch (Exception ex) { throw new MailNotSubmittedException(ex); }
            submit(transport, settings, message);
        } finally {
            // closeQuietly skips a null transport, so this is harmless when create itself failed.
            closeQuietly(transport);
        }

        // Reached only when submit returned normally, so the message has already been handed to
        // the server.
        try {
            appendToSent(settings, message);
            return new SmtpMessageSendResult("Nachricht gesendet.");
        } catch (Exception ignored) {
            // Delivery already succeeded, so a failed copy is swallowed and only the result text
            // differs.
            return new SmtpMessageSendResult("Nachricht gesendet; die Kopie konnte nicht im Ordner ‚Gesendet‘ gespeichert werden.");
        }
    }

    /**
     * The recipient check is repeated here because submitQueued passes in decoded messages that
     * createMessage never saw. getAllRecipients covers To, Cc and Bcc, so Bcc addresses are
     * included in the envelope.
     */
    static void submit(Transport transport, ConnectionSettings settings, MimeMessage message) throws Exception {
        Address[] recipients;
        try {
            recipients = message.getAllRecipients();
            if (recipients == null || recipients.length == 0) throw new MessagingException("Message has no recipients");
        } catch (MessagingException ex) { throw new MailPreparationException(ex); }
        try { SmtpTransport.connect(transport, settings); } catch (Exception ex) { throw new MailNotSubmittedException(ex); }
        // Exceptions from sendMessage are not wrapped, which keeps them apart from the preparation
        // and connection failures above.
        transport.sendMessage(message, recipients);
    }

    /**
     * Returns true when the sent copy was stored and false when only that step failed. Submission
     * errors are thrown before any append is tried.
     */
    public boolean sendQueued(ConnectionSettings settings, String encodedMime) throws Exception {
        submitQueued(settings, encodedMime);
        try { new ImapDraftService().appendSent(settings, encodedMime); return true; } catch (Exception ignored) { return false; }
    }

    /**
     * A string that cannot be decoded counts as a preparation failure, and no transport is created
     * for it.
     */
    public void submitQueued(ConnectionSettings settings, String encodedMime) throws Exception {
        MimeMessage message;
        try { message = ImapDraftService.decode(encodedMime); } catch (Exception ex) { throw new MailPreparationException(ex); }
        Transport transport = null;
        try {
            try { transport = SmtpTransport.create(settings, IO_TIMEOUT_MS); } catch (Exception ex) { throw new MailNotSubmittedException(ex); }
            submit(transport, settings, message);
        } finally { closeQuietly(transport); }
    }

    public SmtpMessageSendResult sendCalendarInvitation(ConnectionSettings settings, CalendarEventPayload event) throws Exception {
        // Invitations go to the event's attendees, with method REQUEST and the bare title as
        // subject.
        return sendCalendarMessage(settings, event, event.getAttendees(), "REQUEST", event.getTitle(), "", "Einladung");
    }

    public SmtpMessageSendResult sendCalendarUpdate(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients) throws Exception {
        return sendCalendarMessage(settings, event, recipients, "REQUEST", "Aktualisierung: " + event.getTitle(), "", "Aktualisierung");
    }

    public SmtpMessageSendResult sendCalendarCancellation(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients, String comment) throws Exception {
        // The cancellation comment is passed on, so it ends up in both the mail text and the
        // calendar data.
        return sendCalendarMessage(settings, event, recipients, "CANCEL", "Absage: " + event.getTitle(), comment, "Absage");
    }

    /**
     * Each call gets a fresh random submission id. The result text depends on whether the sent
     * copy was stored.
     */
    private SmtpMessageSendResult sendCalendarMessage(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients, String method, String subject, String comment, String label) throws Exception {
        String encoded = prepareCalendar(settings, event, recipients, method, subject, comment, label, UUID.randomUUID().toString());
        boolean stored = sendQueued(settings, encoded);
        return new SmtpMessageSendResult(label + (stored ? " gesendet." : " gesendet; Gesendet-Kopie ausstehend."));
    }

    public String prepareCalendar(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients, String method, String subject, String comment, String label, String submissionId) throws Exception {
        // Defaults to describing the entire event.
        return prepareCalendar(settings, event, recipients, method, subject, comment, label, submissionId, true);
    }

    public String prepareCalendar(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients, String method, String subject, String comment, String label, String submissionId, boolean entireEvent) throws Exception {
        // An empty series selects the single-event path in the full overload.
        return prepareCalendar(settings, event, recipients, method, subject, comment, label, submissionId, entireEvent, List.of());
    }

    /**
     * The message is either a multipart/alternative of text and calendar, or, when there are
     * attachments, a multipart/mixed whose first part is that alternative and whose other parts
     * are the files. The serialized message is returned Base64-encoded.
     */
    public String prepareCalendar(ConnectionSettings settings, CalendarEventPayload event, List<String> recipients, String method, String subject, String comment, String label, String submissionId, boolean entireEvent, List<CalendarFileCodec.ExportEvent> series) throws Exception {
        if (recipients == null || recipients.isEmpty()) throw new IllegalArgumentException("Mindestens ein Teilnehmer ist erforderlich.");
        Session session = Session.getInstance(mailProperties());
        // All recipients go into one To header, which createMessage parses strictly.
        String recipientHeader = String.join(", ", recipients);
        String defaultText = label + ": " + event.getTitle();
        // With no comment, the body is the description, or "label: title" when the description is
        // blank. With a comment, the trimmed comment follows a blank line; label "Absage", title
        // "Team" and comment " krank " give "Absage: Team\n\nkrank".
        String textBody = comment == null || comment.isBlank() ? event.getDescription().isBlank() ? defaultText : event.getDescription() : defaultText + "\n\n" + comment.trim();
        // The plain body set here is later replaced by the multipart content; this call supplies
        // sender, recipients, subject and date.
        MimeMessage message = createMessage(session, settings, recipientHeader, "", "", subject, textBody);
        // A single event is written by CalDavEventWriter, while a non-empty series is written as
        // one scheduling object by CalendarFileCodec.
        String calendar = series.isEmpty() ? new CalDavEventWriter().compose(event, method, comment, entireEvent) : CalendarFileCodec.writeScheduling(series, method, comment, entireEvent);
        MimeBodyPart text = new MimeBodyPart();
        text.setText(textBody, StandardCharsets.UTF_8.name());
        MimeBodyPart calendarPart = new MimeBodyPart();
        // The content type repeats the scheduling method, so mail clients can tell a request from
        // a cancellation.
        calendarPart.setDataHandler(new DataHandler(new ByteArrayDataSource(calendar.getBytes(StandardCharsets.UTF_8), "text/calendar; charset=UTF-8; method=" + method)));
        calendarPart.setFileName(label + ".ics");
        // Alternatives are listed in rising order of preference, so the calendar part, added last,
        // is the one capable clients pick.
        MimeMultipart content = new MimeMultipart("alternative");
        content.addBodyPart(text);
        content.addBodyPart(calendarPart);
        // Holds the event's own attachments; for a series this is replaced by attachments gathered
        // from every component.
        List<CalendarAttachmentData> attachments = event.getAttachments();
        if (!series.isEmpty()) {
            // Attachments shared by several series components are sent only once.
            LinkedHashMap<AttachmentKey, CalendarAttachmentData> unique = new LinkedHashMap<>();
            // Name, MIME type and Base64 data together form the key, so two components carrying
            // the same file yield one entry. The LinkedHashMap keeps the first copy and first-seen
            // order.
            for (CalendarFileCodec.ExportEvent component : series) for (CalendarAttachmentData attachment : component.event().getAttachments()) unique.putIfAbsent(new AttachmentKey(attachment.getFileName(), attachment.getMimeType(), attachment.getBase64Data()), attachment);
            attachments = List.copyOf(unique.values());
        }
        // Without files, the alternative part itself becomes the top-level content.
        if (attachments.isEmpty()) {
            message.setContent(content);
        } else {
            MimeBodyPart invitation = new MimeBodyPart();
            invitation.setContent(content);
            MimeMultipart mixed = new MimeMultipart("mixed");
            mixed.addBodyPart(invitation);
            for (CalendarAttachmentData attachment : attachments) {
                // Each attachment is decoded from Base64 together with its declared size.
                byte[] bytes = CalendarAttachmentSupport.decode(attachment.getBase64Data(), attachment.getSize());
                MimeBodyPart file = new MimeBodyPart();
                file.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, attachment.getMimeType())));
                file.setFileName(attachment.getFileName());
                file.setDisposition(MimeBodyPart.ATTACHMENT);
                mixed.addBodyPart(file);
            }
            message.setContent(mixed);
        }
        // Stamps the caller-supplied submission id into a custom header of the serialized message.
        message.setHeader("X-MOrga-Submission-ID", submissionId);
        // Must run after setContent so the Content-Type and other derived headers match the new
        // multipart body before it is written out.
        message.saveChanges();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        message.writeTo(output);
        // The full message bytes become one Base64 string, which ImapDraftService.decode turns
        // back into a message.
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    /**
     * Parsing is strict for the sender and every recipient list. The recipient check runs after
     * To, Cc and Bcc are all added, so a Bcc-only message is accepted. A null subject or body
     * becomes empty, and the subject is trimmed.
     */
    static MimeMessage createMessage(Session session, ConnectionSettings settings, String to, String cc, String bcc, String subject, String body) throws Exception {
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(settings.getEmailAddress(), true));
        addRecipients(message, Message.RecipientType.TO, to);
        addRecipients(message, Message.RecipientType.CC, cc);
        addRecipients(message, Message.RecipientType.BCC, bcc);
        Address[] recipients = message.getAllRecipients();
        if (recipients == null || recipients.length == 0) throw new IllegalArgumentException("Mindestens ein Empfänger ist erforderlich.");
        message.setSubject(subject == null ? "" : subject.trim(), StandardCharsets.UTF_8.name());
        message.setText(body == null ? "" : body, StandardCharsets.UTF_8.name());
        // The date is fixed when the message is built, not when it is submitted.
        message.setSentDate(new Date());
        message.saveChanges();
        return message;
    }

    /**
     * A null or blank value adds nothing. Otherwise the comma-separated list is parsed strictly
     * and rejects malformed addresses.
     */
    private static void addRecipients(MimeMessage message, Message.RecipientType type, String value) throws Exception {
        String normalized = value == null ? "" : value.trim();
        if (!normalized.isEmpty()) message.addRecipients(type, InternetAddress.parse(normalized, true));
    }

    /**
     * Opens its own IMAP session, finds the folder with the SENT role and throws if there is none.
     * The finally block closes the folder before the store.
     */
    private static void appendToSent(ConnectionSettings settings, MimeMessage message) throws Exception {
        Store store = null;
        Folder sent = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            sent = ImapMailboxRoles.find(store, settings, MailboxRole.SENT);
            if (sent == null) throw new Exception("Kein Gesendet-Ordner gefunden.");
            // Set on the local message before the append, so the stored copy shows as read.
            message.setFlag(Flags.Flag.SEEN, true);
            sent.appendMessages(new Message[] { message });
        } finally { closeQuietly(sent); closeQuietly(store); }
    }

    /**
     * Only IMAP settings live here; SMTP sessions get their own properties in SmtpTransport.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        return properties;
    }

    /**
     * Each overload closes only a connected or open resource and ignores failures, because the
     * mail work is already done by then.
     */
    private static void closeQuietly(Transport transport) { try { if (transport != null && transport.isConnected()) transport.close(); } catch (Exception ignored) { /* irrelevant cleanup */ } }
    private static void closeQuietly(Store store) { try { if (store != null && store.isConnected()) store.close(); } catch (Exception ignored) { /* irrelevant cleanup */ } }
    /**
     * close(false) closes the folder without expunging deleted messages.
     */
    private static void closeQuietly(Folder folder) { try { if (folder != null && folder.isOpen()) folder.close(false); } catch (Exception ignored) { /* irrelevant cleanup */ } }
}
