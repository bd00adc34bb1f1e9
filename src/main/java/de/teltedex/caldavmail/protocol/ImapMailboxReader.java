/*
 * Reads IMAP mailboxes into snapshots. It connects through ImapTransport, lists and normalizes
 * folders, opens one folder read-only, and turns its newest messages into MessageHeader rows with
 * sender, subject, recipients, a bounded text preview, attachment metadata and a display date.
 * Each public entry point builds a fresh Session from mailProperties, connects, does its work and
 * closes folder and store in finally blocks, so no connection is kept between calls. UIDVALIDITY
 * ties results together: snapshots and pages carry it, cached previews are reused only when it
 * matches, and loadByUid and loadOlder return empty results when the caller's expected value
 * differs.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MailDateFormat;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.angus.mail.iap.Argument;
import org.eclipse.angus.mail.iap.Response;
import org.eclipse.angus.mail.imap.IMAPFolder;
import org.eclipse.angus.mail.imap.IMAPMessage;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.IMAPResponse;
import org.eclipse.angus.mail.imap.protocol.ListInfo;

public final class ImapMailboxReader {

    /**
     * Serves as both the connection timeout and the socket read timeout for imaps, 20 seconds
     * each.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    /**
     * 32 KiB. readLimitedText reads at most this many bytes of a preview part, and mailProperties
     * uses the same value as the imaps fetch size.
     */
    private static final int PREVIEW_BYTE_LIMIT = 32 * 1024;
    /**
     * When true, readHeaders fetches body structure together with the headers and fills in
     * attachment presence and size. When false, every row gets AttachmentMetadata.UNKNOWN.
     */
    private final boolean includeAttachmentSizes;

    /**
     * Previews from an earlier load, keyed by the UID string that readHeaders uses as the row UID.
     */
    public record CachedPreviews(String mailboxId, long uidValidity, Map<String, String> previews) {
        /**
         * Returns the previews only when the current UIDVALIDITY is positive and equal to the
         * cached one and the folder path matches per ImapMailboxRoles.samePath. For example, a
         * cache taken at validity 7 against a folder now reporting 9 yields an empty map, so every
         * preview is read again. A validity of 0 never matches.
         */
        private Map<String, String> forMailbox(Folder folder, long currentValidity) {
            return currentValidity > 0 && uidValidity == currentValidity
                    && ImapMailboxRoles.samePath(mailboxId, folder.getFullName()) ? previews : Map.of();
        }
    }

    /**
     * Attachment sizes are off by default.
     */
    public ImapMailboxReader() { this(false); }
    public ImapMailboxReader(boolean includeAttachmentSizes) {
        this.includeAttachmentSizes = includeAttachmentSizes;
    }

    /**
     * Full folder list plus the resolved inbox, with no cached previews.
     */
    public MailSnapshot load(ConnectionSettings settings, int messageLimit) throws Exception {
        return load(settings, messageLimit, null, null);
    }

    /**
     * A null or blank mailboxId falls back to inbox resolution through requireInbox.
     */
    public MailSnapshot load(
            ConnectionSettings settings, int messageLimit, String mailboxId) throws Exception {
        return load(settings, messageLimit, mailboxId, null);
    }

    public MailSnapshot load(
            ConnectionSettings settings,
            int messageLimit,
            String mailboxId,
            CachedPreviews cachedPreviews) throws Exception {
        // inboxOnly is false here, so the folder list with counts is always loaded.
        return load(settings, messageLimit, mailboxId, cachedPreviews, false);
    }

    /** Opens only the inbox without listing every IMAP folder. */
    public MailSnapshot loadInbox(
            ConnectionSettings settings,
            int messageLimit,
            CachedPreviews cachedPreviews) throws Exception {
        // The mailboxId passed here is not consulted on the inboxOnly path. The private load uses
        // the INBOX override, or else the literal INBOX folder.
        return load(settings, messageLimit, settings.getInboxFolder(), cachedPreviews, true);
    }

    /** Loads one message by UID if the folder's UIDVALIDITY still matches the expected value. */
    public MessageHeader loadByUid(
            ConnectionSettings settings,
            String mailboxId,
            long uid,
            long expectedUidValidity) throws Exception {
        // IMAP UIDs are unsigned 32-bit, so only 1 to 4294967295 is accepted. For example,
        // 0x1_0000_0000 is rejected. The expected validity must be positive because 0 stands for a
        // folder without UIDVALIDITY.
        if (mailboxId == null || mailboxId.isBlank()
                || uid <= 0 || uid > 0xffff_ffffL || expectedUidValidity <= 0) {
            throw new IllegalArgumentException("Ungültige IMAP-Nachrichtenkennung.");
        }
        // Each call gets its own Session and store. Try-with-resources closes the store after the
        // folder helper has closed the folder.
        Session session = Session.getInstance(mailProperties());
        try (Store store = ImapTransport.create(session, settings)) {
            ImapTransport.connect(store, settings);
            // Unlike requireFolder, a missing folder yields null instead of an exception.
            Folder folder = store.getFolder(mailboxId);
            if (!folder.exists()) return null;
            return loadByUid(folder, uid, expectedUidValidity, includeAttachmentSizes);
        }
    }

    /**
     * Takes an unopened folder, opens it read-only and always closes it again, but leaves the
     * store to the caller.
     */
    static MessageHeader loadByUid(
            Folder folder, long uid, long expectedUidValidity, boolean includeAttachmentSizes)
            throws Exception {
        try {
            folder.open(Folder.READ_ONLY);
            // Give up if the opened folder's UIDVALIDITY differs from the expected one.
            if (uidValidity(folder) != expectedUidValidity) return null;
            // getMessageByUID returns null for a UID that is not in the folder, which becomes a
            // null result.
            var message = ((UIDFolder) folder).getMessageByUID(uid);
            if (message == null) return null;
            // strictUid is true, so the row UID is the server UID and can be compared with the
            // requested one. readHeaders skips expunged and \Deleted messages, so such a message
            // also ends as null after the filter.
            return readHeaders(
                            folder,
                            new jakarta.mail.Message[]{message},
                            Map.of(),
                            includeAttachmentSizes,
                            false,
                            true)
                    .stream()
                    .filter(candidate -> candidate.getUid().equals(Long.toString(uid)))
                    .findFirst()
                    .orElse(null);
        } finally {
            closeQuietly(folder);
        }
    }

    /** One page of older messages, tagged with the folder's UIDVALIDITY. */
    public record OlderPage(long uidValidity, List<MessageHeader> messages, boolean reachedStart) {}

    /**
     * Maps a 1-based sequence number to its UID. Keeping it separate lets the search run without a
     * live folder.
     */
    @FunctionalInterface
    interface UidAtSequence { long uid(int sequence) throws Exception; }

    /**
     * Returns the largest sequence in 1..count whose UID is below beforeUid, or 0 if none is. The
     * midpoint is rounded up so that low = middle always moves forward. Trace with UIDs 3,5,9,12
     * and beforeUid 10: low 0/high 4, middle 3 has UID 9 so low becomes 3; middle 4 has UID 12 so
     * high becomes 3; result 3.
     */
    static int lastSequenceBeforeUid(int count, long beforeUid, UidAtSequence uids)
            throws Exception {
        int low = 0, high = count;
        while (low < high) {
            int middle = low + ((high - low) / 2) + 1;
            if (uids.uid(middle) < beforeUid) low = middle; else high = middle - 1;
        }
        return low;
    }

    /** Reads one page of messages whose UIDs are below {@code beforeUid}. */
    public OlderPage loadOlder(
            ConnectionSettings settings, String mailboxId, long expectedUidValidity,
            long beforeUid, int limit, boolean sent) throws Exception {
        // beforeUid must exceed 1 because no UID lies below 1. Pages are limited to 1..50
        // messages.
        if (mailboxId == null || mailboxId.isBlank() || beforeUid <= 1 || expectedUidValidity <= 0
                || limit < 1 || limit > 50) throw new IllegalArgumentException(
                "Ungültige Grenzen für ältere Nachrichten.");
        Session session = Session.getInstance(mailProperties());
        try (Store store = ImapTransport.create(session, settings)) {
            ImapTransport.connect(store, settings);
            // Throws when the folder is missing or cannot hold messages.
            Folder folder = requireFolder(store, mailboxId);
            try {
                folder.open(Folder.READ_ONLY);
                long validity = uidValidity(folder);
                // On a validity change, the new value comes back with an empty list and
                // reachedStart true, so the caller sees the change and stops paging.
                if (validity != expectedUidValidity) return new OlderPage(validity, List.of(), true);
                UIDFolder uids = (UIDFolder) folder;
                // UIDs ascend with sequence numbers, so a binary search finds the start position.
                int position = lastSequenceBeforeUid(folder.getMessageCount(), beforeUid, sequence -> {
                    // Each probe resolves one message's UID, so the search costs about log2(count)
                    // lookups instead of a full scan. A missing UID aborts, because the search
                    // result depends on every probe.
                    long uid = uids.getUID(folder.getMessage(sequence));
                    if (uid <= 0) throw new MessagingException("IMAP-UID konnte nicht ermittelt werden.");
                    return uid;
                });
                // Walks backward from the found position. The page is stamped with the folder's
                // validity.
                return collectHeaderPage(folder, position, beforeUid, limit, Map.of(),
                        includeAttachmentSizes, sent, validity);
            } finally { closeQuietly(folder); }
        }
    }

    /**
     * Passes includeCounts false, so no per-folder unread or total counts are queried.
     */
    public List<MailboxInfo> listFolders(ConnectionSettings settings) throws Exception {
        Session session = Session.getInstance(mailProperties());
        try (Store store = ImapTransport.create(session, settings)) {
            ImapTransport.connect(store, settings);
            return loadMailboxes(store, settings.getMailboxOverrides(), false);
        }
    }

    private MailSnapshot load(
            ConnectionSettings settings,
            int messageLimit,
            String mailboxId,
            CachedPreviews cachedPreviews,
            boolean inboxOnly) throws Exception {
        // Accepts 1..500 messages. Out-of-range values fail before any connection is opened.
        if (messageLimit < 1 || messageLimit > 500) {
            throw new IllegalArgumentException("Die Anzahl der Nachrichten muss zwischen 1 und 500 liegen.");
        }
        // Declared outside the try so the finally can close whatever was opened, even if connect
        // or open fails. closeQuietly accepts null.
        Store store = null;
        Folder inbox = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            // Skips LIST entirely. The static loadInbox opens and closes the folder itself, so
            // inbox stays null and the finally here only closes the store.
            if (inboxOnly) {
                Folder mapped = ImapMailboxRoles.override(store, settings, MailboxRole.INBOX);
                return loadInbox(mapped == null ? store.getFolder("INBOX") : mapped,
                        messageLimit, cachedPreviews, includeAttachmentSizes);
            }
            // Counts are included here, and normalizeMailboxes has already chosen one mailbox per
            // standard role.
            List<MailboxInfo> mailboxes = loadMailboxes(store, settings.getMailboxOverrides(), true);
            // An explicit mailboxId must exist and hold messages. Without one, requireInbox picks
            // the folder.
            inbox = mailboxId != null && !mailboxId.isBlank()
                    ? requireFolder(store, mailboxId) : requireInbox(store, settings, mailboxes);
            inbox.open(Folder.READ_ONLY);
            long validity = uidValidity(inbox);
            long next = uidNext(inbox);
            // Cached previews apply only when folder path and UIDVALIDITY still match.
            Map<String, String> previews = cachedPreviews == null ? Map.of()
                    : cachedPreviews.forMailbox(inbox, validity);
            String openedFolder = inbox.getFullName();
            // sent changes the date preference in displayDate. It is true only when the opened
            // folder's full name equals that of a listed SENT mailbox; duplicates demoted to
            // CUSTOM do not count.
            boolean sent = mailboxes.stream().anyMatch(folder -> folder.getRole() == MailboxRole.SENT
                    && folder.getFullName().equals(openedFolder));
            // The snapshot pairs every listed mailbox with the headers of the single opened
            // folder.
            return new MailSnapshot(mailboxes,
                    loadHeaders(inbox, messageLimit, previews, includeAttachmentSizes, sent),
                    validity, next);
        } finally {
            // The folder is closed before the store. close(false) does not expunge.
            closeQuietly(inbox);
            closeQuietly(store);
        }
    }

    /**
     * Uses the literal INBOX folder with attachment sizes off.
     */
    static MailSnapshot loadInbox(
            Store store, int messageLimit, CachedPreviews cachedPreviews) throws Exception {
        return loadInbox(store.getFolder("INBOX"), messageLimit, cachedPreviews, false);
    }

    /**
     * Builds a one-mailbox snapshot without listing folders. sent is false, so displayDate prefers
     * Received trace dates over the Date header.
     */
    static MailSnapshot loadInbox(
            Folder inbox,
            int messageLimit,
            CachedPreviews cachedPreviews,
            boolean includeAttachmentSizes) throws Exception {
        try {
            inbox.open(Folder.READ_ONLY);
            long validity = uidValidity(inbox);
            long next = uidNext(inbox);
            Map<String, String> previews = cachedPreviews == null ? Map.of()
                    : cachedPreviews.forMailbox(inbox, validity);
            List<MessageHeader> messages = loadHeaders(
                    inbox, messageLimit, previews, includeAttachmentSizes, false);
            // The display name is always the literal INBOX, whatever the folder's full name.
            // Counts are read while the folder is open; safeCount turns the -1 that Jakarta Mail
            // returns for an unknown count into 0.
            return new MailSnapshot(List.of(new MailboxInfo(inbox.getFullName(), "INBOX",
                    safeCount(inbox.getUnreadMessageCount()),
                    safeCount(inbox.getMessageCount()), MailboxRole.INBOX)), messages, validity, next);
        } finally {
            closeQuietly(inbox);
        }
    }

    /**
     * 0 means the folder has no UIDVALIDITY, and CachedPreviews.forMailbox never matches it.
     */
    private static long uidValidity(Folder folder) throws MessagingException {
        return folder instanceof UIDFolder uid ? uid.getUIDValidity() : 0;
    }

    /**
     * Best effort: a server that does not report UIDNEXT, or a negative value, gives 0 instead of
     * failing the load.
     */
    private static long uidNext(Folder folder) {
        try {
            return folder instanceof UIDFolder uid ? Math.max(0, uid.getUIDNext()) : 0;
        } catch (MessagingException unavailable) {
            return 0;
        }
    }

    /**
     * Resolves the name under the default folder. A folder that only holds subfolders is rejected
     * along with a missing one.
     */
    private static Folder requireFolder(Store store, String mailboxId) throws Exception {
        Folder folder = store.getDefaultFolder().getFolder(mailboxId);
        if (folder.exists() && (folder.getType() & Folder.HOLDS_MESSAGES) != 0) return folder;
        throw new Exception("Der ausgewählte IMAP-Ordner wurde nicht gefunden.");
    }

    /**
     * No role overrides, counts included.
     */
    static List<MailboxInfo> loadMailboxes(Store store) throws Exception {
        return loadMailboxes(store, Map.of(), true);
    }

    /** Message counts are only queried when {@code includeCounts} is set. */
    static List<MailboxInfo> loadMailboxes(
            Store store,
            Map<MailboxRole, String> overrides,
            boolean includeCounts) throws Exception {
        // Builds one MailboxInfo per listed folder, then normalizeMailboxes removes duplicates,
        // settles roles and sorts.
        List<MailboxInfo> result = new ArrayList<>();
        for (Folder folder : listedFolders(store)) {
            int type = folder.getType();
            // Drops entries that can hold neither folders nor messages.
            if ((type & (Folder.HOLDS_FOLDERS | Folder.HOLDS_MESSAGES)) == 0) continue;
            String[] attributes = attributes(folder);
            // Selectable needs HOLDS_MESSAGES and neither \Noselect nor \NonExistent among the
            // LIST attributes, compared case-insensitively.
            boolean selectable = (type & Folder.HOLDS_MESSAGES) != 0
                    && Arrays.stream(attributes).noneMatch(
                            value -> value.equalsIgnoreCase("\\Noselect")
                                    || value.equalsIgnoreCase("\\NonExistent"));
            // The role comes from ImapMailboxRoles.classify, given the full name, the LIST
            // attributes and the configured overrides.
            MailboxRole role = ImapMailboxRoles.classify(folder.getFullName(), attributes, overrides);
            // Counts are queried only for selectable folders and only when requested. Otherwise
            // both stay 0.
            int unread = selectable && includeCounts ? safeCount(folder.getUnreadMessageCount()) : 0;
            int total = selectable && includeCounts ? safeCount(folder.getMessageCount()) : 0;
            // A separator of 0, which listedFolders sets for a NIL delimiter, becomes an empty
            // string.
            char separator = folder.getSeparator();
            result.add(new MailboxInfo(folder.getFullName(), folder.getName(),
                    unread, total, role,
                    separator == 0 ? "" : String.valueOf(separator), selectable));
        }
        return normalizeMailboxes(result);
    }

    /**
     * Issues a raw {@code LIST "" "*"} so that a NIL hierarchy delimiter is kept as an empty
     * separator; falls back to {@link Folder#list(String)} for non-IMAP stores.
     */
    private static Folder[] listedFolders(Store store) throws Exception {
        // Stores that are not IMAP get the plain wildcard listing.
        Folder root = store.getDefaultFolder();
        if (!(store instanceof IMAPStore) || !(root instanceof IMAPFolder imapRoot)) {
            return root.list("*");
        }
        // doCommand runs the callback on the folder's protocol connection, so a raw LIST can be
        // sent and its untagged responses read directly.
        return (Folder[]) imapRoot.doCommand(protocol -> {
            // Empty reference name plus the "*" wildcard asks for mailboxes at every hierarchy
            // level.
            Argument arguments = new Argument();
            arguments.writeString("");
            arguments.writeString("*");
            Response[] responses = protocol.command("LIST", arguments);
            List<Folder> folders = new ArrayList<>();
            // Each untagged LIST response becomes one folder. Consumed entries are set to null so
            // that notifyResponseHandlers passes on only the other responses.
            for (int index = 0; index < responses.length; index++) {
                if (!(responses[index] instanceof IMAPResponse response)
                        || !response.keyEquals("LIST")) continue;
                // The raw response text is checked, not the parsed ListInfo. The pattern accepts
                // any flag list in parentheses and matches LIST and NIL case-insensitively.
                String wire = responses[index].toString();
                ListInfo info = new ListInfo(response);
                // A NIL delimiter is recorded as no separator.
                if (wire.matches("(?is)^\\*\\s+LIST\\s+\\([^)]*\\)\\s+NIL\\s+.*")) {
                    info.separator = 0;
                }
                folders.add(new ListedFolder(info, (IMAPStore) store));
                responses[index] = null;
            }
            // handleResult inspects the final tagged response and raises an exception when the
            // LIST command failed.
            protocol.notifyResponseHandlers(responses);
            protocol.handleResult(responses[responses.length - 1]);
            return folders.toArray(Folder[]::new);
        });
    }

    /** Exposes IMAPFolder's protected ListInfo constructor. */
    private static final class ListedFolder extends IMAPFolder {
        /**
         * Only forwards to IMAPFolder's ListInfo-based constructor, so a folder can be built from
         * each raw LIST response.
         */
        ListedFolder(ListInfo info, IMAPStore store) { super(info, store); }
    }

    /**
     * Runs three passes: remove duplicate paths, choose one mailbox per standard role, then demote
     * the remaining role holders to CUSTOM and sort.
     */
    static List<MailboxInfo> normalizeMailboxes(List<MailboxInfo> source) {
        // Trimmed path is the key. INBOX is matched case-insensitively because IMAP treats that
        // name so. A later, better duplicate replaces the stored value but keeps the first one's
        // position in the LinkedHashMap.
        Map<String, MailboxInfo> uniqueByPath = new LinkedHashMap<>();
        for (MailboxInfo mailbox : source) {
            String path = mailbox.getFullName().trim();
            String key = path.equalsIgnoreCase("INBOX") ? "INBOX" : path;
            MailboxInfo previous = uniqueByPath.get(key);
            if (previous == null || isBetterMailbox(mailbox, previous)) {
                uniqueByPath.put(key, mailbox);
            }
        }

        List<MailboxInfo> unique = new ArrayList<>(uniqueByPath.values());
        // Holds the best mailbox found so far for each non-CUSTOM role.
        Map<MailboxRole, MailboxInfo> preferredStandard = new EnumMap<>(MailboxRole.class);
        for (MailboxInfo mailbox : unique) {
            if (mailbox.getRole() == MailboxRole.CUSTOM) continue;
            MailboxInfo previous = preferredStandard.get(mailbox.getRole());
            if (previous == null || isBetterMailbox(mailbox, previous)) {
                preferredStandard.put(mailbox.getRole(), mailbox);
            }
        }

        List<MailboxInfo> result = new ArrayList<>();
        for (MailboxInfo mailbox : unique) {
            // Keeps every other field and changes only the role. For example, with two selectable
            // SENT folders, one holding 40 messages and one holding 0, the empty one is listed as
            // CUSTOM.
            if (mailbox.getRole() != MailboxRole.CUSTOM
                    && preferredStandard.get(mailbox.getRole()) != mailbox) {
                result.add(new MailboxInfo(mailbox.getFullName(), mailbox.getDisplayName(),
                        mailbox.getUnreadCount(), mailbox.getTotalCount(), MailboxRole.CUSTOM,
                        mailbox.getHierarchyDelimiter(), mailbox.isSelectable()));
            } else {
                result.add(mailbox);
            }
        }
        // Sorts by roleOrder, then case-insensitively by display name for standard roles and by
        // full name for CUSTOM. List.sort is stable, so exact ties keep their first-seen order.
        result.sort(Comparator
                .comparingInt((MailboxInfo mailbox) -> roleOrder(mailbox.getRole()))
                .thenComparing(mailbox -> mailbox.getRole() == MailboxRole.CUSTOM
                        ? mailbox.getFullName() : mailbox.getDisplayName(), String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Ranks in this order: selectable first, then more messages, more unread, fewer path
     * separators, then the case-insensitively smaller full name. Equal names return false, so the
     * earlier entry stays.
     */
    private static boolean isBetterMailbox(MailboxInfo candidate, MailboxInfo current) {
        if (candidate.isSelectable() != current.isSelectable()) return candidate.isSelectable();
        if (candidate.getTotalCount() != current.getTotalCount()) {
            return candidate.getTotalCount() > current.getTotalCount();
        }
        if (candidate.getUnreadCount() != current.getUnreadCount()) {
            return candidate.getUnreadCount() > current.getUnreadCount();
        }
        int candidateDepth = pathDepth(candidate.getFullName());
        int currentDepth = pathDepth(current.getFullName());
        if (candidateDepth != currentDepth) return candidateDepth < currentDepth;
        return candidate.getFullName().compareToIgnoreCase(current.getFullName()) < 0;
    }

    /**
     * Counts '/', '\\' and '.' whatever the folder's real delimiter is. For example,
     * "INBOX.Archive/2020" has depth 2.
     */
    private static int pathDepth(String value) {
        int depth = 0;
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '/' || character == '\\' || character == '.') depth++;
        }
        return depth;
    }

    /**
     * Tries in order: the configured override, the first listed mailbox with role INBOX, then the
     * literal INBOX if it exists. Only after all three fail does it throw.
     */
    private static Folder requireInbox(
            Store store, ConnectionSettings settings, List<MailboxInfo> mailboxes) throws Exception {
        Folder mapped = ImapMailboxRoles.override(store, settings, MailboxRole.INBOX);
        if (mapped != null) return mapped;
        for (MailboxInfo mailbox : mailboxes) {
            // The folder found here is not checked for existence before being opened.
            if (mailbox.getRole() == MailboxRole.INBOX) return store.getFolder(mailbox.getFullName());
        }
        Folder inbox = store.getFolder("INBOX");
        if (inbox.exists()) return inbox;
        throw new Exception("Der Posteingang des IMAP-Kontos wurde nicht gefunden.");
    }

    /**
     * beforeUid Long.MAX_VALUE disables the UID cut-off and non-strict UIDs. Validity 0 is a
     * placeholder, because the callers put the real value into the snapshot.
     */
    private static List<MessageHeader> loadHeaders(
            Folder inbox,
            int limit,
            Map<String, String> cachedPreviews,
            boolean includeAttachmentSizes,
            boolean sent) throws Exception {
        return collectHeaderPage(inbox, inbox.getMessageCount(), Long.MAX_VALUE, limit,
                cachedPreviews, includeAttachmentSizes, sent, 0).messages();
    }

    /**
     * Reads backward in rounds, each asking only for the messages still missing. For example, with
     * position 120 and limit 50, the first round takes 71..120; if 3 of them are deleted and
     * skipped, 47 remain and the next round takes 68..70. reachedStart is true once position falls
     * to 0.
     */
    private static OlderPage collectHeaderPage(
            Folder folder, int position, long beforeUid, int limit, Map<String, String> cachedPreviews,
            boolean includeAttachmentSizes, boolean sent, long validity) throws Exception {
        List<MessageHeader> result = new ArrayList<>();
        HashSet<String> seenUids = new HashSet<>();
        while (position > 0 && result.size() < limit) {
            int first = Math.max(1, position - (limit - result.size()) + 1);
            jakarta.mail.Message[] batch = folder.getMessages(first, position);
            for (MessageHeader header : readHeaders(folder, batch, cachedPreviews,
                    includeAttachmentSizes, sent, beforeUid != Long.MAX_VALUE)) {
                // Drops rows at or above the bound, and rows whose UID has already been added. The
                // && binds before ||, so the seen-set is only touched for rows inside the bound.
                if (beforeUid != Long.MAX_VALUE && Long.parseLong(header.getUid()) >= beforeUid
                        || !seenUids.add(header.getUid())) continue;
                result.add(header);
            }
            position = first - 1;
        }
        // The page's message list is unmodifiable.
        return new OlderPage(validity, List.copyOf(result), position <= 0);
    }

    /**
     * Returns rows newest first, the reverse of the input array order, and omits expunged and
     * \Deleted messages.
     */
    static List<MessageHeader> readHeaders(
            Folder inbox,
            jakarta.mail.Message[] messages,
            Map<String, String> cachedPreviews,
            boolean includeAttachmentSizes,
            boolean sent,
            boolean strictUid) throws Exception {
        // Flags, UID, INTERNALDATE and all headers are enough for every field except preview and
        // attachments.
        FetchProfile profile = new FetchProfile();
        profile.add(FetchProfile.Item.FLAGS);
        profile.add(UIDFolder.FetchProfileItem.UID);
        profile.add(IMAPFolder.FetchProfileItem.INTERNALDATE);
        profile.add(IMAPFolder.FetchProfileItem.HEADERS);

        // With sizes requested, a single fetch also loads body structure (CONTENT_INFO) so
        // attachmentMetadata can work without downloading bodies.
        boolean sizesAvailable = includeAttachmentSizes;
        if (includeAttachmentSizes) {
            FetchProfile withStructure = new FetchProfile();
            for (FetchProfile.Item item : profile.getItems()) withStructure.add(item);
            withStructure.add(FetchProfile.Item.CONTENT_INFO);
            try { fetchNewestFirst(inbox, messages, withStructure); }
            catch (MessagingException failure) {
                // A closed folder is fatal for every later step, so it is rethrown. Any other
                // failure only disables sizes.
                if (failure instanceof jakarta.mail.FolderClosedException) throw failure;
                sizesAvailable = false; // Metadata is optional; keep fetching headers/previews.
            }
        }
        // Runs when sizes were not requested or the combined fetch failed.
        if (!sizesAvailable) fetchNewestFirst(inbox, messages, profile);
        UIDFolder uidFolder = inbox instanceof UIDFolder uid ? uid : null;
        // Only messages without a usable cached preview need body structure for loadPreview.
        jakarta.mail.Message[] messagesNeedingPreview =
                messagesWithoutCachedPreview(messages, uidFolder, cachedPreviews);
        // When sizes were requested, body structure was already part of the combined fetch.
        if (!includeAttachmentSizes && messagesNeedingPreview.length > 0) {
            FetchProfile contentProfile = new FetchProfile();
            contentProfile.add(FetchProfile.Item.CONTENT_INFO);
            fetchNewestFirst(inbox, messagesNeedingPreview, contentProfile);
        }
        List<MessageHeader> result = new ArrayList<>();
        // Walks from the array's end, where the highest sequence numbers are, to produce
        // newest-first rows.
        for (int index = messages.length - 1; index >= 0; index--) {
            jakarta.mail.Message message = messages[index];
            if (message.isExpunged() || message.isSet(Flags.Flag.DELETED)) continue;
            // In strict mode a missing server UID aborts the whole read, because UID paging and
            // lookups depend on it. Otherwise messageUid may fall back to the sequence number.
            long uid = strictUid ? uidFolder.getUID(message) : 0;
            if (strictUid && uid <= 0)
                throw new MessagingException("IMAP-UID konnte nicht ermittelt werden.");
            String uidValue = strictUid ? String.valueOf(uid) : messageUid(message, uidFolder);
            InternetAddress sender = senderFromHeaders(message);
            Date received = receivedDate(message);
            String subject = subjectFromHeaders(message);
            // A cached preview goes through sanitizePreview again. If it ends up empty or looks
            // like CSS, the body is read instead.
            String preview = sanitizePreview(safe(cachedPreviews.get(uidValue)), false);
            if (!isUsableCachedPreview(preview)) preview = loadPreview(message);
            boolean seen = message.isSet(Flags.Flag.SEEN);
            boolean flagged = message.isSet(Flags.Flag.FLAGGED);
            AttachmentMetadata attachments = sizesAvailable ? attachmentMetadata(message, 0)
                    : AttachmentMetadata.UNKNOWN;
            result.add(new MessageHeader(
                    uidValue,
                    inbox.getFullName(),
                    displayName(sender),
                    sender == null ? "" : safe(sender.getAddress()),
                    subject,
                    preview,
                    received == null ? 0 : received.getTime(),
                    seen,
                    flagged,
                    recipientLabels(message),
                    attachments.bytes(),
                    attachments.present(),
                    displayDate(message, received, sent)));
        }
        return result;
    }

    /** Null bytes means the attachment size is unknown. */
    record AttachmentMetadata(boolean present, Long bytes) {
        /**
         * UNKNOWN has a null size, while NONE counts as a known 0 bytes in a multipart total.
         */
        private static final AttachmentMetadata UNKNOWN = new AttachmentMetadata(false, null);
        private static final AttachmentMetadata NONE = new AttachmentMetadata(false, 0L);
    }

    /** Optional, bounded MIME-structure inspection; malformed metadata must not break the list. */
    static AttachmentMetadata attachmentMetadata(Part part, int depth) {
        // Any exception on one part yields UNKNOWN for that part only. Its parent's total then
        // becomes null, but presence found in sibling parts is kept.
        try {
            return readAttachmentMetadata(part, depth);
        } catch (Exception ignored) {
            return AttachmentMetadata.UNKNOWN;
        }
    }

    private static AttachmentMetadata readAttachmentMetadata(Part part, int depth)
            throws Exception {
        // Nesting deeper than 32 levels is reported as UNKNOWN instead of walked.
        if (depth > 32) return AttachmentMetadata.UNKNOWN;
        String name = part.getFileName();
        String disposition = part.getDisposition();
        boolean attached = Part.ATTACHMENT.equalsIgnoreCase(disposition);
        // Inline images, marked by an inline disposition or a Content-ID, belong to the body and
        // are not counted as attachments.
        boolean inlineRepresentation = !attached && part.isMimeType("image/*")
                && (Part.INLINE.equalsIgnoreCase(disposition)
                || part instanceof MimePart mime && mime.getContentID() != null);
        if (inlineRepresentation) return AttachmentMetadata.NONE;
        // An attachment is a part with disposition attachment, an embedded message, or any
        // non-blank file name. A whole IMAPMessage gets -1, and getSize returns -1 when the size
        // is unknown; both give a null size.
        if (attached || part.isMimeType("message/rfc822")
                || name != null && !name.isBlank()) {
            int size = part instanceof IMAPMessage ? -1 : part.getSize();
            return new AttachmentMetadata(true, size < 0 ? null : Long.valueOf(size));
        }
        // A leaf without any of those marks is known to carry no attachment.
        if (!part.isMimeType("multipart/*")) return AttachmentMetadata.NONE;
        if (!(part.getContent() instanceof Multipart multipart)) return AttachmentMetadata.UNKNOWN;
        long total = 0;
        boolean present = false;
        boolean complete = true;
        // Sums the child results. For example, a 1200-byte attachment next to a plain text part
        // gives (true, 1200); adding an UNKNOWN child turns the size into null while present stays
        // true.
        for (int index = 0; index < multipart.getCount(); index++) {
            AttachmentMetadata child = attachmentMetadata(multipart.getBodyPart(index), depth + 1);
            present |= child.present();
            if (child.bytes() == null) complete = false; else total += child.bytes();
        }
        return new AttachmentMetadata(present, complete ? Long.valueOf(total) : null);
    }

    /**
     * Joins the To, Cc and Bcc recipients; empty groups are only listed when no address is
     * present at all.
     */
    static String recipientLabels(jakarta.mail.Message message) throws Exception {
        List<String> labels = new ArrayList<>();
        List<String> emptyGroups = new ArrayList<>();
        // Every instance of each header is used, in To, Cc, Bcc order.
        for (String header : List.of("To", "Cc", "Bcc")) {
            String[] values = message.getHeader(header);
            if (values == null) continue;
            for (String value : values) {
                // Folded header lines are joined before strict parsing.
                String unfolded = MimeUtility.unfold(value);
                try {
                    for (InternetAddress address : InternetAddress.parseHeader(unfolded, true)) {
                        if (!address.isGroup()) {
                            labels.add(address.toUnicodeString());
                        } else {
                            InternetAddress[] members = address.getGroup(true);
                            // A group without member addresses is shown by its label.
                            if (members == null || members.length == 0) {
                                emptyGroups.add(address.toUnicodeString());
                            } else for (InternetAddress member : members) {
                                labels.add(member.toUnicodeString());
                            }
                        }
                    }
                } catch (AddressException malformed) {
                    // An unparsable header is kept as decoded text. If its charset is unsupported,
                    // the unfolded raw text is used.
                    try { labels.add(MimeUtility.decodeText(unfolded)); }
                    catch (UnsupportedEncodingException ignored) { labels.add(unfolded); }
                }
            }
        }
        // Empty group labels appear only when no individual address was found. Remaining line
        // breaks with the indentation after them collapse to one space.
        return String.join(", ", labels.isEmpty() ? emptyGroups : labels)
                .replaceAll("[\\r\\n]+[ \t]*", " ");
    }

    /** Messages whose cached preview is missing or unusable. */
    private static jakarta.mail.Message[] messagesWithoutCachedPreview(
            jakarta.mail.Message[] messages, UIDFolder uid, Map<String, String> cachedPreviews)
            throws Exception {
        // Messages whose cached preview is usable are left out, which saves fetching their body
        // structure.
        List<jakarta.mail.Message> missing = new ArrayList<>();
        for (jakarta.mail.Message message : messages) {
            if (!isUsableCachedPreview(cachedPreviews.get(messageUid(message, uid)))) {
                missing.add(message);
            }
        }
        return missing.toArray(jakarta.mail.Message[]::new);
    }

    /**
     * Uses the UID when the folder supports UIDs and reports a positive one, else the sequence
     * number. Cache lookups and non-strict rows share this key.
     */
    private static String messageUid(jakarta.mail.Message message, UIDFolder uid) throws Exception {
        long resolved = uid == null ? message.getMessageNumber() : uid.getUID(message);
        return String.valueOf(resolved > 0 ? resolved : message.getMessageNumber());
    }

    private static void fetchNewestFirst(
            Folder folder, jakarta.mail.Message[] messages, FetchProfile profile) throws Exception {
        // Fetches in batches of ten, starting with the newest messages at the end of the array.
        int batchSize = 10;
        // For example, 25 messages are fetched as indexes 15..24, then 5..14, then 0..4.
        for (int end = messages.length; end > 0; end -= batchSize) {
            int start = Math.max(0, end - batchSize);
            jakarta.mail.Message[] batch = new jakarta.mail.Message[end - start];
            System.arraycopy(messages, start, batch, 0, batch.length);
            folder.fetch(batch, profile);
        }
    }

    /**
     * Only the first address counts, and only if it is an InternetAddress.
     */
    private static InternetAddress firstSender(Address[] values) {
        if (values == null || values.length == 0 || !(values[0] instanceof InternetAddress address)) {
            return null;
        }
        return address;
    }

    /**
     * Parses the raw From header non-strictly. Any failure gives null, which displayName shows as
     * the unknown-sender text.
     */
    private static InternetAddress senderFromHeaders(jakarta.mail.Message message) {
        try {
            String from = firstHeader(message, "From");
            if (from.isEmpty()) return null;
            return firstSender(InternetAddress.parseHeader(from, false));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Encoded words are decoded. An empty or failing Subject falls back to the fixed no-subject
     * text.
     */
    private static String subjectFromHeaders(jakarta.mail.Message message) {
        try {
            String subject = firstHeader(message, "Subject");
            return emptySubject(subject.isEmpty() ? subject : MimeUtility.decodeText(subject));
        } catch (Exception ignored) {
            return "(Kein Betreff)";
        }
    }

    /**
     * Uses the INTERNALDATE fetched earlier. A failure gives null, which the row stores as 0.
     */
    private static Date receivedDate(jakarta.mail.Message message) {
        try {
            return message.getReceivedDate();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Tries in this order: the Date header for sent folders only, then the first Received trace
     * whose date parses, then Delivery-Date, then Date for other folders. The internal date comes
     * last, and 0 when nothing is known.
     */
    static long displayDate(
            jakarta.mail.Message message, Date internalDate, boolean sent) {
        Date original = null;
        try {
            if (sent) original = parseHeaderDate(firstHeader(message, "Date"));
            if (original == null) {
                String[] received = message.getHeader("Received");
                if (received != null) {
                    for (String trace : received) {
                        // A Received trace carries its timestamp after the last semicolon.
                        int separator = trace.lastIndexOf(';');
                        if (separator >= 0) {
                            original = parseHeaderDate(trace.substring(separator + 1));
                            if (original != null) break;
                        }
                    }
                }
            }
            if (original == null) {
                original = parseHeaderDate(
                        firstHeader(message, "Delivery-Date"));
            }
            if (original == null && !sent) {
                original = parseHeaderDate(firstHeader(message, "Date"));
            }
        } catch (MessagingException ignored) {
        }
        // A MessagingException while reading headers ends the search; whatever was parsed by then
        // is used, else the internal date.
        Date date = original != null ? original : internalDate;
        return date == null ? 0 : date.getTime();
    }

    /**
     * Text that does not parse gives null, so displayDate moves on to its next source.
     */
    private static Date parseHeaderDate(String value) {
        try {
            MailDateFormat format = new MailDateFormat();
            return format.parse(MimeUtility.unfold(value).trim());
        } catch (ParseException ignored) {
            return null;
        }
    }

    /**
     * Returns the first value trimmed, or an empty string when the header is absent.
     */
    private static String firstHeader(jakarta.mail.Message message, String name)
            throws MessagingException {
        String[] values = message.getHeader(name);
        return values == null || values.length == 0 ? "" : safe(values[0]);
    }

    /**
     * setPeek keeps reading the body from setting \Seen. Plain text is preferred, and HTML is used
     * only when no plain text part exists.
     */
    private static String loadPreview(jakarta.mail.Message message) {
        try {
            if (message instanceof IMAPMessage imapMessage) imapMessage.setPeek(true);
            Part part = findTextPart(message, "text/plain", 0);
            boolean html = false;
            if (part == null) {
                part = findTextPart(message, "text/html", 0);
                html = part != null;
            }
            if (part == null) return "Keine Textvorschau verfügbar";
            String value = sanitizePreview(readLimitedText(part), html);
            // After sanitizing, leading CSS, comments and MIME boundary lines are removed, and
            // whitespace is collapsed to single spaces.
            value = stripLeadingCss(value)
                    .replaceAll("(?s)/\\*.*?\\*/", " ")
                    // Drop leading MIME boundary markers.
                    .replaceAll("(?s)^\\s*(--[-=_A-Za-z0-9.]+\\s*)+", "")
                    .replaceAll("\\s+", " ").trim();
            return value.isEmpty() ? "Keine Textvorschau verfügbar" : value;
        } catch (Exception ignored) {
            return "Keine Textvorschau verfügbar";
        }
    }

    /** Converts a preview to plain text and removes leading stylesheet remnants. */
    static String sanitizePreview(String value, boolean html) {
        // Tag stripping runs for HTML parts and for any text containing '<'. For example,
        // "<p>Hallo</p>" becomes "Hallo".
        String result = safe(value);
        if (html || result.indexOf('<') >= 0) result = htmlToText(result);
        result = stripLeadingCss(result)
                .replaceAll("(?is)<!--.*?-->", " ")
                .replaceAll("(?s)/\\*.*?\\*/", " ")
                .replaceAll("\\s+", " ").trim();
        // Previews that still look like CSS are discarded.
        return looksLikeCssArtifact(result) ? "" : result;
    }

    /**
     * Usable means non-empty after trimming and not recognized as CSS.
     */
    private static boolean isUsableCachedPreview(String value) {
        String preview = safe(value);
        return !preview.isEmpty() && !looksLikeCssArtifact(preview);
    }

    /**
     * Case-insensitive prefix checks, plus one substring check anywhere in the text.
     */
    private static boolean looksLikeCssArtifact(String value) {
        String preview = safe(value).toLowerCase(java.util.Locale.ROOT);
        return preview.startsWith("@media")
                || preview.startsWith("@supports")
                || preview.startsWith("[data-")
                || preview.startsWith("body.generic")
                || preview.startsWith("html body")
                || preview.startsWith("mso-")
                || preview.startsWith(".readmsgbody")
                || preview.contains("-webkit-min-device-");
    }

    /**
     * Depth-first in part order. Attachment parts are skipped, and the search stops below nesting
     * depth 5.
     */
    private static Part findTextPart(Part part, String mimeType, int depth) throws Exception {
        if (depth > 5 || isAttachment(part)) return null;
        if (part.isMimeType(mimeType)) return part;
        if (!part.isMimeType("multipart/*")) return null;
        Object content = part.getContent();
        if (!(content instanceof Multipart multipart)) return null;
        for (int index = 0; index < multipart.getCount(); index++) {
            Part found = findTextPart(multipart.getBodyPart(index), mimeType, depth + 1);
            if (found != null) return found;
        }
        return null;
    }

    private static boolean isAttachment(Part part) throws Exception {
        String disposition = part.getDisposition();
        return disposition != null && disposition.equalsIgnoreCase(jakarta.mail.Part.ATTACHMENT);
    }

    /**
     * Each read asks only for the room left under the limit, so at most 32 KiB are read. A
     * multi-byte character cut at the limit is decoded as a replacement character.
     */
    private static String readLimitedText(Part part) throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream(PREVIEW_BYTE_LIMIT);
        try (InputStream input = part.getInputStream()) {
            byte[] buffer = new byte[1024];
            while (target.size() < PREVIEW_BYTE_LIMIT) {
                int read = input.read(buffer, 0, Math.min(buffer.length, PREVIEW_BYTE_LIMIT - target.size()));
                if (read < 0) break;
                target.write(buffer, 0, read);
            }
        }
        return new String(target.toByteArray(), charset(part));
    }

    /**
     * The MIME charset name is mapped to a Java name. A missing, unknown or unparsable charset
     * falls back to UTF-8.
     */
    private static java.nio.charset.Charset charset(Part part) {
        try {
            String name = new ContentType(part.getContentType()).getParameter("charset");
            if (name != null && !name.isBlank()) {
                return java.nio.charset.Charset.forName(MimeUtility.javaCharset(name));
            }
        } catch (Exception ignored) {
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Entities are decoded first, then script and style blocks removed, block-closing tags turned
     * into spaces, and all other tags replaced by spaces.
     */
    private static String htmlToText(String value) {
        return decodeHtmlEntities(value)
                .replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>|</tr>|</h[1-6]>", " ")
                .replaceAll("(?s)<[^>]+>", " ");
    }

    private static String decodeHtmlEntities(String value) {
        // &amp; is decoded first, so double-escaped text such as "&amp;lt;" also becomes "<".
        String decoded = value.replace("&amp;", "&").replace("&nbsp;", " ")
                .replace("&zwnj;", "").replace("&zwj;", "")
                .replace("&shy;", "").replace("&ZeroWidthSpace;", "")
                .replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&ndash;", "–").replace("&mdash;", "—").replace("&hellip;", "…")
                .replace("&lsquo;", "‘").replace("&rsquo;", "’")
                .replace("&ldquo;", "“").replace("&rdquo;", "”")
                .replace("&bull;", "•").replace("&euro;", "€");
        // Handles decimal and hexadecimal numeric references; for example "&#65;" and "&#x41;"
        // both give "A". A reference that cannot be parsed or is not a valid code point is written
        // back unchanged.
        Matcher matcher = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(decoded);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            try {
                String token = matcher.group(1);
                int codePoint = token.startsWith("x") || token.startsWith("X")
                        ? Integer.parseInt(token.substring(1), 16)
                        : Integer.parseInt(token);
                matcher.appendReplacement(result,
                        Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
            } catch (Exception ignored) {
                matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /** Strips leading CSS comments and rule blocks; an unterminated one empties the text. */
    private static String stripLeadingCss(String value) {
        String result = value;
        // Removes at most 40 leading comments or rule blocks, then returns the rest as it is.
        for (int pass = 0; pass < 40; pass++) {
            result = result.stripLeading();
            if (result.startsWith("/*")) {
                int commentEnd = result.indexOf("*/", 2);
                if (commentEnd < 0) return "";
                result = result.substring(commentEnd + 2);
                continue;
            }
            // A block is removed only when its '{' lies within the first 4096 characters and the
            // text before it looks like a selector.
            int open = result.indexOf('{');
            if (open < 0 || open > 4096 || !looksLikeCssSelector(result.substring(0, open))) return result;
            // Braces are counted with nesting so a whole @media block goes at once. For example,
            // "@media x{a{b}} Hi" leaves " Hi".
            int depth = 0, close = -1;
            for (int index = open; index < result.length(); index++) {
                char character = result.charAt(index);
                if (character == '{') depth++;
                if (character == '}' && --depth == 0) { close = index; break; }
            }
            if (close < 0) return "";
            result = result.substring(close + 1);
        }
        return result;
    }

    private static boolean looksLikeCssSelector(String value) {
        // A leading '.', '#', '@', '[' or '*', or a common HTML element name followed by a
        // boundary or a selector character, counts as a selector.
        String selector = value.trim().toLowerCase(java.util.Locale.ROOT);
        if (selector.isEmpty()) return false;
        char first = selector.charAt(0);
        if (first == '.' || first == '#' || first == '@' || first == '[' || first == '*') return true;
        return selector.matches("(?:html|body|table|tbody|thead|tr|td|th|a|img|p|div|span|h[1-6])"
                + "(?:\\b|[\\s:>,+~.#\\[]).*?");
    }

    private static String displayName(InternetAddress address) {
        // Prefers the personal name and falls back to the bare address.
        if (address == null) return "Unbekannter Absender";
        String personal = safe(address.getPersonal());
        return personal.isEmpty() ? safe(address.getAddress()) : personal;
    }

    private static String emptySubject(String value) {
        String subject = safe(value);
        return subject.isEmpty() ? "(Kein Betreff)" : subject;
    }

    /**
     * Turns null into an empty string and trims everything else.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
    /**
     * Clamps negative counts, such as -1 for an unknown count, to 0.
     */
    private static int safeCount(int value) { return Math.max(0, value); }

    /**
     * Sort key for normalizeMailboxes; CUSTOM folders come after all standard roles.
     */
    private static int roleOrder(MailboxRole role) {
        return switch (role) {
            case INBOX -> 0;
            case DRAFTS -> 1;
            case SENT -> 2;
            case ARCHIVE -> 3;
            case TRASH -> 4;
            case CUSTOM -> 5;
        };
    }

    /**
     * Reads LIST attributes through reflection, so it works on any folder class that has
     * getAttributes. Any failure or other return type gives an empty array.
     */
    private static String[] attributes(Folder folder) {
        try {
            var method = folder.getClass().getMethod("getAttributes");
            Object value = method.invoke(folder);
            return value instanceof String[] values ? values : new String[0];
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    /**
     * Only imaps keys are set, with TLS, both timeouts, peek mode so message reads leave \Seen
     * unchanged, and the fetch chunk size.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.peek", "true");
        properties.put("mail.imaps.fetchsize", String.valueOf(PREVIEW_BYTE_LIMIT));
        return properties;
    }

    /**
     * close(false) does not expunge. Errors are swallowed so cleanup never hides the exception
     * that ended the try block.
     */
    private static void closeQuietly(Folder folder) {
        try { if (folder != null && folder.isOpen()) folder.close(false); }
        catch (Exception ignored) { }
    }

    /**
     * Only a connected store is closed, and any error during closing is ignored.
     */
    private static void closeQuietly(Store store) {
        try { if (store != null && store.isConnected()) store.close(); }
        catch (Exception ignored) { }
    }
}
