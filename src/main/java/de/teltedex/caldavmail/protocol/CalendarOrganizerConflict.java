/*
 * Exception raised when an invitation's organizer address differs from the one stored for its
 * series. It carries both addresses and a confirmation value so a caller can show the conflict and
 * ask for approval. Because it extends IllegalArgumentException, handlers for that type also catch
 * it.
 */
package de.teltedex.caldavmail.protocol;

/** Thrown when the invitation's organizer address differs from the one stored for the series. */
public final class CalendarOrganizerConflict extends IllegalArgumentException {
    private final String storedOrganizer;
    private final String invitationOrganizer;
    private final String confirmation;

    /**
     * Package-private, so only code in this package can raise the conflict. All three values are
     * stored exactly as given, null included.
     */
    CalendarOrganizerConflict(final String storedOrganizer,
                              final String invitationOrganizer,
                              final String confirmation) {
        super("Die Organisator-Adresse der Einladung weicht von der gespeicherten Serie ab.");
        this.storedOrganizer = storedOrganizer;
        this.invitationOrganizer = invitationOrganizer;
        this.confirmation = confirmation;
    }

    public String storedOrganizer() {return storedOrganizer;}
    public String invitationOrganizer() {return invitationOrganizer;}
    public String confirmation() {return confirmation;}
}
