package de.teltedex.caldavmail.protocol;

/// Identifies a SMTP send that failed before the message crossed the SMTP boundary.
public final class MailNotSubmittedException extends Exception {

    /**
     * Thrown when sending failed before SMTP submission began.
     */
    public MailNotSubmittedException(Exception cause) {
        super("SMTP submission has not started", cause);
    }
}
