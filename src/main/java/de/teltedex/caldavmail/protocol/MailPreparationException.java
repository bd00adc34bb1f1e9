package de.teltedex.caldavmail.protocol;

/// Identifies a send failure while preparing the message, before SMTP.
public final class MailPreparationException extends Exception {

    /**
     * Thrown when preparing the message failed before SMTP.
     */
    public MailPreparationException(Exception cause) {
        super("Message preparation failed before SMTP", cause);
    }
}
