/*
 * Holds copies of the mailbox and message-header lists together with the folder's UID validity and
 * next-UID values. The next-UID value is kept only when both it and the UID validity are positive,
 * and is otherwise 0. It is also raised to one past the highest numeric UID in the listed
 * messages.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/// An immutable view of the mailboxes and listed messages.
public final class MailSnapshot {

    private final List<MailboxInfo> mailboxes;
    private final List<MessageHeader> messages;
    private final long uidValidity;
    private final long uidNext;

    public MailSnapshot(List<MailboxInfo> mailboxes, List<MessageHeader> messages, long uidValidity) {
        this(mailboxes, messages, uidValidity, 0);
    }

    public MailSnapshot(
            List<MailboxInfo> mailboxes,
            List<MessageHeader> messages,
            long uidValidity,
            long uidNext) {
        this.mailboxes = List.copyOf(mailboxes);
        this.messages = List.copyOf(messages);
        this.uidValidity = uidValidity;
        // For example, uidNext 10 with listed UIDs "12" and "x" gives 13, while a uidValidity of 0
        // forces 0.
        this.uidNext = uidValidity > 0 && uidNext > 0 ? observedUidNext(uidNext, this.messages) : 0;
    }

    public List<MailboxInfo> getMailboxes() {
        return mailboxes;
    }

    public List<MessageHeader> getMessages() {
        return messages;
    }

    public long getUidValidity() {
        return uidValidity;
    }

    public long getUidNext() {
        return uidNext;
    }

    private static long observedUidNext(long uidNext, List<MessageHeader> messages) {
        long next = uidNext;
        for (var message : messages) {
            try {
                long uid = Long.parseLong(message.getUid());
                // UIDs outside 1 to 0xffffffff are ignored, as are non-numeric ones caught below.
                if (uid > 0 && uid <= 0xffff_ffffL) next = Math.max(next, uid + 1);
            } catch (NumberFormatException ignored) {
            }
        }
        return next;
    }
}
