/*
 * Carries a message's header fields as plain strings, and the six-argument constructor and empty()
 * fill absent fields with empty strings instead of null.
 */
package de.teltedex.caldavmail.protocol;

/// Header values of a message, independent of body content.
public record MailHeaderInfo(
        String from,
        String to,
        String cc,
        String date,
        String subject,
        String replyTo,
        String messageId,
        String replyReferences) {

    public MailHeaderInfo(String from, String to, String cc, String date, String subject,
            String replyTo) {
        this(from, to, cc, date, subject, replyTo, "", "");
    }

    public static MailHeaderInfo empty() {
        return new MailHeaderInfo("", "", "", "", "", "", "", "");
    }
}
