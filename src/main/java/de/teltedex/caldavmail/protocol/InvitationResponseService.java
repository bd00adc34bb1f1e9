/*
 * Answers calendar invitations for the configured mail account. It records the account's
 * participation status in a CalDAV calendar or through a caller-supplied writer, submits an
 * iCalendar REPLY or COUNTER over SMTP, copies the sent message to the IMAP Sent folder and files
 * the original invitation. The mail-driven respond path finds the message by UID under an expected
 * UIDVALIDITY, writes the calendar, submits the reply and then files and archives; failures after
 * submission become warnings in the result detail. The calendar-driven paths load a CalDAV
 * resource, PUT an updated copy under ETag preconditions with a bounded retry after HTTP 412, and
 * either send the reply or return it Base64-encoded as a PreparedReply. Shared helpers build the
 * MIME parts, run every CalDAV request through one OkHttpClient, and parse REPORT responses with
 * document type declarations refused.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.activation.DataHandler;
import jakarta.mail.Address;
import jakarta.mail.BodyPart;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.SendFailedException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.smtp.SMTPAddressFailedException;
import org.eclipse.angus.mail.smtp.SMTPSendFailedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Applies a recipient response to IMAP, a supported CalDAV calendar, and SMTP. */
public final class InvitationResponseService {
    /**
     * Callback that respond uses instead of CalDAV when it is non-null. It receives the
     * invitation's calendar text with the account's status already applied, plus the status
     * itself. Any exception it throws aborts respond before a reply is submitted.
     */
    @FunctionalInterface
    public interface LocalCalendarWriter {
        void store(String calendar, InvitationResponseStatus status) throws Exception;
    }

    /**
     * Expected identity of a cancellation message, compared against the message again when
     * fileCancellation runs.
     */
    public record CancellationIdentity(String uid, int sequence, String recurrenceId, String organizer) {
        /**
         * Returns true only for a CANCEL invitation whose UID, SEQUENCE and recurrence id equal
         * the stored ones exactly and whose organizer matches ignoring case. The message must also
         * have exactly one From address, an InternetAddress equal to that organizer. A null
         * invitation or a null From array gives false.
         */
        boolean matches(CalendarInvitation invitation, Address[] from) {
            return invitation != null && "CANCEL".equals(invitation.getMethod())
                    && uid.equals(invitation.getUid()) && sequence == invitation.getSequence()
                    && recurrenceId.equals(invitation.getRecurrenceId())
                    && organizer.equalsIgnoreCase(invitation.getOrganizer())
                    && from != null && from.length == 1 && from[0] instanceof InternetAddress sender
                    && organizer.equalsIgnoreCase(sender.getAddress());
        }
    }

    /** Represents one concrete occurrence of a reply-eligible recurring event. */
    public record SeriesOccurrence(String uid, String recurrenceId, String organizer, int sequence,
                                   long startEpochMillis, long endEpochMillis) {}

    /** Thrown when the mail server did not confirm the submission of a calendar message. */
    public static final class CalendarReplySubmissionUnknown extends Exception {
        /**
         * Wraps the transport failure as the cause, so callers can tell "may have been delivered"
         * apart from a definite SMTP rejection.
         */
        CalendarReplySubmissionUnknown(Exception cause) {
            super("Der Mailserver hat den Versand der Kalendernachricht nicht bestätigt.", cause);
        }
    }

    /**
     * Twenty seconds, used for the OkHttp connect, read and write timeouts, for the IMAP
     * connection and read timeouts in mailProperties, and for each SMTP transport created here.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * Upper bound on the personal comment, counted after trimming, so leading and trailing
     * whitespace never counts against it.
     */
    private static final int MAX_COMMENT_LENGTH = 10_000;
    /**
     * Content type of the REPORT request body; CALENDAR is used for PUT bodies and is also the
     * fallback when dav receives a null media type.
     */
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    private static final MediaType CALENDAR = MediaType.get("text/calendar; charset=utf-8");

    /**
     * One client shared by every CalDAV GET, PUT and REPORT of this instance. Each of the three
     * timeouts applies separately to its phase of a call.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
            .readTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
            .writeTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
            .build();

    /**
     * Shortest overload. It forwards with no local calendar writer, and the chain below fills in
     * the remaining defaults one parameter at a time.
     */
    public InvitationResponseResult respond(ConnectionSettings settings, String mailboxId, String messageUid,
                                            long expectedUidValidity, InvitationResponseStatus status, String optionalComment,
                                            InvitationPostProcess postProcess, String targetFolder) throws Exception {
        return respond(settings, mailboxId, messageUid, expectedUidValidity, status, optionalComment, postProcess, targetFolder, null);
    }

    /**
     * Adds the optional local writer and forwards with no confirmed organizer change.
     */
    public InvitationResponseResult respond(ConnectionSettings settings, String mailboxId, String messageUid,
                                            long expectedUidValidity, InvitationResponseStatus status, String optionalComment,
                                            InvitationPostProcess postProcess, String targetFolder,
                                            LocalCalendarWriter localCalendar) throws Exception {
        return respond(settings, mailboxId, messageUid, expectedUidValidity, status, optionalComment,
                postProcess, targetFolder, localCalendar, null);
    }

    /**
     * Forwards with a no-op callback, so transmitReply can always call onReplySent without a null
     * check.
     */
    public InvitationResponseResult respond(ConnectionSettings settings, String mailboxId, String messageUid,
                                            long expectedUidValidity, InvitationResponseStatus status, String optionalComment,
                                            InvitationPostProcess postProcess, String targetFolder,
                                            LocalCalendarWriter localCalendar, String confirmedOrganizerChange) throws Exception {
        return respond(settings, mailboxId, messageUid, expectedUidValidity, status, optionalComment, postProcess,
                targetFolder, localCalendar, confirmedOrganizerChange, () -> {});
    }

    /**
     * Forwards with no confirmed occurrence assignment, which selects the UID-based calendar
     * lookup in the full overload.
     */
    public InvitationResponseResult respond(ConnectionSettings settings, String mailboxId, String messageUid,
                                            long expectedUidValidity, InvitationResponseStatus status, String optionalComment,
                                            InvitationPostProcess postProcess, String targetFolder,
                                            LocalCalendarWriter localCalendar, String confirmedOrganizerChange,
                                            Runnable onReplySent) throws Exception {
        return respond(settings, mailboxId, messageUid, expectedUidValidity, status, optionalComment,
                postProcess, targetFolder, localCalendar, confirmedOrganizerChange, null, onReplySent);
    }

    /**
     * Runs the full mail-driven answer. It validates the input, opens the source folder
     * read-write, re-reads the invitation by UID and checks it can still be answered. It then
     * writes the calendar and submits the reply, and only afterwards files the message and appends
     * the reply to Sent. Because the calendar write comes first, any calendar failure prevents the
     * reply; after a successful submission, filing and archive errors only add warning text.
     */
    public InvitationResponseResult respond(ConnectionSettings settings, String mailboxId, String messageUid,
                                            long expectedUidValidity, InvitationResponseStatus status, String optionalComment,
                                            InvitationPostProcess postProcess, String targetFolder,
                                            LocalCalendarWriter localCalendar, String confirmedOrganizerChange,
                                            CalendarOccurrenceAssignment confirmedOccurrence,
                                            Runnable onReplySent) throws Exception {
        if (status == null) throw new IllegalArgumentException("Antwortstatus fehlt.");
        if (postProcess == null) throw new IllegalArgumentException("Ablageeinstellung für Einladungen fehlt.");
        // A null comment becomes empty, so later code can call isBlank and length without null
        // checks.
        String comment = optionalComment == null ? "" : optionalComment.trim();
        if (comment.length() > MAX_COMMENT_LENGTH) throw new IllegalArgumentException("Die persönliche Antwort ist zu lang.");

        // Rejects blank, non-numeric, zero, negative and out-of-range UIDs before any connection
        // is opened.
        long uid = positiveUid(messageUid);
        // Runs before the store is created, so a rejected generation value costs no IMAP
        // connection.
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        // Declared outside the try so the finally block can close whatever was opened, even if a
        // later step throws.
        Store store = null;
        Folder source = null;
        try {
            // Each call gets its own Session built from mailProperties, so peek mode applies and
            // reading the invitation does not set SEEN by itself.
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            source = store.getFolder(required(mailboxId, "IMAP-Ordner"));
            if (!source.exists()) throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
            // Read-write access is needed because finishInvitation sets SEEN and may move the
            // message out of this folder.
            source.open(Folder.READ_WRITE);
            // The pattern variable gives UID-based lookup; a folder without UID support cannot
            // identify the message reliably, so the call fails here.
            if (!(source instanceof UIDFolder uidFolder)) {
                throw new Exception("Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
            }
            // Null means the UID no longer exists under this UIDVALIDITY or the message is flagged
            // DELETED; both count as "no longer found".
            Message original = selectedInvitationMessage(uidFolder, uid, expectedUidValidity);
            if (original == null) {
                throw new Exception("Die Einladung wurde auf dem IMAP-Server nicht mehr gefunden.");
            }
            CalendarInvitation invitation = MimeMessageParser.findCalendarInvitation(original);
            // Parsing comes from the live server copy, not from what the caller saw earlier, so a
            // changed or non-actionable message is rejected here.
            if (invitation == null || !invitation.isActionableRequest()) {
                throw new Exception("Die Nachricht enthält keine beantwortbare Termineinladung.");
            }
            // A confirmed organizer change is accepted only for a recurrence instance stored
            // through CalDAV. With a local writer, or for a series master or single event (blank
            // recurrence id), it means the caller's view is out of date.
            if (confirmedOrganizerChange != null
                    && (localCalendar != null || invitation.getRecurrenceId().isBlank())) {
                throw new IllegalArgumentException("Die Einladung hat sich geändert. Bitte prüfe sie erneut.");
            }
            // An explicit occurrence assignment names a CalDAV resource, so it cannot be combined
            // with a local writer.
            if (confirmedOccurrence != null && localCalendar != null) {
                throw new IllegalArgumentException("Die gewählte Zuordnung benötigt den ursprünglichen CalDAV-Kalender.");
            }

            // CalDAV branch. With a confirmed assignment the chosen resource is written; otherwise
            // the event is located by UID.
            if (localCalendar == null) {
                if (confirmedOccurrence != null) {
                    // The assignment is honoured only when the single From address equals the
                    // invitation's organizer, ignoring case; anything else is rejected before any
                    // calendar write.
                    Address[] from = original.getFrom();
                    if (from == null || from.length != 1 || !(from[0] instanceof InternetAddress sender)
                            || !sender.getAddress().equalsIgnoreCase(invitation.getOrganizer())) {
                        throw new IllegalArgumentException("Absender und Einladender stimmen nicht überein.");
                    }
                    // A UID search runs only when the assignment carries a series link; without
                    // one, normal stays null and the assigned resource is always used.
                    DavItem normal = confirmedOccurrence.seriesLink() == null ? null : findByUid(settings, invitation.getUid());
                    // If the resource found by UID already contains this occurrence and has the
                    // same organizer, it is updated in place with no organizer change, and the
                    // user's assignment is not needed.
                    if (normal != null && CalendarOccurrenceAssignment.containsOccurrence(settings, invitation, normal.calendarData, normal.href)
                            && ICalendarInvitationParser.parse(normal.calendarData).getOrganizer().equalsIgnoreCase(invitation.getOrganizer())) {
                        updateCalendar(settings, invitation, normal, status, null);
                    } else {
                        try {
                            // Otherwise the occurrence is merged into the resource the user chose,
                            // using that resource's ETag as the precondition.
                            updateAssignedCalendar(settings, invitation, confirmedOccurrence, status);
                        } catch (IllegalArgumentException invalid) {
                            // If the chosen series resource is rejected as invalid, a fresh
                            // candidate list is offered instead. When there are no candidates, the
                            // original IllegalArgumentException is rethrown unchanged.
                            if (confirmedOccurrence.seriesLink() != null) {
                                List<CalendarOccurrenceAssignment> candidates =
                                        CalendarOccurrenceAssignment.candidates(settings, invitation);
                                if (!candidates.isEmpty()) throw new CalendarOccurrenceAssignmentRequired(candidates);
                            }
                            throw invalid;
                        }
                    }
                } else {
                // Default path: find the stored event by UID; the result is null when no calendar
                // URL is configured or nothing matches.
                DavItem existing = findByUid(settings, invitation.getUid());
                // For an invitation eligible for assignment, with a calendar URL set, a choice is
                // requested when no event has this UID, the stored event lacks this occurrence, or
                // its organizer differs. With an empty candidate list the code falls through and
                // updates normally.
                if (CalendarOccurrenceAssignment.eligible(invitation) && !settings.getCalendarUrl().isBlank()
                        && (existing == null
                        || !CalendarOccurrenceAssignment.containsOccurrence(settings, invitation, existing.calendarData, existing.href)
                        || CalendarOccurrenceAssignment.organizerMismatch(existing.calendarData, invitation))) {
                    List<CalendarOccurrenceAssignment> candidates =
                            CalendarOccurrenceAssignment.candidates(settings, invitation);
                    if (!candidates.isEmpty()) throw new CalendarOccurrenceAssignmentRequired(candidates);
                }
                // The caller confirmed an organizer change for an event that no longer exists, so
                // its decision no longer applies.
                if (confirmedOrganizerChange != null && existing == null) {
                    throw new IllegalArgumentException("Der Kalendertermin hat sich geändert. Bitte prüfe die Einladung erneut.");
                }
                // Version check for series masters and single events only. For example, a stored
                // SEQUENCE of 3 against an invitation with SEQUENCE 2 is refused, while equal
                // numbers pass.
                if (existing != null && invitation.getRecurrenceId().isBlank()) {
                    CalendarInvitation current = ICalendarInvitationParser.parse(existing.calendarData);
                    if (current.getSequence() > invitation.getSequence()) {
                        throw new Exception("Im Kalender liegt bereits eine neuere Version dieses Termins.");
                    }
                }
                // Creates, replaces or merges the stored event; with no calendar URL only a
                // decline gets past this call.
                updateCalendar(settings, invitation, existing, status, confirmedOrganizerChange);
                }
            } else {
                // The writer receives the raw invitation rewritten for the account's address and
                // status, the same text the CalDAV path would store for a new event.
                localCalendar.store(InvitationResponseComposer.receivedInvitationCalendar(
                        invitation.getRawCalendar(), settings.getEmailAddress(), status), status);
            }

            // The nine-argument transmitReply protects against unconfirmed submission, so an SMTP
            // outcome that is not a clear rejection surfaces as CalendarReplySubmissionUnknown.
            // The calendar already holds the new status at this point.
            MimeMessage reply = transmitReply(settings, original, invitation, status, comment,
                    invitation.getRecurrenceId(), invitation.getStartEpochMillis(), invitation.getEndEpochMillis(), onReplySent);
            // Collects warnings from the steps after submission; an empty string means none
            // occurred.
            String warning = "";

            // Reported to the caller so it knows whether the message left the source folder.
            boolean moved = false;
            // File the invitation only after the reply has been submitted.
            try {
                // The casts rely on the session's store and folders being the Angus IMAP classes.
                // A failure here only adds a warning, because the reply has already gone out.
                moved = finishInvitation((IMAPStore) store, settings, (IMAPFolder) source, original, postProcess, targetFolder);
            } catch (Exception moveError) {
                warning = "Die beantwortete Einladung konnte nicht entsprechend der gewählten Ablageeinstellung verschoben werden.";
            }
            // The source folder is closed without expunging before the Sent append. The finally
            // block's second close then does nothing, because closeQuietly checks isOpen.
            closeQuietly(source, false);
            try {
                // Reuses the already connected store instead of opening a second IMAP connection
                // as the settings-only overload does.
                appendToSent(store, settings, reply);
            } catch (Exception ignored) {
                // appendWarning joins the archive warning to any filing warning with a single
                // space.
                warning = appendWarning(warning, sentReplyArchiveWarning());
            }
            // The detail text always names the chosen response; warnings follow after a space.
            String detail = "Die Einladung wurde mit „" + InvitationResponseComposer.responseLabel(status) + "“ beantwortet.";
            if (!warning.isBlank()) detail += " " + warning;
            return new InvitationResponseResult(status, detail, moved);
        } finally {
            // Runs on both success and failure; closing an already closed folder or a disconnected
            // store is skipped by the checks in closeQuietly.
            closeQuietly(source, false);
            closeQuietly(store);
        }
    }

    /**
     * Writes the occurrence into a resource the user picked. The URL is checked against the
     * configured calendar URL before loading, the current body and ETag are fetched uncompressed,
     * the merge is built from both, and the PUT carries an If-Match from CalDavEntityTag. A 412
     * comes back as CalDavHttpException, not IllegalArgumentException, so respond's candidate
     * fallback does not catch it.
     */
    void updateAssignedCalendar(ConnectionSettings settings, CalendarInvitation invitation,
                                CalendarOccurrenceAssignment selected, InvitationResponseStatus status) throws Exception {
        CalendarOccurrenceAssignment.requireResource(settings.getCalendarUrl(), selected.resourceUrl());
        DavItem current = loadCalendarResource(settings, selected.resourceUrl(), true);
        String updated = CalendarOccurrenceAssignment.merge(
                settings, invitation, selected, current.calendarData, current.etag, status);
        dav(settings, "PUT", current.href, updated, CalDavEntityTag.forIfMatch(current.etag), CALENDAR, 200, 201, 204);
    }

    /** Returns the message with the given UID, or null if it is missing or marked as deleted. */
    static Message selectedInvitationMessage(UIDFolder folder, long uid, long expectedUidValidity) throws Exception {
        // The generation check runs before the UID lookup, because an IMAP UID identifies a
        // message only together with the folder's UIDVALIDITY.
        ImapMessageActionService.requireCurrentGeneration(folder, expectedUidValidity);
        // Returns null when no message has this UID.
        Message message = folder.getMessageByUID(uid);
        // A message still present but flagged DELETED is treated like a missing one.
        return message != null && !message.isSet(Flags.Flag.DELETED) ? message : null;
    }

    /**
     * Files a cancellation message after checking it still matches the identity the caller saw.
     * Returns true when the message is already gone, and otherwise the moved flag from
     * finishInvitation. No calendar or SMTP work happens here.
     */
    public boolean fileCancellation(ConnectionSettings settings, String mailboxId, String messageUid,
                                    long expectedUidValidity, CancellationIdentity expected,
                                    InvitationPostProcess postProcess, String targetFolder) throws Exception {
        // UID and generation are validated before connecting, the same as in respond.
        long uid = positiveUid(messageUid);
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        // try-with-resources closes the store on every exit; the folder gets its own finally block
        // below.
        try (IMAPStore store = ImapTransport.create(Session.getInstance(mailProperties()), settings)) {
            ImapTransport.connect(store, settings);
            // The cast assumes the store returns Angus IMAP folders, which finishInvitation needs
            // for moving.
            IMAPFolder source = (IMAPFolder) store.getFolder(required(mailboxId, "IMAP-Ordner"));
            if (!source.exists()) throw new Exception("Der IMAP-Ordner wurde nicht gefunden.");
            source.open(Folder.READ_WRITE);
            try {
                Message original = selectedInvitationMessage(source, uid, expectedUidValidity);
                // A message that has vanished counts as already filed, so repeating the call is
                // harmless.
                if (original == null) return true; // the message is no longer in the folder
                // getInvitation may be null for a message with no calendar part; matches returns
                // false then, and the call fails instead of filing an unrelated message.
                if (!expected.matches(MimeMessageParser.parse(original).getInvitation(), original.getFrom())) {
                    throw new Exception("Die ausgewählte Nachricht stimmt nicht mehr mit der Terminabsage überein.");
                }
                // Sets SEEN and applies the post-process setting; the return value says whether
                // the message was moved.
                return finishInvitation(store, settings, source, original, postProcess, targetFolder);
            } finally {
                closeQuietly(source, false);
            }
        }
    }

    /**
     * Answers for the whole series: empty recurrence id, zero occurrence times and entireSeries
     * true.
     */
    public InvitationResponseResult respondToCalendarEvent(ConnectionSettings settings, String resourceUrl,
                                                           InvitationResponseStatus status, String optionalComment,
                                                           boolean notifyOrganizer) throws Exception {
        return respondToCalendarEvent(
                settings, resourceUrl, status, optionalComment, notifyOrganizer, "", 0L, 0L, true);
    }

    /**
     * Answers an event already stored in CalDAV. It writes the account's participation status to
     * the resource first and then, if requested, mails the organizer. For the whole series the
     * reply uses the stored event's own times and no recurrence id; for one occurrence it uses the
     * times given.
     */
    public InvitationResponseResult respondToCalendarEvent(ConnectionSettings settings, String resourceUrl,
                                                           InvitationResponseStatus status, String optionalComment,
                                                           boolean notifyOrganizer,
                                                           String recurrenceId, long occurrenceStartEpochMillis,
                                                           long occurrenceEndEpochMillis,
                                                           boolean entireSeries)
            throws Exception {
        if (status == null) throw new IllegalArgumentException("Antwortstatus fehlt.");
        String comment = optionalComment == null ? "" : optionalComment.trim();
        if (comment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Die persönliche Antwort ist zu lang.");
        }
        // The status is stored before any mail is sent, so a submission failure afterwards leaves
        // the calendar already updated.
        CalendarInvitation invitation = storeParticipationStatus(
                settings, required(resourceUrl, "CalDAV-Terminressource"), status, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis, entireSeries);
        String warning = "";
        // sendReply throws if submission fails; it returns a non-empty warning only when the
        // Sent-folder copy fails.
        if (notifyOrganizer) {
            warning = sendReply(settings, null, invitation, status, comment,
                    entireSeries ? "" : recurrenceId,
                    entireSeries ? invitation.getStartEpochMillis() : occurrenceStartEpochMillis,
                    entireSeries ? invitation.getEndEpochMillis() : occurrenceEndEpochMillis);
        }
        String detail = "Der Teilnahmestatus wurde auf „"
                + InvitationResponseComposer.responseLabel(status) + "“ gesetzt.";
        if (!warning.isBlank()) detail += " " + warning;
        // This result uses the two-argument constructor, which carries no moved flag because no
        // IMAP message is involved.
        return new InvitationResponseResult(status, detail);
    }

    /** Stores the status for one series occurrence and optionally sends the reply. */
    public InvitationResponseResult respondToSeriesOccurrence(ConnectionSettings settings, String resourceUrl,
                                                              SeriesOccurrence occurrence, InvitationResponseStatus status,
                                                              String comment, boolean notify) throws Exception {
        // Sends the reply directly; the empty submission id is never used because prepareOnly is
        // false.
        return processSeriesOccurrence(settings, resourceUrl, occurrence, status, comment, notify, "", false).result();
    }

    /** Stores the status for one series occurrence and returns the reply without sending it. */
    public PreparedReply prepareSeriesOccurrenceReply(ConnectionSettings settings, String resourceUrl,
                                                      SeriesOccurrence occurrence, InvitationResponseStatus status,
                                                      String comment, String submissionId) throws Exception {
        // Requires a non-blank submission id and returns the encoded message instead of sending
        // it; the calendar is still updated first.
        return processSeriesOccurrence(settings, resourceUrl, occurrence, status, comment, true,
                required(submissionId, "Versand-ID"), true).reply();
    }

    /**
     * Carries either the immediate result or the prepared reply; each public caller reads only one
     * of the two components.
     */
    private record SeriesResponse(InvitationResponseResult result, PreparedReply reply) {}

    /**
     * Updates one occurrence of a series and optionally replies, with up to three optimistic
     * attempts. Each attempt reloads the resource, finds the series master and the matching
     * override, and checks organizer, sequence, attendee and cancellation against what the caller
     * saw. It then patches the account's status in, verifies the patched text, and PUTs it under a
     * strong If-Match. A 412 starts the next attempt; any other mismatch throws changedOccurrence.
     */
    private SeriesResponse processSeriesOccurrence(
            ConnectionSettings settings, String resourceUrl, SeriesOccurrence occurrence,
            InvitationResponseStatus status, String comment, boolean notify,
            String submissionId, boolean prepareOnly) throws Exception {
        // Null comments become empty; the same message is used for a missing status and for an
        // over-long comment.
        String safeComment = comment == null ? "" : comment.trim();
        if (status == null || safeComment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Ungültige Terminantwort.");
        }
        String participant = settings.getEmailAddress();
        // Three attempts at most, so repeated concurrent edits end in the IllegalStateException
        // after the loop instead of looping forever.
        for (int attempt = 0; attempt < 3; attempt++) {
            // Loaded with Accept-Encoding identity, so the server is asked for an uncompressed
            // body together with its ETag.
            DavItem resource = loadCalendarResource(settings, resourceUrl, true);
            // Only components with the caller's UID are considered; other events in the same
            // resource are ignored.
            List<CalendarInvitation> events = ICalendarInvitationParser.parseAll(resource.calendarData)
                    .stream().filter(event -> event.getUid().equals(occurrence.uid())).toList();
            // The master is the component without RECURRENCE-ID; without one, the occurrence
            // cannot be placed and counts as changed.
            CalendarInvitation master = events.stream().filter(event -> event.getRecurrenceId().isBlank())
                    .findFirst()
                    .orElseThrow(InvitationResponseService::changedOccurrence);
            String identity = occurrence.recurrenceId();
            // Resolves the master's TZID into the zone used to compare recurrence ids.
            ZoneId seriesZone = ICalendarInvitationParser.zone(master.getTimeZoneId());
            // All-day series are compared by eight-character BASIC_ISO_DATE ids. A longer
            // date-time id is turned into an epoch in the series zone and reduced to its local
            // date in that zone, so both sides use the date form.
            if (master.isAllDay() && identity.length() != 8) {
                long original = CalendarMailDavService.occurrenceEpoch(identity, seriesZone.getId());
                identity = Instant.ofEpochMilli(original).atZone(seriesZone).toLocalDate()
                        .format(DateTimeFormatter.BASIC_ISO_DATE);
            }
            // An existing override for this occurrence takes precedence; when there is none, the
            // master's data describes the occurrence.
            CalendarInvitation concrete = matchingOccurrence(events, identity, master.getTimeZoneId());
            CalendarInvitation invitation = concrete == null ? master : concrete;
            // Rejects the attempt if the organizer differs from the caller's, is blank, or is the
            // account itself. The same happens if the SEQUENCE changed, the account is not an
            // attendee, or the event is cancelled. Any of these means the caller's view is out of
            // date.
            if (!invitation.getOrganizer().equalsIgnoreCase(occurrence.organizer())
                    || invitation.getOrganizer().isBlank()
                    || invitation.getOrganizer().equalsIgnoreCase(participant)
                    || invitation.getSequence() != occurrence.sequence()
                    || invitation.getAttendees().stream().noneMatch(participant::equalsIgnoreCase)
                    || new CalendarEventInfo(invitation).isCancelled()) {
                throw changedOccurrence();
            }
            // The REPLY text is built first and parsed back, so the status patch comes from the
            // same data that would be mailed.
            String rawReply = InvitationResponseComposer.reply(
                    invitation, participant, status, safeComment, identity,
                    occurrence.startEpochMillis(), occurrence.endEpochMillis());
            CalendarInvitation signal = ICalendarInvitationParser.parse(rawReply);
            // Applies the parsed reply to the stored calendar for this participant, giving the
            // text that would be written back.
            String updated = CalendarMailDavService.patch(resource.calendarData, signal, participant);
            // Re-finds the occurrence in the patched text with the same UID filter and identity,
            // to confirm that the patch produced exactly that override.
            CalendarInvitation verified = matchingOccurrence(
                    ICalendarInvitationParser.parseAll(updated).stream()
                            .filter(event -> event.getUid().equals(occurrence.uid())).toList(),
                    identity, master.getTimeZoneId());
            // The patched occurrence must keep the caller's start and end times and carry the
            // requested status, compared by the enum name. Otherwise nothing is written and the
            // call fails.
            if (verified == null
                    || verified.getStartEpochMillis() != occurrence.startEpochMillis()
                    || verified.getEndEpochMillis() != occurrence.endEpochMillis()
                    || !new CalendarEventInfo(verified).getAttendeeStatus(participant).equals(status.name())) {
                throw changedOccurrence();
            }
            // When the patch leaves the text unchanged, the stored status already matches, so no
            // PUT is sent and the reply step runs directly.
            if (!updated.equals(resource.calendarData)) {
                // A weak ETag is turned into an empty string here, so it fails the format check
                // below.
                String etag = etagForIfMatch(resource.etag);
                // Accepts only a strong entity tag: a double-quoted run of ETag characters, with
                // the quote character itself excluded. For example, "\"a1\"" passes, while W/"a1"
                // (emptied above) or an unquoted a1 is refused before any write.
                if (!etag.matches("\\\"[\\x21\\x23-\\x7E\\x80-\\xFF]*\\\"")) {
                    throw new IllegalStateException("CalDAV liefert keinen sicheren ETag für die Aktualisierung.");
                }
                try {
                    dav(settings, "PUT", resource.href, updated, etag, CALENDAR, 200, 201, 204);
                } catch (CalDavHttpException conflict) {
                    // A failed precondition means someone changed the resource in between; the
                    // loop reloads and tries again. All other HTTP errors propagate.
                    if (conflict.statusCode == 412) continue;
                    throw conflict;
                }
            }
            String detail = "";
            if (notify) {
                // Prepare mode builds the reply with the occurrence identity and times, stamps the
                // submission id and returns it without sending; the calendar write above has
                // already happened.
                if (prepareOnly) {
                    MimeMessage reply = prepareReply(settings, null, invitation, status, safeComment,
                            identity, occurrence.startEpochMillis(), occurrence.endEpochMillis());
                    return new SeriesResponse(new InvitationResponseResult(status, ""),
                            encodePreparedReply(reply, submissionId));
                }
                // Passes the protection flag explicitly; a submission whose outcome is unclear
                // throws CalendarReplySubmissionUnknown after the calendar has been updated.
                MimeMessage reply = transmitReply(settings, null, invitation, status, safeComment,
                        identity, occurrence.startEpochMillis(), occurrence.endEpochMillis(), () -> {}, true);
                try {
                    // Uses a fresh IMAP connection; a failed Sent copy only sets the detail
                    // warning, because the message was already accepted.
                    appendToSent(settings, reply);
                } catch (Exception archiveFailure) {
                    detail = sentReplyArchiveWarning();
                }
            }
            return new SeriesResponse(new InvitationResponseResult(status, detail), null);
        }
        // Reached only after three attempts have each ended with a 412 from the PUT.
        throw new IllegalStateException("Der Termin wurde gleichzeitig geändert. Bitte erneut versuchen.");
    }

    /**
     * Returns the single override whose RECURRENCE-ID denotes the same instant as id, or null when
     * none does. The comparison zone is the override's own RECURRENCE-ID TZID when present;
     * otherwise the series zone is used for eight-character date ids and the override's zone for
     * date-times. Two or more matches are ambiguous and throw changedOccurrence.
     */
    private static CalendarInvitation matchingOccurrence(List<CalendarInvitation> events, String id, String zone) {
        List<CalendarInvitation> matches = events.stream()
                .filter(event -> !event.getRecurrenceId().isBlank())
                .filter(event -> {
                    String recurrenceZone = CalendarMailDavService.recurrenceTimeZone(event);
                    if (recurrenceZone.isBlank()) {
                        recurrenceZone = id.length() == 8 ? zone : event.getTimeZoneId();
                    }
                    return CalendarMailDavService.sameRecurrence(
                            event.getRecurrenceId(), recurrenceZone, id, zone);
                }).toList();
        if (matches.size() > 1) throw changedOccurrence();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /**
     * Builds the exception rather than throwing it, so callers can use it with orElseThrow as well
     * as with throw.
     */
    private static IllegalStateException changedOccurrence() {
        return new IllegalStateException("Das ausgewählte Vorkommen hat sich geändert. Bitte prüfe die Einladung erneut.");
    }

    /**
     * Proposes a new time for the whole series: empty recurrence id, zero occurrence times and
     * entireSeries true.
     */
    public InvitationResponseResult proposeNewTime(ConnectionSettings settings, String resourceUrl,
                                                   InvitationResponseStatus status, long proposedStartEpochMillis,
                                                   long proposedEndEpochMillis, String optionalComment) throws Exception {
        return proposeNewTime(settings, resourceUrl, status,
                proposedStartEpochMillis, proposedEndEpochMillis, optionalComment, "", 0L, 0L, true);
    }

    /**
     * Stores TENTATIVE or DECLINED for the event or one occurrence, then mails a COUNTER with the
     * proposed times. A null status also fails the first check, since it equals neither allowed
     * value.
     */
    public InvitationResponseResult proposeNewTime(ConnectionSettings settings, String resourceUrl,
                                                   InvitationResponseStatus status, long proposedStartEpochMillis,
                                                   long proposedEndEpochMillis, String optionalComment,
                                                   String recurrenceId, long occurrenceStartEpochMillis,
                                                   long occurrenceEndEpochMillis, boolean entireSeries)
            throws Exception {
        if (status != InvitationResponseStatus.TENTATIVE && status != InvitationResponseStatus.DECLINED) {
            throw new IllegalArgumentException("Ein neuer Zeitvorschlag ist nur bei vorläufiger Zusage oder Absage möglich.");
        }
        // Equal start and end are rejected as well as reversed ones; the end must be strictly
        // later.
        if (proposedEndEpochMillis <= proposedStartEpochMillis) {
            throw new IllegalArgumentException("Das Ende des Zeitvorschlags muss nach seinem Beginn liegen.");
        }
        String comment = optionalComment == null ? "" : optionalComment.trim();
        if (comment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Die persönliche Antwort ist zu lang.");
        }
        // The status is written before the proposal is sent, the same order as in
        // respondToCalendarEvent.
        CalendarInvitation invitation = storeParticipationStatus(
                settings, required(resourceUrl, "CalDAV-Terminressource"), status, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis, entireSeries);
        // For a series-wide proposal the recurrence id is empty; a failed submission throws, and a
        // failed Sent copy comes back as a warning.
        String warning = sendProposal(settings, invitation, status,
                proposedStartEpochMillis, proposedEndEpochMillis, comment,
                entireSeries ? "" : recurrenceId);
        String detail = "Der neue Zeitvorschlag wurde an den Organisator gesendet.";
        if (!warning.isBlank()) detail += " " + warning;
        return new InvitationResponseResult(status, detail);
    }

    /**
     * Plain load with default transfer encoding, used by storeParticipationStatus.
     */
    private DavItem loadCalendarResource(ConnectionSettings settings, String resourceUrl) throws Exception {
        return loadCalendarResource(settings, resourceUrl, false);
    }

    /**
     * GETs one calendar resource with Basic credentials encoded as UTF-8. Any status other than
     * 200 fails with a message that shows only the code. The returned item keeps the requested URL
     * as href, the ETag header, or "" when it is missing, and the raw body.
     */
    private DavItem loadCalendarResource(ConnectionSettings settings, String resourceUrl,
                                         boolean identityEncoding) throws Exception {
        Request.Builder builder = new Request.Builder()
                        .url(resourceUrl)
                        .header("Authorization", Credentials.basic(
                                settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8))
                        .header("Accept", "text/calendar, */*");
        // With identityEncoding set, the server is asked for an uncompressed representation of the
        // body.
        if (identityEncoding) builder.header("Accept-Encoding", "identity");
        Request request = builder.get().build();
        try (Response response = http.newCall(request).execute()) {
            // The body is read before the status check; try-with-resources closes the response on
            // both paths.
            String body = response.body() == null ? "" : response.body().string();
            if (response.code() != 200) {
                throw new Exception("CalDAV-Termin konnte nicht geladen werden (HTTP "
                        + response.code() + ").");
            }
            return new DavItem(resourceUrl, response.header("ETag", ""), body);
        }
    }

    /** Stores the participation status with the loaded ETag, reloading once after a 412 response. */
    private CalendarInvitation storeParticipationStatus(ConnectionSettings settings, String resourceUrl,
                                                        InvitationResponseStatus status,
                                                        String recurrenceId, long occurrenceStartEpochMillis,
                                                        long occurrenceEndEpochMillis,
                                                        boolean entireSeries) throws Exception {
        // The first load is outside the loop; the loop reloads only after a 412.
        DavItem resource = loadCalendarResource(settings, resourceUrl);
        // Remembers the If-Match value that the server rejected, to compare it with the value
        // obtained by the reload.
        String rejectedMatch = null;
        // Two attempts: the original write, and one retry after a precondition failure.
        for (int attempt = 0; attempt < 2; attempt++) {
            CalendarInvitation invitation = ICalendarInvitationParser.parse(resource.calendarData);
            // Without an organizer there is no one to reply to, so nothing is written.
            if (invitation.getOrganizer().isBlank()) {
                throw new Exception("Dieser Termin enthält keinen Organisator.");
            }
            // Rewrites the raw calendar with the account's status, limited to the given occurrence
            // unless entireSeries is set.
            String stored = InvitationResponseComposer.receivedInvitationCalendar(
                    invitation.getRawCalendar(), settings.getEmailAddress(), status,
                    recurrenceId, occurrenceStartEpochMillis, occurrenceEndEpochMillis,
                    entireSeries);
            // A weak or missing ETag becomes empty, and dav then sends the PUT with no
            // precondition.
            String match = etagForIfMatch(resource.etag);
            // If the reload returns the same ETag that just failed, the retry drops the
            // precondition. For example, "\"7\"" rejected and then reloaded as "\"7\"" leads to a
            // second PUT with no If-Match.
            if (attempt > 0 && !match.isBlank() && match.equals(rejectedMatch)) match = "";
            try {
                // The invitation returned is the one parsed before the write, not the stored
                // result.
                dav(settings, "PUT", resource.href, stored, match, CALENDAR, 200, 201, 204);
                return invitation;
            } catch (CalDavHttpException error) {
                // Any error on the retry, and any non-412 error on the first try, is passed
                // straight to the caller.
                if (attempt != 0 || error.statusCode != 412) throw error;
                rejectedMatch = match;
                resource = loadCalendarResource(settings, resourceUrl);
            }
        }
        throw new IllegalStateException("Der Teilnahmestatus konnte nicht gespeichert werden.");
    }

    /**
     * Trims the header value and returns "" for null or for any weak tag, with the W/ prefix
     * matched in either case. For example, " w/\"x\" " gives "", while "\"x\"" is returned
     * unchanged. If-Match uses strong comparison, so a weak tag cannot be used there.
     */
    static String etagForIfMatch(String etag) {
        String value = etag == null ? "" : etag.trim();
        return value.regionMatches(true, 0, "W/", 0, 2) ? "" : value;
    }

    /**
     * Writes the answered invitation to CalDAV. A recurrence instance is merged into the stored
     * series under a strong If-Match. Anything else replaces the stored event, or is created under
     * a name derived from the UID.
     */
    private void updateCalendar(ConnectionSettings settings, CalendarInvitation invitation, DavItem existing,
                                InvitationResponseStatus status, String confirmedOrganizerChange) throws Exception {
        // With no calendar URL only a decline is allowed; any other status throws here, before
        // respond submits a reply.
        if (settings.getCalendarUrl().isBlank()) {
            // Without a calendar URL only a decline can be completed; the reply is still sent.
            if (status != InvitationResponseStatus.DECLINED) {
                throw new Exception("Für diese Antwort fehlt die CalDAV-Kalender-URL.");
            }
            return;
        }
        // An existing event combined with a recurrence-instance invitation means one override is
        // merged into the stored series rather than replacing it.
        if (existing != null && !invitation.getRecurrenceId().isBlank()) {
            String etag = etagForIfMatch(existing.etag);
            // The merge needs a strong ETag; without one it would overwrite concurrent changes, so
            // it fails before any write.
            if (etag.isBlank()) throw new IllegalStateException("CalDAV liefert keinen sicheren ETag für die Aktualisierung.");
            String occurrence = InvitationResponseComposer.receivedInvitationCalendar(
                    invitation.getRawCalendar(), settings.getEmailAddress(), status);
            // The confirmed organizer change, possibly null, is passed on to the merge.
            String merged = CalendarFileCodec.mergeInvitationOccurrence(
                    existing.calendarData, occurrence, confirmedOrganizerChange);
            dav(settings, "PUT", existing.href,
                    merged, etag, CALENDAR, 200, 201, 204);
            return;
        }
        String stored = InvitationResponseComposer.receivedInvitationCalendar(
                invitation.getRawCalendar(), settings.getEmailAddress(), status);
        if (existing == null) {
            // Builds the resource name from the UID, URL-encoded with '+' turned into %20 and .ics
            // appended. For example, UID "a b/c" becomes "a%20b%2Fc.ics". The "*" match makes dav
            // send If-None-Match: *, so an existing resource with that name is never overwritten.
            String name = URLEncoder.encode(invitation.getUid(), StandardCharsets.UTF_8).replace("+", "%20") + ".ics";
            dav(settings, "PUT", settings.getCalendarUrl() + name,
                    stored, "*", CALENDAR, 200, 201, 204);
        } else {
            // Replaces the stored event, with If-Match carrying the ETag exactly as the REPORT
            // returned it; a blank value makes the PUT unconditional.
            dav(settings, "PUT", existing.href, stored, existing.etag, CALENDAR, 200, 201, 204);
        }
    }

    /**
     * Finds the stored VEVENT with exactly this UID through a CalDAV calendar-query REPORT on the
     * configured calendar. Among the matching responses it keeps the one with the highest
     * SEQUENCE; on a tie, the later response wins because of >=. Returns null when no calendar URL
     * is set or nothing matches.
     */
    private DavItem findByUid(ConnectionSettings settings, String uid) throws Exception {
        if (settings.getCalendarUrl().isBlank()) return null;
        // Escapes &, < and > so the UID is safe as XML element text; quotes need no escaping
        // there.
        String escapedUid = uid.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<c:calendar-query xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                + "<d:prop><d:getetag/><c:calendar-data/></d:prop>"
                + "<c:filter><c:comp-filter name=\"VCALENDAR\"><c:comp-filter name=\"VEVENT\">"
                + "<c:prop-filter name=\"UID\"><c:text-match collation=\"i;octet\">"
                + escapedUid + "</c:text-match></c:prop-filter>"
                + "</c:comp-filter></c:comp-filter></c:filter></c:calendar-query>";
        // Only 207 Multi-Status counts as success; dav adds Depth: 1 for REPORT.
        String xml = dav(settings, "REPORT", settings.getCalendarUrl(), body, null, XML, 207);
        Document document = parseDavDocument(xml);
        // Uses namespace-aware lookup, so any DAV: prefix the server picks is matched.
        NodeList responses = document.getElementsByTagNameNS("DAV:", "response");
        DavItem best = null; int bestSequence = Integer.MIN_VALUE;
        for (int index = 0; index < responses.getLength(); index++) {
            Element response = (Element) responses.item(index);
            String href = firstText(response, "DAV:", "href");
            String etag = firstText(response, "DAV:", "getetag");
            String calendarData = firstText(response, "urn:ietf:params:xml:ns:caldav", "calendar-data");
            // Responses without an href or calendar data, such as property-only or error entries,
            // are skipped.
            if (href.isBlank() || calendarData.isBlank()) continue;
            try {
                CalendarInvitation candidate = ICalendarInvitationParser.parse(calendarData);
                // CalDAV text-match is a substring match, so each hit is re-parsed and compared
                // for exact UID equality. For example, a query for "abc" could also return an
                // event with UID "xabcx", which is dropped here.
                if (candidate.getUid().equals(uid) && (best == null || candidate.getSequence() >= bestSequence)) {
                    // Relative hrefs are resolved against the calendar URL, so later PUTs get an
                    // absolute address.
                    best = new DavItem(resolve(settings.getCalendarUrl(), href), etag, calendarData);
                    bestSequence = candidate.getSequence();
                }
            } catch (Exception ignored) {
                // Continue with other valid events in the same server response.
            }
        }
        return best;
    }

    /** CalDAV REPORT responses have no legitimate DTD or external references. */
    static Document parseDavDocument(String xml) throws Exception {
        // Refuses any text containing a DOCTYPE or ENTITY declaration, matched case-insensitively,
        // before the parser sees it. The factory settings below are a second, best-effort layer. A
        // null input becomes an empty string, which the parser then reports as malformed.
        String source = xml == null ? "" : xml;
        String upper = source.toUpperCase(Locale.ROOT);
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) {
            throw new IllegalArgumentException("Unsichere XML-Deklaration in der CalDAV-Antwort.");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Needed for the getElementsByTagNameNS lookups in findByUid and firstText.
        factory.setNamespaceAware(true);
        // Each feature is applied only if this parser implementation supports it; unsupported
        // names are skipped silently.
        setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        // An empty protocol list blocks all external DTD and schema access, where the factory
        // supports these attributes.
        setAttributeIfSupported(factory, XMLConstants.ACCESS_EXTERNAL_DTD, "");
        setAttributeIfSupported(factory, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try { factory.setXIncludeAware(false); } catch (Exception ignored) {}
        try { factory.setExpandEntityReferences(false); } catch (Exception ignored) {}
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Any external entity still reached resolves to empty input instead of being fetched.
        builder.setEntityResolver((publicId, systemId) -> new org.xml.sax.InputSource(new StringReader("")));
        return builder.parse(new org.xml.sax.InputSource(new StringReader(source)));
    }

    /**
     * Swallows the configuration exception that setFeature throws for an unknown feature name, so
     * parsing still works on other parser implementations.
     */
    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String name, boolean value) {
        try { factory.setFeature(name, value); } catch (Exception ignored) {}
    }

    /**
     * setAttribute reports an unsupported attribute with IllegalArgumentException, the only
     * exception this helper ignores.
     */
    private static void setAttributeIfSupported(DocumentBuilderFactory factory, String name, String value) {
        try { factory.setAttribute(name, value); } catch (IllegalArgumentException ignored) {}
    }

    /**
     * Sends one authenticated CalDAV request and returns the response body. It fails with
     * CalDavHttpException unless the status code is in accepted. A null body sends no request
     * body; a null media type falls back to text/calendar.
     */
    private String dav(ConnectionSettings settings, String method, String url, String body, String match,
                       MediaType mediaType, int... accepted) throws Exception {
        RequestBody requestBody = body == null ? null : RequestBody.create(body, mediaType == null ? CALENDAR : mediaType);
        Request.Builder builder = new Request.Builder()
                .url(url)
                .header("Authorization", Credentials.basic(
                        settings.getCalendarUsername(), settings.getCalendarPassword(), StandardCharsets.UTF_8))
                .header("Accept", "application/xml, text/calendar, */*")
                .method(method, requestBody);
        // Depth 1 restricts the calendar-query to the collection's direct members.
        if ("REPORT".equals(method)) builder.header("Depth", "1");
        // "*" becomes If-None-Match: *, which means create only. Any other non-blank value becomes
        // If-Match, and null or blank sends no precondition.
        if (match != null && !match.isBlank()) builder.header("*".equals(match) ? "If-None-Match" : "If-Match", match);
        try (Response response = http.newCall(builder.build()).execute()) {
            boolean success = false;
            // Checks the code against every accepted value; with no accepted values, every request
            // fails.
            for (int code : accepted) if (response.code() == code) success = true;
            // The body is read even when the request fails, but it is not used in the exception.
            String responseBody = response.body() == null ? "" : response.body().string();
            if (!success) {
                // Only the method and status code go into the error message.
                throw new CalDavHttpException(method, response.code());
            }
            return responseBody;
        }
    }

    /**
     * Carries the HTTP status so callers can react to a 412 precondition failure while other codes
     * propagate.
     */
    private static final class CalDavHttpException extends Exception {
        final int statusCode;
        CalDavHttpException(String method, int statusCode) {
            super("CalDAV " + method + " ist fehlgeschlagen (HTTP " + statusCode + ").");
            this.statusCode = statusCode;
        }
    }

    /**
     * One calendar resource: its absolute URL, its ETag as received (possibly weak or empty) and
     * its iCalendar text.
     */
    private static final class DavItem {
        final String href;
        final String etag;
        final String calendarData;
        DavItem(String href, String etag, String calendarData) {
            this.href = href; this.etag = etag; this.calendarData = calendarData;
        }
    }

    /**
     * Subject, plus the full RFC 822 message including the submission header, encoded as standard
     * Base64 for later submission by the caller.
     */
    public record PreparedReply(String subject, String encodedMime) {}

    /**
     * Builds a COUNTER for raw calendar text without touching CalDAV; the status is always
     * TENTATIVE. The account must be an attendee and not the organizer, and the UID and organizer
     * must be present. A null recurrence id means the whole event.
     */
    public PreparedReply prepareCalendarProposal(ConnectionSettings settings, String rawCalendar,
                                                 long start, long end, String optionalComment,
                                                 String recurrenceId, String submissionId)
            throws Exception {
        CalendarInvitation invitation = ICalendarInvitationParser.parse(rawCalendar);
        String participant = settings.getEmailAddress();
        String comment = optionalComment == null ? "" : optionalComment.trim();
        // One combined message covers invalid times, an over-long comment and an unsuitable event,
        // so the caller cannot tell these cases apart.
        if (end <= start || comment.length() > MAX_COMMENT_LENGTH || invitation.getUid().isBlank()
                || invitation.getOrganizer().isBlank()
                || invitation.getOrganizer().equalsIgnoreCase(participant)
                || invitation.getAttendees().stream().noneMatch(participant::equalsIgnoreCase)) {
            throw new IllegalArgumentException("Der Termin kann mit diesem E-Mail-Konto nicht beantwortet werden.");
        }
        return encodePreparedReply(prepareProposal(settings, invitation, InvitationResponseStatus.TENTATIVE,
                start, end, comment, recurrenceId == null ? "" : recurrenceId), submissionId);
    }

    /** Prepares a reply for the account's own address without sending it. */
    public PreparedReply prepareCalendarReply(ConnectionSettings settings, String rawCalendar,
                                              InvitationResponseStatus status, String optionalComment,
                                              String submissionId) throws Exception {
        // Replies as the account's configured address.
        return prepareCalendarReply(settings.getEmailAddress(), rawCalendar, status, optionalComment,
                submissionId);
    }

    /**
     * Wraps a single calendar and status in the multi-component form.
     */
    public PreparedReply prepareCalendarReply(String participant, String rawCalendar,
                                              InvitationResponseStatus status, String optionalComment,
                                              String submissionId) throws Exception {
        return prepareCalendarReplies(participant, List.of(new CalendarReplyComponent(rawCalendar, status)),
                optionalComment, submissionId);
    }

    /**
     * One calendar text to answer and the status to reply with for it.
     */
    public record CalendarReplyComponent(String calendar, InvitationResponseStatus status) {}

    /** Builds one METHOD:REPLY message for up to 4096 components of the same invitation. */
    public PreparedReply prepareCalendarReplies(String participant,
                                                List<CalendarReplyComponent> components,
                                                String optionalComment,
                                                String submissionId) throws Exception {
        // Validates the inputs, then checks that every component is a single event from the same
        // invitation, with no series master or occurrence appearing twice. It builds the normal
        // single reply from the first component. With more than one component, it swaps in a
        // combined calendar, a per-component summary text and a plural subject.
        String comment = optionalComment == null ? "" : optionalComment.trim();
        // Between 1 and 4096 components are accepted; a blank participant or an over-long comment
        // fails the same way.
        if (participant == null || participant.isBlank() || components == null || components.isEmpty()
                || components.size() > 4096 || comment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Der Termin kann mit diesem E-Mail-Konto nicht beantwortet werden.");
        }
        java.util.ArrayList<InvitationResponseComposer.ReplyComponent> replies = new java.util.ArrayList<>();
        for (CalendarReplyComponent component : components) {
            if (component == null || component.status() == null) {
                throw new IllegalArgumentException("Ungültige Terminantwort.");
            }
            // Each component must parse to exactly one event; a calendar with several VEVENTs is
            // refused, not split.
            List<CalendarInvitation> parsed = ICalendarInvitationParser.parseAll(component.calendar(), true);
            if (parsed.size() != 1) {
                throw new IllegalArgumentException("Eine Antwortkomponente muss genau einen Termin enthalten.");
            }
            CalendarInvitation invitation = parsed.get(0);
            // The participant must appear exactly once among the attendees, ignoring case, so each
            // reply targets one attendee line, and it must not be the organizer.
            if (invitation.getUid().isBlank() || invitation.getOrganizer().isBlank()
                    || invitation.getOrganizer().equalsIgnoreCase(participant)
                    || invitation.getAttendees().stream().filter(participant::equalsIgnoreCase).count() != 1) {
                throw new IllegalArgumentException("Der Termin kann mit diesem E-Mail-Konto nicht beantwortet werden.");
            }
            // Later components must share the first one's UID and organizer. A component is a
            // duplicate if it is a second series master (empty recurrence id) or an override at
            // the same instant as an earlier one, compared in each component's own occurrence
            // zone.
            if (!replies.isEmpty()) {
                CalendarInvitation first = replies.get(0).invitation();
                if (!first.getUid().equals(invitation.getUid())
                        || !first.getOrganizer().equalsIgnoreCase(invitation.getOrganizer())
                        || replies.stream().anyMatch(old -> old.invitation().getRecurrenceId().isEmpty()
                        ? invitation.getRecurrenceId().isEmpty()
                        : !invitation.getRecurrenceId().isEmpty()
                        && CalendarMailDavService.sameRecurrence(
                                old.invitation().getRecurrenceId(),
                                CalendarMailDavService.occurrenceTimeZone(old.invitation()),
                                invitation.getRecurrenceId(),
                                CalendarMailDavService.occurrenceTimeZone(invitation)))) {
                    throw new IllegalArgumentException("Die Antwortkomponenten gehören nicht eindeutig zu derselben Einladung.");
                }
            }
            replies.add(new InvitationResponseComposer.ReplyComponent(invitation, component.status()));
        }
        // The first component sets the recipient, the threading-free headers and the summary for
        // the whole message.
        CalendarInvitation invitation = replies.get(0).invitation();
        MimeMessage reply = prepareReply(participant, null, invitation, replies.get(0).status(), comment,
                invitation.getRecurrenceId(), invitation.getStartEpochMillis(), invitation.getEndEpochMillis());
        if (replies.size() > 1) {
            String calendar = InvitationResponseComposer.replies(replies, participant, comment);
            // The content is the multipart/alternative set by prepareReply, with plain text at
            // index 0 and the calendar at index 1.
            MimeMultipart content = (MimeMultipart) reply.getContent();
            BodyPart calendarPart = content.getBodyPart(1);
            // Only the data is replaced; the Content-Class header set by prepareReply stays on
            // this part.
            calendarPart.setDataHandler(new DataHandler(new ByteArrayDataSource(
                    calendar.getBytes(StandardCharsets.UTF_8), "text/calendar; charset=UTF-8; method=REPLY")));
            // Lists each component on its own line, with "Serie" for the master and the recurrence
            // id for each occurrence.
            StringBuilder text = new StringBuilder(participant).append(" hat die Einladung „")
                    .append(invitation.getSummary()).append("“ beantwortet:\n");
            for (InvitationResponseComposer.ReplyComponent response : replies) {
                text.append(response.invitation().getRecurrenceId().isEmpty() ? "Serie"
                        : response.invitation().getRecurrenceId())
                        .append(": ").append(InvitationResponseComposer.responseLabel(response.status())).append('\n');
            }
            if (!comment.isBlank()) text.append('\n').append(comment);
            ((MimeBodyPart) content.getBodyPart(0)).setText(text.toString(), StandardCharsets.UTF_8.name());
            reply.setSubject("Terminantworten: " + invitation.getSummary(), StandardCharsets.UTF_8.name());
        }
        // Stamps the submission id and serialises the finished message.
        return encodePreparedReply(reply, submissionId);
    }

    /**
     * Sets the submission id header, then calls saveChanges so the MIME headers are updated before
     * the message is written. Returns the subject and the Base64 text of the written bytes. A
     * blank submission id throws here.
     */
    private static PreparedReply encodePreparedReply(MimeMessage reply, String submissionId) throws Exception {
        reply.setHeader("X-MOrga-Submission-ID", required(submissionId, "Versand-ID"));
        reply.saveChanges();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        reply.writeTo(bytes);
        return new PreparedReply(reply.getSubject(), Base64.getEncoder().encodeToString(bytes.toByteArray()));
    }

    /**
     * Stores the participation status in CalDAV and returns the encoded reply without sending it.
     */
    public PreparedReply prepareCalendarEventReply(ConnectionSettings settings, String resourceUrl,
                                                   InvitationResponseStatus status, String optionalComment,
                                                   String recurrenceId, long occurrenceStartEpochMillis,
                                                   long occurrenceEndEpochMillis, boolean entireSeries,
                                                   String submissionId) throws Exception {
        // Checked before the status is stored, so a missing submission id never leaves a calendar
        // change without a prepared reply.
        required(submissionId, "Versand-ID");
        if (status == null) throw new IllegalArgumentException("Antwortstatus fehlt.");
        String comment = optionalComment == null ? "" : optionalComment.trim();
        if (comment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Die persönliche Antwort ist zu lang.");
        }
        CalendarInvitation invitation = storeParticipationStatus(
                settings, required(resourceUrl, "CalDAV-Terminressource"), status, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis, entireSeries);
        MimeMessage reply = prepareReply(settings, null, invitation, status, comment,
                entireSeries ? "" : recurrenceId,
                entireSeries ? invitation.getStartEpochMillis() : occurrenceStartEpochMillis,
                entireSeries ? invitation.getEndEpochMillis() : occurrenceEndEpochMillis);
        return encodePreparedReply(reply, submissionId);
    }

    /**
     * Stores TENTATIVE or DECLINED and returns an encoded COUNTER without sending it.
     */
    public PreparedReply prepareCalendarEventProposal(ConnectionSettings settings, String resourceUrl,
                                                      InvitationResponseStatus status,
                                                      long proposedStartEpochMillis,
                                                      long proposedEndEpochMillis, String optionalComment,
                                                      String recurrenceId,
                                                      long occurrenceStartEpochMillis,
                                                      long occurrenceEndEpochMillis,
                                                      boolean entireSeries,
                                                      String submissionId) throws Exception {
        // Checked first, for the same reason as in prepareCalendarEventReply: nothing is written
        // without a submission id.
        required(submissionId, "Versand-ID");
        if (status != InvitationResponseStatus.TENTATIVE && status != InvitationResponseStatus.DECLINED) {
            throw new IllegalArgumentException("Ein neuer Zeitvorschlag ist nur bei vorläufiger Zusage oder Absage möglich.");
        }
        if (proposedEndEpochMillis <= proposedStartEpochMillis) {
            throw new IllegalArgumentException("Das Ende des Zeitvorschlags muss nach seinem Beginn liegen.");
        }
        String comment = optionalComment == null ? "" : optionalComment.trim();
        if (comment.length() > MAX_COMMENT_LENGTH) {
            throw new IllegalArgumentException("Die persönliche Antwort ist zu lang.");
        }
        CalendarInvitation invitation = storeParticipationStatus(
                settings, required(resourceUrl, "CalDAV-Terminressource"), status, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis, entireSeries);
        return encodePreparedReply(prepareProposal(settings, invitation, status,
                proposedStartEpochMillis, proposedEndEpochMillis, comment,
                entireSeries ? "" : recurrenceId), submissionId);
    }

    /**
     * Submits the reply with unconfirmed-submission protection and then copies it to Sent over a
     * new IMAP connection. Returns "" on full success, or the archive warning when only the copy
     * failed.
     */
    private String sendReply(ConnectionSettings settings, Message original, CalendarInvitation invitation,
                             InvitationResponseStatus status, String comment,
                             String recurrenceId, long occurrenceStartEpochMillis,
                             long occurrenceEndEpochMillis)
            throws Exception {
        // A submission failure throws from here; the Sent copy is attempted only after the server
        // has accepted the message.
        MimeMessage reply = transmitReply(settings, original, invitation, status, comment,
                recurrenceId, occurrenceStartEpochMillis, occurrenceEndEpochMillis, () -> {});

        // The reply was already submitted; a failed Sent-folder copy only yields a warning.
        try {
            appendToSent(settings, reply);
            return "";
        } catch (Exception ignored) {
            return sentReplyArchiveWarning();
        }
    }

    private MimeMessage transmitReply(
            ConnectionSettings settings,
            Message original,
            CalendarInvitation invitation,
            InvitationResponseStatus status,
            String comment,
            String recurrenceId,
            long occurrenceStartEpochMillis,
            long occurrenceEndEpochMillis,
            Runnable onReplySent) throws Exception {
        // Defaults the protection flag to true.
        return transmitReply(settings, original, invitation, status, comment, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis, onReplySent, true);
    }

    /**
     * Builds the reply first, so composition errors happen before any SMTP connection is made. It
     * then connects, submits and runs the callback. The transport is closed in every case, and the
     * built message is returned for archiving.
     */
    private MimeMessage transmitReply(
            ConnectionSettings settings,
            Message original,
            CalendarInvitation invitation,
            InvitationResponseStatus status,
            String comment,
            String recurrenceId,
            long occurrenceStartEpochMillis,
            long occurrenceEndEpochMillis,
            Runnable onReplySent,
            boolean protectUnconfirmedSubmission) throws Exception {
        MimeMessage reply = prepareReply(settings, original, invitation, status, comment, recurrenceId,
                occurrenceStartEpochMillis, occurrenceEndEpochMillis);
        Transport transport = null;
        try {
            transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
            SmtpTransport.connect(transport, settings);
            // The protection flag decides whether an unclear SMTP failure becomes
            // CalendarReplySubmissionUnknown or is rethrown as is.
            submitCalendarMessage(transport, reply, protectUnconfirmedSubmission);
            try {
                // Runs only after the server accepted the message; a RuntimeException from it is
                // swallowed, while an Error still propagates.
                onReplySent.run();
            } catch (RuntimeException ignored) {
                // A failing callback must not turn a submitted reply into an error.
            }
        } finally {
            closeQuietly(transport);
        }
        return reply;
    }

    /**
     * Sends to every recipient on the message. With protection on, a MessagingException that is
     * not a clear SMTP rejection becomes CalendarReplySubmissionUnknown with the original
     * exception as cause. Otherwise the original exception is rethrown.
     */
    static void submitCalendarMessage(Transport transport,
                                      MimeMessage reply,
                                      boolean protectUnconfirmedSubmission) throws Exception {
        try {
            transport.sendMessage(reply, reply.getAllRecipients());
        } catch (MessagingException sendFailure) {
            if (protectUnconfirmedSubmission && !smtpRejectedSubmission(sendFailure)) {
                throw new CalendarReplySubmissionUnknown(sendFailure);
            }
            throw sendFailure;
        }
    }

    /**
     * Counts a failure as a definite rejection only when it carries a 4xx or 5xx SMTP code. The
     * code comes from SMTPSendFailedException, or else from a chained SMTPAddressFailedException,
     * and is 0 otherwise. For example, a 550 gives true, while a dropped connection has no code,
     * gives false, and so counts as unknown.
     */
    private static boolean smtpRejectedSubmission(MessagingException failure) {
        if (failure instanceof SendFailedException partial
                && partial.getValidSentAddresses() != null
                && partial.getValidSentAddresses().length > 0) {
            return false; // At least one recipient may already have been accepted.
        }
        int code = failure instanceof SMTPSendFailedException submission
                ? submission.getReturnCode()
                : failure.getNextException() instanceof SMTPAddressFailedException recipient
                ? recipient.getReturnCode() : 0;
        return code >= 400 && code < 600;
    }

    private MimeMessage prepareReply(
            ConnectionSettings settings,
            Message original,
            CalendarInvitation invitation,
            InvitationResponseStatus status,
            String comment,
            String recurrenceId,
            long occurrenceStartEpochMillis,
            long occurrenceEndEpochMillis) throws Exception {
        return prepareReply(settings.getEmailAddress(), original, invitation, status, comment,
                recurrenceId, occurrenceStartEpochMillis, occurrenceEndEpochMillis);
    }

    /**
     * Builds a multipart/alternative reply from the participant to the organizer. It holds a short
     * plain-text summary and the iCalendar REPLY from InvitationResponseComposer, and its subject
     * is prefixed with the response label.
     */
    private MimeMessage prepareReply(
            String participant,
            Message original,
            CalendarInvitation invitation,
            InvitationResponseStatus status,
            String comment,
            String recurrenceId,
            long occurrenceStartEpochMillis,
            long occurrenceEndEpochMillis) throws Exception {
        String label = InvitationResponseComposer.responseLabel(status);
        // The plain-text part states who answered, which invitation, and the response label; a
        // non-blank comment follows under its own heading.
        String text = participant + " hat die Einladung „" + invitation.getSummary()
                + "“ beantwortet: " + label + ".";
        if (!comment.isBlank()) text += "\n\nPersönliche Nachricht:\n" + comment;
        String ics = InvitationResponseComposer.reply(invitation, participant, status, comment,
                recurrenceId, occurrenceStartEpochMillis, occurrenceEndEpochMillis);

        // A new Session only gives the message a context; sending goes through the separate SMTP
        // transport.
        Session session = Session.getInstance(mailProperties());
        MimeMessage reply = new MimeMessage(session);
        reply.setFrom(new InternetAddress(participant));
        // Strict address parsing: an organizer value that is not a valid address throws
        // AddressException, and nothing is sent.
        reply.addRecipient(Message.RecipientType.TO,
                new InternetAddress(invitation.getOrganizer(), true));
        reply.setSubject(label + ": " + invitation.getSummary(), StandardCharsets.UTF_8.name());
        reply.setSentDate(new java.util.Date());
        // Threading headers are added only on the mail-driven path, where the original message
        // exists, and only if it has a non-blank Message-ID.
        if (original != null) {
            String[] messageIdHeaders = original.getHeader("Message-ID");
            String originalMessageId = messageIdHeaders == null || messageIdHeaders.length == 0
                    ? null : messageIdHeaders[0];
            if (originalMessageId != null && !originalMessageId.isBlank()) {
                reply.setHeader("In-Reply-To", originalMessageId);
                reply.setHeader("References", originalMessageId);
            }
        }

        // Plain text must stay at index 0 and the calendar at index 1, because
        // prepareCalendarReplies replaces parts by those positions.
        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText(text, StandardCharsets.UTF_8.name());
        alternative.addBodyPart(plain);
        MimeBodyPart calendar = new MimeBodyPart();
        // The method=REPLY parameter in the content type marks the part as an iCalendar reply.
        calendar.setDataHandler(new DataHandler(
                new ByteArrayDataSource(ics.getBytes(StandardCharsets.UTF_8),
                        "text/calendar; charset=UTF-8; method=REPLY")));
        // Content-Class marks the part as a calendar message, in addition to the text/calendar
        // content type.
        calendar.setHeader("Content-Class", "urn:content-classes:calendarmessage");
        alternative.addBodyPart(calendar);
        reply.setContent(alternative);
        return reply;
    }

    /**
     * Tells the user the reply has already gone out and should not be sent again.
     */
    private static String sentReplyArchiveWarning() {
        return "Die gesendete Antwort konnte nicht zusätzlich im Ordner ‚Gesendet‘ gespeichert werden; "
                + "bitte nicht erneut senden.";
    }

    /**
     * Sends a COUNTER with unconfirmed-submission protection and no callback. The transport is
     * closed before the Sent copy is attempted; a failed copy returns a warning, and a failed
     * submission throws.
     */
    private String sendProposal(
            ConnectionSettings settings,
            CalendarInvitation invitation,
            InvitationResponseStatus status,
            long proposedStartEpochMillis,
            long proposedEndEpochMillis,
            String comment,
            String recurrenceId) throws Exception {
        MimeMessage reply = prepareProposal(settings, invitation, status,
                proposedStartEpochMillis, proposedEndEpochMillis, comment, recurrenceId);

        Transport transport = null;
        try {
            transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
            SmtpTransport.connect(transport, settings);
            submitCalendarMessage(transport, reply, true);
        } finally {
            closeQuietly(transport);
        }
        try {
            appendToSent(settings, reply);
            return "";
        } catch (Exception ignored) {
            return "Der Zeitvorschlag wurde gesendet, konnte aber nicht im Ordner ‚Gesendet‘ gespeichert werden.";
        }
    }

    /**
     * Same structure as prepareReply, but the calendar part carries an iCalendar COUNTER with the
     * proposed times, the sender is always the account address, and there are no threading
     * headers.
     */
    private MimeMessage prepareProposal(
            ConnectionSettings settings,
            CalendarInvitation invitation,
            InvitationResponseStatus status,
            long proposedStartEpochMillis,
            long proposedEndEpochMillis,
            String comment,
            String recurrenceId) throws Exception {
        String text = settings.getEmailAddress() + " schlägt für „" + invitation.getSummary()
                + "“ eine neue Zeit vor.";
        if (!comment.isBlank()) text += "\n\nPersönliche Nachricht:\n" + comment;
        String ics = InvitationResponseComposer.counter(invitation, settings.getEmailAddress(),
                status, proposedStartEpochMillis, proposedEndEpochMillis, comment, recurrenceId);

        Session session = Session.getInstance(mailProperties());
        MimeMessage reply = new MimeMessage(session);
        reply.setFrom(new InternetAddress(settings.getEmailAddress()));
        reply.addRecipient(Message.RecipientType.TO,
                new InternetAddress(invitation.getOrganizer(), true));
        reply.setSubject("Neuer Zeitvorschlag: " + invitation.getSummary(),
                StandardCharsets.UTF_8.name());
        reply.setSentDate(new java.util.Date());

        MimeMultipart alternative = new MimeMultipart("alternative");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText(text, StandardCharsets.UTF_8.name());
        alternative.addBodyPart(plain);
        MimeBodyPart calendar = new MimeBodyPart();
        calendar.setDataHandler(new DataHandler(
                new ByteArrayDataSource(ics.getBytes(StandardCharsets.UTF_8),
                        "text/calendar; charset=UTF-8; method=COUNTER")));
        calendar.setHeader("Content-Class", "urn:content-classes:calendarmessage");
        alternative.addBodyPart(calendar);
        reply.setContent(alternative);
        return reply;
    }

    /**
     * Opens a separate IMAP connection just for the Sent copy and always closes it, for callers
     * that hold no open store.
     */
    private void appendToSent(ConnectionSettings settings, MimeMessage message) throws Exception {
        Store store = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            appendToSent(store, settings, message);
        } finally {
            closeQuietly(store);
        }
    }

    /**
     * Finds the Sent folder by its role, marks the message as seen so the archived copy shows as
     * read, and appends it. Closes the folder afterwards only if the lookup left it open.
     */
    private void appendToSent(Store store, ConnectionSettings settings, MimeMessage message) throws Exception {
        Folder sent = null;
        try {
            sent = ImapMailboxRoles.find(store, settings, MailboxRole.SENT);
            if (sent == null) throw new Exception("Kein Gesendet-Ordner gefunden.");
            message.setFlag(Flags.Flag.SEEN, true);
            sent.appendMessages(new Message[]{message});
        } finally {
            closeQuietly(sent, false);
        }
    }

    /**
     * Marks the invitation as seen and files it according to the post-process setting:
     * keep, move to trash, or move to the chosen target folder.
     * Returns true only if the message was moved.
     */
    static boolean finishInvitation(IMAPStore store, ConnectionSettings settings, IMAPFolder source,
                                    Message message, InvitationPostProcess postProcess,
                                    String targetFolder) throws Exception {
        // SEEN is set first, so the invitation is marked read even when it stays where it is or
        // the move then fails.
        message.setFlag(Flags.Flag.SEEN, true);
        // Keeping the message means nothing is moved, so the result is false.
        if (postProcess == InvitationPostProcess.KEEP_IN_INBOX) return false;
        Folder destination;
        if (postProcess == InvitationPostProcess.MOVE_TO_TRASH) {
            destination = ImapMailboxRoles.find(store, settings, MailboxRole.TRASH);
            if (destination == null) throw new Exception("Es wurde kein Papierkorb zum Ablegen der Terminmail gefunden.");
        } else {
            String requested = required(targetFolder, "Zielordner für beantwortete Einladungen");
            // The target name is resolved from the root folder, so it is treated as a full folder
            // path and not relative to the source.
            destination = store.getDefaultFolder().getFolder(requested);
            // The target must exist and be able to hold messages; a folder that holds only
            // subfolders is refused.
            if (!destination.exists() || (destination.getType() & Folder.HOLDS_MESSAGES) == 0) {
                throw new Exception("Der gewählte Zielordner für beantwortete Einladungen wurde nicht gefunden.");
            }
        }
        // If the destination is the source folder itself, nothing is moved and the result is
        // false.
        if (ImapMailboxRoles.samePath(source.getFullName(), destination.getFullName())) return false;
        ImapMessageActionService.moveSingleMessage(store, source, message, destination);
        return true;
    }

    /**
     * Returns the trimmed text of the first descendant with this namespace and local name, or ""
     * when there is none.
     */
    private static String firstText(Element root, String namespace, String name) {
        NodeList nodes = root.getElementsByTagNameNS(namespace, name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * Resolves per URI rules: a path-absolute href keeps the base's scheme and host, and an
     * absolute href is returned unchanged.
     */
    private static String resolve(String base, String href) {
        return URI.create(base).resolve(href).toString();
    }

    /**
     * IMAP-over-SSL settings shared by every Session here. Peek mode fetches message bodies
     * without setting SEEN as a side effect; SEEN is set explicitly in finishInvitation.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.peek", "true");
        return properties;
    }

    /**
     * Accepts only a decimal value of at least 1 after trimming; "0", "-5", "abc" and values
     * beyond the long range give "invalid UID". A blank value throws from required with its own
     * message, which this catch does not intercept.
     */
    private static long positiveUid(String value) {
        try {
            long uid = Long.parseLong(required(value, "IMAP-UID"));
            if (uid < 1) throw new NumberFormatException();
            return uid;
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Die IMAP-UID ist ungültig.");
        }
    }

    /**
     * Trims the value and rejects null or blank with a message naming the missing field; returns
     * the trimmed value.
     */
    private static String required(String value, String label) {
        String result = value == null ? "" : value.trim();
        if (result.isBlank()) throw new IllegalArgumentException(label + " fehlt.");
        return result;
    }

    /**
     * Joins two warnings with one space; a null or blank current warning yields the addition
     * alone.
     */
    private static String appendWarning(String current, String addition) {
        return current == null || current.isBlank() ? addition : current + " " + addition;
    }

    /**
     * Closes only an open folder and ignores errors; every call here passes false, so no messages
     * are expunged.
     */
    private static void closeQuietly(Folder folder, boolean expunge) {
        try { if (folder != null && folder.isOpen()) folder.close(expunge); } catch (Exception ignored) {}
    }

    /**
     * Closes only a connected store and ignores errors, so cleanup never hides the exception that
     * triggered it.
     */
    private static void closeQuietly(Store store) {
        try { if (store != null && store.isConnected()) store.close(); } catch (Exception ignored) {}
    }

    /**
     * Closes only a connected transport and ignores errors; a null transport, left when creation
     * failed, is skipped.
     */
    private static void closeQuietly(Transport transport) {
        try { if (transport != null && transport.isConnected()) transport.close(); } catch (Exception ignored) {}
    }
}
