/*
 * Serves single-message requests against an IMAP folder: parsing one message, downloading one
 * attachment part, or parsing an attachment as an embedded message. Each request goes through
 * withMessage. It opens a session, store and read-only folder, checks that the folder's
 * UIDVALIDITY equals the expected one, and looks up the UID. It then fetches content info, runs
 * the supplied action on the message, and closes everything. A mismatched generation or a missing
 * UID makes withMessage return null, which load and downloadAttachment turn into an error and
 * loadIfCurrent passes on. Attachment bytes that must be held in memory are capped at 32 MiB.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Loads single messages and attachments on demand from an IMAP folder. */
public final class ImapMessageContentReader {
    private static final int IO_TIMEOUT_MS = 20_000;

    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes, the most loadAttachmentBytes will buffer.
     */
    private static final int MAX_ATTACHED_MESSAGE_BYTES = 32 * 1024 * 1024;

    /**
     * Asked once per connection; sockets.configure and ImapTransport.create add entries to the
     * returned object.
     */
    private final Supplier<Properties> sessionProperties;

    /** Creates the reader with the default IMAP session properties. */
    public ImapMessageContentReader() {
        this(ImapMessageContentReader::mailProperties);
    }

    ImapMessageContentReader(Supplier<Properties> sessionProperties) {
        this.sessionProperties = sessionProperties;
    }

    public MessageContent loadAttachedMessage(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            String partSectionId,
            String fileName,
            String mimeType,
            long expectedUidValidity,
            Runnable checkActive,
            ImapDownloadSockets sockets) throws Exception {
        // The attachment is first buffered under the size cap, then parsed as a message.
        return parseAttachedMessage(loadAttachmentBytes(
                settings, folderId, messageUid, partSectionId, fileName, mimeType,
                expectedUidValidity, checkActive, sockets));
    }

    public byte[] loadAttachmentBytes(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            String partSectionId,
            String fileName,
            String mimeType,
            long expectedUidValidity,
            Runnable checkActive,
            ImapDownloadSockets sockets) throws Exception {
        AttachmentBytes output = new AttachmentBytes(MAX_ATTACHED_MESSAGE_BYTES);
        downloadAttachment(settings, folderId, messageUid, partSectionId, fileName,
                mimeType, output, expectedUidValidity, checkActive, sockets);
        // Runs once more after the transfer so a cancellation signalled at the very end is still
        // seen before the bytes are returned.
        checkActive.run();
        return output.bytes();
    }

    /**
     * In-memory sink that rejects any write that would push the total past the limit; bytes
     * written before the failing write stay buffered.
     */
    static final class AttachmentBytes extends OutputStream {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final int limit;

        AttachmentBytes(int limit) {
            this.limit = limit;
        }

        private void checkSize(int length) throws IOException {
            // Compared as length against the remaining room, which avoids int overflow. Example:
            // limit 10 with 8 bytes stored rejects a 3-byte write, since 3 > 2.
            if (length > limit - output.size()) {
                throw new IOException("Attachment exceeds its size limit.");
            }
        }

        @Override
        public void write(int value) throws IOException {
            checkSize(1);
            output.write(value);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            // Invalid offset or length fails with an index error before the size check runs.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            checkSize(length);
            output.write(bytes, offset, length);
        }

        byte[] bytes() {
            return output.toByteArray();
        }
    }

    @FunctionalInterface
    private interface MessageAction<T> {
        T run(Message message) throws Exception;
    }

    static MessageContent parseAttachedMessage(byte[] content) throws Exception {
        MimeMessage message = new MimeMessage(
                Session.getInstance(new Properties()), new ByteArrayInputStream(content));
        // Content with none of these four headers is rejected, so an ordinary file is not shown as
        // an email.
        if (message.getHeader("From") == null && message.getHeader("Subject") == null
                && message.getHeader("Date") == null && message.getHeader("Message-ID") == null) {
            throw new java.io.IOException("The attachment does not contain email headers.");
        }
        return MimeMessageParser.parseDraft(message);
    }

    /** Loads one message and embeds remote images when requested or for additional image domains. */
    public MessageContent load(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            boolean loadRemoteImages,
            Set<String> additionalImageDomains,
            long expectedUidValidity) throws Exception {
        MessageContent result = withMessage(
                settings,
                folderId,
                messageUid,
                expectedUidValidity,
                MimeMessageParser::parse);
        // Null means a generation mismatch or a missing UID.
        if (result == null) {
            throw messageUnavailable();
        }
        // Embedding runs when remote images are requested or when at least one extra domain is
        // given; otherwise the parsed content is returned as is.
        return loadRemoteImages
                || (additionalImageDomains != null && !additionalImageDomains.isEmpty())
                ? RemoteImageEmbedder.embed(
                        result, additionalImageDomains, loadRemoteImages)
                : result;
    }

    /**
     * Works only on content already loaded and opens no IMAP connection.
     */
    public MessageContent loadRemoteImages(
            MessageContent content,
            boolean includeSenderImages,
            Set<String> additionalDomains,
            Consumer<MessageContent> imageArrived,
            Runnable checkActive) {
        return RemoteImageEmbedder.embed(
                content, additionalDomains, includeSenderImages, imageArrived, checkActive);
    }

    /**
     * Returns null instead of throwing when the folder generation changed or the UID no longer
     * exists.
     */
    public MessageContent loadIfCurrent(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            long expectedUidValidity) throws Exception {
        return withMessage(
                settings,
                folderId,
                messageUid,
                expectedUidValidity,
                MimeMessageParser::parse);
    }

    public void downloadAttachment(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            String attachmentId,
            String fileName,
            String mimeType,
            OutputStream output,
            long expectedUidValidity) throws Exception {
        // Uses a no-op cancellation check.
        downloadAttachment(
                settings, folderId, messageUid, attachmentId, fileName, mimeType,
                output, expectedUidValidity, () -> { });
    }

    public void downloadAttachment(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            String attachmentId,
            String fileName,
            String mimeType,
            OutputStream output,
            long expectedUidValidity,
            Runnable checkActive) throws Exception {
        // Passes no socket configuration, so the session properties stay unchanged.
        downloadAttachment(settings, folderId, messageUid, attachmentId, fileName,
                mimeType, output, expectedUidValidity, checkActive, null);
    }

    /** Writes one attachment part to the output; checkActive may abort the download. */
    public void downloadAttachment(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            String attachmentId,
            String fileName,
            String mimeType,
            OutputStream output,
            long expectedUidValidity,
            Runnable checkActive,
            ImapDownloadSockets sockets) throws Exception {
        // Cancellation is checked before connecting; socket settings must be in the properties
        // before the session is created from them.
        checkActive.run();
        Properties properties = sessionProperties.get();
        if (sockets != null) {
            sockets.configure(properties);
        }
        Boolean found = withMessage(
                settings,
                folderId,
                messageUid,
                expectedUidValidity,
                properties,
                message -> {
                    MimeMessageParser.writeAttachment(
                            message, attachmentId, fileName, mimeType, output, checkActive);
                    return true;
                });
        // Null only comes from withMessage when the message was not found, since the action itself
        // always returns true.
        if (found == null) {
            throw messageUnavailable();
        }
    }

    private <T> T withMessage(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            long expectedUidValidity,
            MessageAction<T> action) throws Exception {
        return withMessage(
                settings, folderId, messageUid, expectedUidValidity,
                sessionProperties.get(), action);
    }

    /**
     * Validates the generation, folder name and UID before connecting, so bad input fails without
     * network traffic.
     */
    private <T> T withMessage(
            ConnectionSettings settings,
            String folderId,
            String messageUid,
            long expectedUidValidity,
            Properties properties,
            MessageAction<T> action) throws Exception {
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        String mailboxName = required(folderId, "IMAP-Ordner");
        long uid = positiveUid(messageUid);
        Store store = null;
        Folder folder = null;
        try {
            Session session = Session.getInstance(properties);
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            folder = store.getFolder(mailboxName);
            if (!folder.exists()) {
                throw new Exception("Der IMAP-Ordner wurde nicht gefunden: " + mailboxName);
            }
            // Opened read-only so fetching content leaves the IMAP \Seen flag alone.
            folder.open(Folder.READ_ONLY);
            if (!(folder instanceof UIDFolder uidFolder)) {
                throw new Exception(
                        "Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
            }
            // Null when UIDVALIDITY differs from the expected value or the UID has no message.
            Message message = findMessage(uidFolder, uid, expectedUidValidity);
            if (message == null) {
                return null;
            }
            FetchProfile profile = new FetchProfile();
            profile.add(FetchProfile.Item.CONTENT_INFO);
            // Message structure is fetched in one request before the action reads parts.
            folder.fetch(new Message[]{message}, profile);
            return action.run(message);
        } finally {
            closeQuietly(folder);
            closeQuietly(store);
        }
    }

    /**
     * A generation mismatch returns null rather than throwing, so a UID from an older generation
     * is never resolved against the current one.
     */
    static Message findMessage(
            UIDFolder folder,
            long uid,
            long expectedUidValidity) throws Exception {
        if (folder.getUIDValidity() != expectedUidValidity) {
            return null;
        }
        return folder.getMessageByUID(uid);
    }

    private static Exception messageUnavailable() {
        return new Exception("Die Nachricht ist nicht mehr im ausgewählten Ordner vorhanden.");
    }

    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.peek", "true");
        return properties;
    }

    /**
     * Blank input fails with the missing-value message; "0", "-3" or "abc" fail with the
     * invalid-UID message.
     */
    private static long positiveUid(String value) {
        try {
            long result = Long.parseLong(required(value, "IMAP-UID"));
            if (result < 1) {
                throw new NumberFormatException();
            }
            return result;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Die IMAP-UID ist ungültig.");
        }
    }

    private static String required(String value, String label) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty()) {
            throw new IllegalArgumentException(label + " fehlt.");
        }
        return result;
    }

    /**
     * Closes without expunging.
     */
    private static void closeQuietly(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception ignored) {
            // Cleanup must not hide the actual operation result.
        }
    }

    private static void closeQuietly(Store store) {
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (Exception ignored) {
            // Cleanup must not hide the actual operation result.
        }
    }
}
