/*
 * Keeps a cached view of one IMAP folder in step with the server. loadAll opens the folder
 * read-only and checks the expected UIDVALIDITY generation. It then fetches UIDs in batches of 20
 * and reports every live UID, picking out the messages that are uncached or flagged for reload. Of
 * those, it fetches sizes and fully downloads and parses a budgeted subset, starting from the
 * highest sequence number; the rest appear only in the UID set. load does the same download and
 * parse for an explicit UID list. Every call builds its own session, store and folder and closes
 * them in finally, folder before store.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessageRemovedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.angus.mail.imap.IMAPFolder;

/** Loads only messages that are new or marked for refresh since their cached snapshot. */
public final class ImapMessageBatchReader {
    /**
     * Used as both the connect timeout and the socket read timeout, 20 seconds each.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * Messages above this size are never fully downloaded ahead of time; both
     * selectPrefetchMessages and eagerFetchSmallMessages skip them.
     */
    private static final int MAX_EAGER_MESSAGE_BYTES = 1_500_000;
    /**
     * Total byte budget for one loadAll prefetch; selection stops at the first eligible message
     * that no longer fits.
     */
    private static final int PREFETCH_BYTE_BUDGET = 2_000_000;
    /**
     * At most this many messages are prefetched per loadAll, even when the byte budget still has
     * room.
     */
    private static final int PREFETCH_MESSAGE_LIMIT = 64;

    /**
     * Returns every live UID plus parsed content only for the prefetched messages. New or
     * reload-flagged messages that were not prefetched are missing from the content map but
     * present in the UID set.
     */
    public MessageBatchResult loadAll(
            ConnectionSettings settings,
            String folderId,
            Set<String> cachedUids,
            Set<String> messageUidsToReload,
            Set<String> trustedRemoteImageSenders,
            long expectedUidValidity) throws Exception {
        // The generation check happens before any connection is opened, so a bad value fails
        // without network traffic.
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        String mailboxName = required(folderId, "IMAP-Ordner");
        Store store = null;
        Folder folder = null;
        try {
            Properties properties = mailProperties();
            Session session = Session.getInstance(properties);
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            folder = store.getFolder(mailboxName);
            if (!folder.exists()) {
                throw new Exception("Der IMAP-Ordner wurde nicht gefunden: " + mailboxName);
            }
            folder.open(Folder.READ_ONLY);
            if (!(folder instanceof UIDFolder uidFolder)) {
                throw new Exception("Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
            }
            // Checked only after opening, against the opened folder, so the UIDs compared with the
            // cache belong to the generation the caller expects.
            ImapMessageActionService.requireCurrentGeneration(uidFolder, expectedUidValidity);
            int messageCount = folder.getMessageCount();
            // An empty folder yields an empty UID set, which tells the caller that no message is
            // live.
            if (messageCount < 1) {
                return new MessageBatchResult(Set.of(), Map.of());
            }
            Message[] allMessages = folder.getMessages(1, messageCount);
            FetchProfile uidProfile = new FetchProfile();
            uidProfile.add(UIDFolder.FetchProfileItem.UID);
            // One fetch per 20 messages loads all UIDs, so readUid below reads prefetched values
            // instead of making a round trip per message.
            fetchInBatches(folder, allMessages, uidProfile);
            Set<String> serverUids = new LinkedHashSet<>();
            List<Message> newMessages = new ArrayList<>();
            // Null sets count as empty: a null cache makes every message new, and a null reload
            // set forces nothing.
            Set<String> snapshots = cachedUids == null ? Set.of() : cachedUids;
            Set<String> reloadUids = messageUidsToReload == null ? Set.of() : messageUidsToReload;
            for (Message message : allMessages) {
                long uidValue = readUid(uidFolder, message);
                // A message removed during the scan is skipped without failing the load.
                if (uidValue == 0) {
                    continue;
                }
                // A live message without a UID aborts the whole load, because the returned UID set
                // must list every live message.
                if (uidValue < 0) {
                    throw new MessagingException(
                            "Der IMAP-Ordner lieferte keine vollständige UID-Liste.");
                }
                String uid = String.valueOf(uidValue);
                // Every live UID is reported, whether cached or not.
                serverUids.add(uid);
                // Example: cached {5, 6}, reload {6}, server UIDs 5, 6, 7 give the changed
                // messages 6 and 7, while 5 is only reported.
                if (!snapshots.contains(uid) || reloadUids.contains(uid)) {
                    newMessages.add(message);
                }
            }
            if (newMessages.isEmpty()) {
                return new MessageBatchResult(serverUids, Map.of());
            }
            Message[] changed = newMessages.toArray(Message[]::new);
            FetchProfile sizeProfile = new FetchProfile();
            sizeProfile.add(IMAPFolder.FetchProfileItem.SIZE);
            // Sizes must be known before selectPrefetchMessages can apply its limits.
            fetchInBatches(folder, changed, sizeProfile);
            Message[] eagerMessages = selectPrefetchMessages(changed);
            // Nothing fits the limits, so only the UID set is returned and no content is
            // downloaded.
            if (eagerMessages.length == 0) {
                return new MessageBatchResult(serverUids, Map.of());
            }
            FetchProfile contentProfile = new FetchProfile();
            contentProfile.add(FetchProfile.Item.CONTENT_INFO);
            // Structure is fetched first, then the full bodies of the same messages, so parsing
            // needs no further server requests.
            fetchInBatches(folder, eagerMessages, contentProfile);
            eagerFetchSmallMessages(folder, eagerMessages);
            return new MessageBatchResult(
                    serverUids,
                    parseMessages(uidFolder, eagerMessages, trustedRemoteImageSenders));
        } finally {
            closeQuietly(folder);
            closeQuietly(store);
        }
    }

    /**
     * Walks from the last array entry backwards. It skips entries of unknown, zero or oversized
     * size, and stops at the first one that exceeds the remaining budget or once the count limit
     * is hit. Example: sizes from the end of 900,000, 1,600,000, 800,000 and 400,000 select
     * 900,000 (the 1,600,000 one is too large and skipped) and 800,000, leaving 300,000. The
     * 400,000 one then ends the walk. The result is in that reversed order.
     */
    static Message[] selectPrefetchMessages(Message[] messages) throws Exception {
        int remainingBytes = PREFETCH_BYTE_BUDGET;
        List<Message> selected = new ArrayList<>();
        for (int index = messages.length - 1; index >= 0 && selected.size() < PREFETCH_MESSAGE_LIMIT; index--) {
            Message message = messages[index];
            int size = availableSize(message);
            if (size <= 0 || size > MAX_EAGER_MESSAGE_BYTES) {
                continue;
            }
            if (size > remainingBytes) {
                break;
            }
            selected.add(message);
            remainingBytes -= size;
        }
        return selected.toArray(Message[]::new);
    }

    public Map<String, MessageContent> load(
            ConnectionSettings settings,
            String folderId,
            List<String> messageUids,
            Set<String> trustedRemoteImageSenders,
            long expectedUidValidity) throws Exception {
        // A null or empty list returns an empty map before any validation or connection.
        if (messageUids == null || messageUids.isEmpty()) {
            return Map.of();
        }
        ImapMessageActionService.requireKnownGeneration(expectedUidValidity);
        String mailboxName = required(folderId, "IMAP-Ordner");
        Store store = null;
        Folder folder = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            folder = store.getFolder(mailboxName);
            if (!folder.exists()) {
                throw new Exception("Der IMAP-Ordner wurde nicht gefunden: " + mailboxName);
            }
            folder.open(Folder.READ_ONLY);
            if (!(folder instanceof UIDFolder uidFolder)) {
                throw new Exception("Der IMAP-Server unterstützt keine stabilen Nachrichten-UIDs.");
            }
            ImapMessageActionService.requireCurrentGeneration(uidFolder, expectedUidValidity);
            return loadSelected(folder, uidFolder, messageUids, trustedRemoteImageSenders);
        } finally {
            closeQuietly(folder);
            closeQuietly(store);
        }
    }

    /**
     * Strings that are not numbers, and UIDs of zero or below, are dropped without error. A UID
     * with no message comes back as a null array entry; fetchInBatches skips it and readUid maps
     * it to 0, so parseMessages leaves it out. Unlike loadAll, messages above the eager size limit
     * are still parsed here, with their content loaded on demand.
     */
    static Map<String, MessageContent> loadSelected(
            Folder folder,
            UIDFolder uidFolder,
            List<String> messageUids,
            Set<String> trustedRemoteImageSenders) throws Exception {
        List<Long> uids = new ArrayList<>();
        for (String messageUid : messageUids) {
            try {
                long uid = Long.parseLong(messageUid);
                if (uid > 0) {
                    uids.add(uid);
                }
            } catch (NumberFormatException ignored) {
                // Ignore invalid UIDs and return the available messages.
            }
        }
        if (uids.isEmpty()) {
            return Map.of();
        }
        long[] values = new long[uids.size()];
        for (int index = 0; index < values.length; index++) {
            values[index] = uids.get(index);
        }
        Message[] selected = uidFolder.getMessagesByUID(values);
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.CONTENT_INFO);
        profile.add(IMAPFolder.FetchProfileItem.SIZE);
        profile.add(UIDFolder.FetchProfileItem.UID);
        // A single fetch collects structure, size and UID; the size decides which messages
        // eagerFetchSmallMessages downloads whole.
        fetchInBatches(folder, selected, profile);
        eagerFetchSmallMessages(folder, selected);
        return parseMessages(uidFolder, selected, trustedRemoteImageSenders);
    }

    /**
     * Returns parsed content keyed by decimal UID in input order. Messages without a valid UID, or
     * whose parsing or image embedding throws, are left out. Remote images are embedded only when
     * the sender's normalized address is in the trusted set, so entries there must already be
     * lowercase bare addresses to match.
     */
    private static Map<String, MessageContent> parseMessages(
            UIDFolder uidFolder,
            Message[] messages,
            Set<String> trustedRemoteImageSenders) throws MessagingException {
        Set<String> trusted = trustedRemoteImageSenders == null
                ? Set.of() : trustedRemoteImageSenders;
        Map<String, MessageContent> result = new LinkedHashMap<>();
        for (Message message : messages) {
            long uidValue = readUid(uidFolder, message);
            if (uidValue <= 0) {
                continue;
            }
            try {
                MessageContent content = MimeMessageParser.parse(message);
                if (trusted.contains(normalizeAddress(content.getSenderAddress()))) {
                    content = RemoteImageEmbedder.embed(content);
                }
                result.put(String.valueOf(uidValue), content);
            } catch (Exception ignored) {
                // Messages that fail to parse are left out of the result.
            }
        }
        return result;
    }

    /**
     * @return positive UID, {@code 0} for a removed message, or {@code -1} when
     *     the IMAP server cannot provide a stable UID.
     */
    private static long readUid(UIDFolder folder, Message message) throws MessagingException {
        // A null or already-expunged message counts as removed.
        if (message == null || message.isExpunged()) {
            return 0;
        }
        try {
            long uid = folder.getUID(message);
            if (uid > 0) {
                return uid;
            }
            // The second expunge check tells a message removed after the first check apart from a
            // server that truly has no UID for it.
            return message.isExpunged() ? 0 : -1;
        } catch (MessageRemovedException ignored) {
            return 0;
        }
    }

    /**
     * Returns -1 for a null, expunged or vanished message; otherwise the library's size value,
     * which callers treat as unknown when it is not positive.
     */
    private static int availableSize(Message message) throws MessagingException {
        if (message == null || message.isExpunged()) {
            return -1;
        }
        try {
            return message.getSize();
        } catch (MessageRemovedException ignored) {
            return -1;
        }
    }

    /**
     * Lowercases and trims, then keeps only the text inside the last angle-bracket pair when one
     * exists. Example: " Name <USER@HOST> " becomes "user@host"; input without brackets is only
     * trimmed and lowercased, and null becomes "".
     */
    static String normalizeAddress(String value) {
        if (value == null) {
            return "";
        }
        String result = value.trim().toLowerCase(Locale.ROOT);
        int open = result.lastIndexOf('<');
        int close = result.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            result = result.substring(open + 1, close).trim();
        }
        return result;
    }

    /**
     * Fetches in slices of 20. Null and expunged entries are filtered out per slice, and a slice
     * left empty sends no request.
     */
    private static void fetchInBatches(
            Folder folder,
            Message[] messages,
            FetchProfile profile) throws Exception {
        int batchSize = 20;
        for (int start = 0; start < messages.length; start += batchSize) {
            int end = Math.min(start + batchSize, messages.length);
            List<Message> batch = new ArrayList<>(end - start);
            for (int index = start; index < end; index++) {
                Message message = messages[index];
                if (message != null && !message.isExpunged()) {
                    batch.add(message);
                }
            }
            if (!batch.isEmpty()) {
                folder.fetch(batch.toArray(Message[]::new), profile);
            }
        }
    }

    /**
     * Downloads the whole message for every entry whose size is known and within the eager limit.
     * Zero-byte messages count here, unlike in selectPrefetchMessages.
     */
    private static void eagerFetchSmallMessages(Folder folder, Message[] messages) throws Exception {
        List<Message> small = new ArrayList<>();
        for (Message message : messages) {
            int size = availableSize(message);
            if (size >= 0 && size <= MAX_EAGER_MESSAGE_BYTES) {
                small.add(message);
            }
        }
        if (small.isEmpty()) {
            return;
        }
        FetchProfile profile = new FetchProfile();
        profile.add(IMAPFolder.FetchProfileItem.MESSAGE);
        profile.add(UIDFolder.FetchProfileItem.UID);
        fetchInBatches(folder, small.toArray(Message[]::new), profile);
    }

    /**
     * Peek mode keeps fetches from setting the \Seen flag; ImapTransport copies these imaps
     * settings to imap for STARTTLS.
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
     * Returns the trimmed value and rejects null or blank input with the label in the message.
     */
    private static String required(String value, String label) {
        String result = value == null ? "" : value.trim();
        if (result.isEmpty()) {
            throw new IllegalArgumentException(label + " fehlt.");
        }
        return result;
    }

    /**
     * Closes without expunging, so no message is removed on close.
     */
    private static void closeQuietly(Folder folder) {
        try {
            if (folder != null && folder.isOpen()) {
                folder.close(false);
            }
        } catch (Exception ignored) {
            // Cleanup must not hide the actual load result.
        }
    }

    private static void closeQuietly(Store store) {
        try {
            if (store != null && store.isConnected()) {
                store.close();
            }
        } catch (Exception ignored) {
            // Cleanup must not hide the actual load result.
        }
    }
}
