package de.teltedex.caldavmail.protocol;

/**
 * Outcome of an SMTP submission: the user-facing detail text (German, as the sender writes it).
 */
public record SmtpMessageSendResult(String detail) {
}
