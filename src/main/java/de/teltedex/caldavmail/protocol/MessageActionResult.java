/*
 * Reports the outcome of a message action: whether the message was removed, its read flag, and
 * optionally a TransferTarget holding a mailbox id, UID validity and UID.
 */
package de.teltedex.caldavmail.protocol;

public final class MessageActionResult {
    private final boolean removed;
    private final boolean read;
    private final TransferTarget transferTarget;

    public record TransferTarget(String mailboxId, long uidValidity, long uid) {}

    /**
     * Package-private, so only this package builds results; this form leaves transferTarget null.
     */
    MessageActionResult(boolean removed, boolean read) {
        this(removed, read, null);
    }

    MessageActionResult(boolean removed, boolean read, TransferTarget transferTarget) {
        this.removed = removed;
        this.read = read;
        this.transferTarget = transferTarget;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isRead() {
        return read;
    }

    public TransferTarget getTransferTarget() {
        return transferTarget;
    }
}
