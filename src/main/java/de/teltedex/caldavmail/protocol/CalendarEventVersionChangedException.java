/*
 * Signals that an event's sequence differs from the one a caller expected, carrying the event UID
 * and both sequence numbers. Being an IllegalArgumentException, it is also caught by handlers for
 * that type, and its German message asks the user to reload the event.
 */
package de.teltedex.caldavmail.protocol;

public final class CalendarEventVersionChangedException extends IllegalArgumentException {
    private final String uid;
    private final long expectedSequence;
    private final long actualSequence;

    public CalendarEventVersionChangedException(
            String uid,
            long expectedSequence,
            long actualSequence) {
        super("Die Terminversion hat sich geändert. Bitte lade den Termin erneut.");
        this.uid = uid;
        this.expectedSequence = expectedSequence;
        this.actualSequence = actualSequence;
    }

    public String getUid() {
        return uid;
    }

    public long getExpectedSequence() {
        return expectedSequence;
    }

    public long getActualSequence() {
        return actualSequence;
    }
}
