/*
 * Holds the summary of one message: UID and mailbox id, sender, subject, preview text, two
 * timestamps, read and starred flags, recipients and attachment data. Each public constructor
 * supplies one default and delegates to the next. The chain ends in the full package-private
 * constructor, which stores every field unchecked.
 */
package de.teltedex.caldavmail.protocol;

public final class MessageHeader {
    private final String uid;
    private final String mailboxId;
    private final String senderName;
    private final String senderAddress;
    private final String subject;
    private final String preview;
    private final long receivedAtEpochMillis;
    /**
     * Time to show for the message; it equals receivedAtEpochMillis unless the full
     * package-private constructor sets it.
     */
    private final long displayAtEpochMillis;
    private final boolean read;
    private final boolean starred;
    private final String recipientAddresses;
    /**
     * Attachment byte count, or null when it wasn't supplied; kept apart from hasAttachments,
     * which can be set independently.
     */
    private final Long attachmentBytes;
    private final boolean hasAttachments;

    /**
     * Recipients default to the empty string, not null.
     */
    public MessageHeader(String uid, String mailboxId, String senderName, String senderAddress, String subject, String preview, long receivedAtEpochMillis, boolean read, boolean starred) {
        this(uid, mailboxId, senderName, senderAddress, subject, preview, receivedAtEpochMillis, read, starred, "");
    }

    /**
     * Leaves attachmentBytes null, which makes hasAttachments false.
     */
    public MessageHeader(String uid, String mailboxId, String senderName, String senderAddress, String subject, String preview, long receivedAtEpochMillis, boolean read, boolean starred, String recipientAddresses) {
        this(uid, mailboxId, senderName, senderAddress, subject, preview, receivedAtEpochMillis, read, starred, recipientAddresses, null);
    }

    /**
     * Derives hasAttachments from the byte count: null or 0 gives false, 2048 gives true, and a
     * negative count also gives false.
     */
    public MessageHeader(String uid, String mailboxId, String senderName, String senderAddress, String subject, String preview, long receivedAtEpochMillis, boolean read, boolean starred, String recipientAddresses, Long attachmentBytes) {
        this(uid, mailboxId, senderName, senderAddress, subject, preview, receivedAtEpochMillis, read, starred, recipientAddresses, attachmentBytes, attachmentBytes != null && attachmentBytes > 0);
    }

    /**
     * Package-private, so only this package can set hasAttachments independently, for example true
     * while attachmentBytes is null; displayAt copies receivedAt.
     */
    MessageHeader(String uid, String mailboxId, String senderName, String senderAddress, String subject, String preview, long receivedAtEpochMillis, boolean read, boolean starred, String recipientAddresses, Long attachmentBytes, boolean hasAttachments) {
        this(uid, mailboxId, senderName, senderAddress, subject, preview, receivedAtEpochMillis, read, starred, recipientAddresses, attachmentBytes, hasAttachments, receivedAtEpochMillis);
    }

    /**
     * The one constructor that stores the fields; none are validated or copied, so null strings
     * pass through.
     */
    MessageHeader(String uid, String mailboxId, String senderName, String senderAddress, String subject, String preview, long receivedAtEpochMillis, boolean read, boolean starred, String recipientAddresses, Long attachmentBytes, boolean hasAttachments, long displayAtEpochMillis) {
        this.uid = uid;
        this.mailboxId = mailboxId;
        this.senderName = senderName;
        this.senderAddress = senderAddress;
        this.subject = subject;
        this.preview = preview;
        this.receivedAtEpochMillis = receivedAtEpochMillis;
        this.displayAtEpochMillis = displayAtEpochMillis;
        this.read = read;
        this.starred = starred;
        this.recipientAddresses = recipientAddresses;
        this.attachmentBytes = attachmentBytes;
        this.hasAttachments = hasAttachments;
    }

    public String getUid() {
        return uid;
    }

    public String getRecipientAddresses() {
        return recipientAddresses;
    }

    public Long getAttachmentBytes() {
        return attachmentBytes;
    }

    public boolean hasAttachments() {
        return hasAttachments;
    }

    public String getMailboxId() {
        return mailboxId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public String getSubject() {
        return subject;
    }

    public String getPreview() {
        return preview;
    }

    public long getReceivedAtEpochMillis() {
        return receivedAtEpochMillis;
    }

    public long getDisplayAtEpochMillis() {
        return displayAtEpochMillis;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isStarred() {
        return starred;
    }
}
