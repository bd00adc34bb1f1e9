/*
 * Holds the validated, immutable connection data for one account: the mail login, the IMAP and
 * SMTP endpoints with their TLS modes, an optional CalDAV URL with its own credentials, and IMAP
 * folder overrides per mailbox role. Every public constructor and factory ends in the private
 * constructor. It trims inputs, fills blanks from defaults or from other fields, and throws
 * IllegalArgumentException on invalid values. When an AccessTokenSource is present the account
 * uses OAuth: the stored password is empty, and mailCredential asks for a fresh token on each
 * call. Otherwise mailCredential returns the password.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Server configuration for mail and calendar connections.
 */
public final class ConnectionSettings {
    private final String emailAddress;
    private final String username;
    /**
     * Empty under OAuth; otherwise a trimmed, non-empty password.
     */
    private final String password;
    /**
     * Non-null only for OAuth accounts. usesOAuth tests for its presence, and it is the only input
     * the constructor stores without normalising.
     */
    private final AccessTokenSource accessTokenSource;
    private final String imapHost;
    private final int imapPort;
    private final String smtpHost;
    private final int smtpPort;
    private final String calendarUrl;
    /**
     * This field and calendarPassword fall back to the mail username and password when left blank.
     */
    private final String calendarUsername;
    private final String calendarPassword;
    /**
     * Unmodifiable copy, validated so that no folder name serves two roles and only the INBOX role
     * may name a folder "INBOX".
     */
    private final Map<MailboxRole, String> mailboxOverrides;
    /**
     * DEFAULT means no explicit choice; usesImapStartTls and usesSmtpStartTls decide how each mode
     * is read.
     */
    private final MailTlsMode imapTlsMode;
    private final MailTlsMode smtpTlsMode;

    /**
     * Password login with DEFAULT TLS modes and blank calendar credentials, which later default to
     * the mail ones.
     */
    public ConnectionSettings(String emailAddress, String username, String password,
                              String imapHost, int imapPort, String smtpHost, int smtpPort,
                              String calendarUrl) {
        this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
                calendarUrl, "", "");
    }

    /**
     * Adds separate calendar credentials but no folder overrides.
     */
    public ConnectionSettings(String emailAddress, String username, String password,
                              String imapHost, int imapPort, String smtpHost, int smtpPort,
                              String calendarUrl, String calendarUsername, String calendarPassword) {
        this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
                calendarUrl, calendarUsername, calendarPassword, Map.of());
    }

    /**
     * Adds folder overrides, while both TLS modes stay DEFAULT.
     */
    public ConnectionSettings(String emailAddress, String username, String password,
                              String imapHost, int imapPort, String smtpHost, int smtpPort,
                              String calendarUrl, String calendarUsername, String calendarPassword,
                              Map<MailboxRole, String> mailboxOverrides) {
        this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
                calendarUrl, calendarUsername, calendarPassword, mailboxOverrides,
                MailTlsMode.DEFAULT, MailTlsMode.DEFAULT);
    }

    /**
     * The fullest public form. It passes a null token source, so the account uses a password and
     * the password must not be blank.
     */
    public ConnectionSettings(String emailAddress, String username, String password,
                              String imapHost, int imapPort, String smtpHost, int smtpPort,
                              String calendarUrl, String calendarUsername, String calendarPassword,
                              Map<MailboxRole, String> mailboxOverrides, MailTlsMode imapTlsMode,
                              MailTlsMode smtpTlsMode) {
        this(emailAddress, username, password, imapHost, imapPort, smtpHost, smtpPort,
                calendarUrl, calendarUsername, calendarPassword, mailboxOverrides,
                imapTlsMode, smtpTlsMode, null);
    }

    /**
     * OAuth account with fixed hosts on IMAP port 993 and SMTP port 465, both with implicit TLS.
     * The password is passed empty because it is ignored under OAuth. A null token source fails at
     * once with NullPointerException.
     */
    public static ConnectionSettings googleMail(String emailAddress, String username,
                                                Map<MailboxRole, String> mailboxOverrides,
                                                String calendarUrl, String calendarUsername,
                                                String calendarPassword,
                                                AccessTokenSource accessTokenSource) {
        return new ConnectionSettings(emailAddress, username, "",
                "imap.gmail.com", 993, "smtp.gmail.com", 465,
                calendarUrl, calendarUsername, calendarPassword, mailboxOverrides,
                MailTlsMode.TLS, MailTlsMode.TLS,
                Objects.requireNonNull(accessTokenSource));
    }

    /**
     * Passes an empty calendar URL, so no calendar is configured and ConnectionTester reports the
     * CalDAV URL as missing.
     */
    public static ConnectionSettings microsoftMail(String emailAddress, String username,
                                                   boolean personalAccount,
                                                   Map<MailboxRole, String> mailboxOverrides,
                                                   AccessTokenSource accessTokenSource) {
        return microsoftMail(emailAddress, username, personalAccount, mailboxOverrides,
                "", "", "", accessTokenSource);
    }

    public static ConnectionSettings microsoftMail(String emailAddress, String username,
                                                   boolean personalAccount,
                                                   Map<MailboxRole, String> mailboxOverrides,
                                                   String calendarUrl, String calendarUsername,
                                                   String calendarPassword,
                                                   AccessTokenSource accessTokenSource) {
        // personalAccount chooses between the two SMTP hosts. SMTP uses STARTTLS on port 587,
        // while IMAP uses implicit TLS on port 993.
        return new ConnectionSettings(emailAddress, username, "",
                "outlook.office365.com", 993,
                personalAccount ? "smtp-mail.outlook.com" : "smtp.office365.com", 587,
                calendarUrl, calendarUsername, calendarPassword, mailboxOverrides,
                MailTlsMode.TLS, MailTlsMode.STARTTLS,
                Objects.requireNonNull(accessTokenSource));
    }

    private ConnectionSettings(String emailAddress, String username, String password,
                               String imapHost, int imapPort, String smtpHost, int smtpPort,
                               String calendarUrl, String calendarUsername, String calendarPassword,
                               Map<MailboxRole, String> mailboxOverrides,
                               MailTlsMode imapTlsMode, MailTlsMode smtpTlsMode,
                               AccessTokenSource accessTokenSource) {
        // Must run first, because a blank username falls back to this trimmed address on the next
        // line.
        this.emailAddress = required(emailAddress, "E-Mail-Adresse");
        this.username = defaultIfBlank(username, this.emailAddress);
        // Assigned before the password line, because usesOAuth reads this field.
        this.accessTokenSource = accessTokenSource;
        this.password = usesOAuth() ? "" : required(password, "Passwort");
        // Blank hosts fall back to fixed default host names. Ports have no default and must lie in
        // 1–65535.
        this.imapHost = defaultIfBlank(imapHost, "imap.strato.de");
        this.imapPort = validPort(imapPort, "IMAP-Port");
        this.smtpHost = defaultIfBlank(smtpHost, "smtp.strato.de");
        this.smtpPort = validPort(smtpPort, "SMTP-Port");
        this.imapTlsMode = Objects.requireNonNull(imapTlsMode);
        this.smtpTlsMode = Objects.requireNonNull(smtpTlsMode);
        this.calendarUrl = normalizeCalendarUrl(calendarUrl);
        // These fallbacks chain: a blank calendar user becomes the mail username, which may
        // already be the e-mail address. Under OAuth the calendar password falls back to the empty
        // password.
        this.calendarUsername = defaultIfBlank(calendarUsername, this.username);
        this.calendarPassword = defaultIfBlank(calendarPassword, this.password);
        // Map.copyOf throws NullPointerException for a null map, key or value.
        this.mailboxOverrides = Map.copyOf(mailboxOverrides);
        // Rejects CUSTOM and ARCHIVE as keys, blank folder names, and any role other than INBOX
        // mapped to "INBOX" in any letter case. For example, {TRASH: "inbox"} fails while {INBOX:
        // "Posteingang"} passes.
        boolean invalidOverride = this.mailboxOverrides.entrySet().stream()
                .anyMatch(entry -> entry.getKey() == MailboxRole.CUSTOM
                        || entry.getKey() == MailboxRole.ARCHIVE
                        || entry.getValue().isBlank()
                        || entry.getKey() != MailboxRole.INBOX
                        && "INBOX".equalsIgnoreCase(entry.getValue()));
        // Duplicate folder names also fail: {SENT: "Sent", DRAFTS: "Sent"} has 2 entries but only
        // 1 distinct value.
        if (invalidOverride || this.mailboxOverrides.values().stream()
                .distinct().count() != this.mailboxOverrides.size()) {
            throw new IllegalArgumentException("Ungültige IMAP-Ordnerzuordnung.");
        }
    }

    public String getEmailAddress() { return emailAddress; }

    public String getUsername() { return username; }

    public String getPassword() { return password; }

    public String getImapHost() { return imapHost; }

    public int getImapPort() { return imapPort; }

    public String getSmtpHost() { return smtpHost; }

    public int getSmtpPort() { return smtpPort; }

    public String getCalendarUrl() { return calendarUrl; }

    public String getCalendarUsername() { return calendarUsername; }

    public String getCalendarPassword() { return calendarPassword; }

    public Map<MailboxRole, String> getMailboxOverrides() { return mailboxOverrides; }

    /**
     * Uses the INBOX override when one is present, otherwise the standard IMAP name INBOX.
     */
    public String getInboxFolder() {
        return mailboxOverrides.getOrDefault(MailboxRole.INBOX, "INBOX");
    }

    boolean usesOAuth() { return accessTokenSource != null; }

    /**
     * Only an explicit STARTTLS mode counts. DEFAULT is read as not STARTTLS for IMAP.
     */
    boolean usesImapStartTls() { return imapTlsMode == MailTlsMode.STARTTLS; }

    boolean usesSmtpStartTls() {
        // DEFAULT means STARTTLS only on port 587 with one specific host name, which is also
        // accepted with a trailing root dot. Every other DEFAULT combination gives false.
        return smtpTlsMode == MailTlsMode.STARTTLS
                || (smtpTlsMode == MailTlsMode.DEFAULT && smtpPort == 587
                && ("smtp.mail.me.com".equalsIgnoreCase(smtpHost)
                || "smtp.mail.me.com.".equalsIgnoreCase(smtpHost)));
    }

    /**
     * Password accounts get the stored password. OAuth accounts ask the token source again on
     * every call, so no token is cached here.
     */
    String mailCredential() throws MessagingException {
        if (!usesOAuth()) {
            return password;
        }
        String token;
        try {
            token = accessTokenSource.accessToken();
        } catch (IOException e) {
            // The IOException is wrapped so that callers only handle MessagingException.
            throw new MessagingException("Microsoft-Anmeldung konnte nicht erneuert werden.", e);
        }
        // Rejects a null or blank token, or one holding any character outside 0x21–0x7E, which
        // covers spaces, control characters and non-ASCII text.
        if (token == null || token.isBlank() || token.chars()
                .anyMatch(character -> character <= 0x20 || character >= 0x7f)) {
            throw new MessagingException("Microsoft-Anmeldung hat kein gültiges Zugriffstoken geliefert.");
        }
        return token;
    }

    @Override
    public String toString() {
        // Leaves out both passwords and the token source.
        return "ConnectionSettings{" +
                "emailAddress='" + emailAddress + '\'' +
                ", username='" + username + '\'' +
                ", imapHost='" + imapHost + '\'' +
                ", imapPort=" + imapPort +
                ", smtpHost='" + smtpHost + '\'' +
                ", smtpPort=" + smtpPort +
                ", calendarUrl='" + calendarUrl + '\'' +
                ", calendarUsername='" + calendarUsername + '\'' +
                '}';
    }

    /**
     * Null or blank input gives "", meaning no calendar. The scheme check ignores case, and a
     * missing trailing slash is appended, so ".../cal" becomes ".../cal/".
     */
    private static String normalizeCalendarUrl(String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) return "";
        if (!normalized.toLowerCase(Locale.ROOT).startsWith("https://")) {
            throw new IllegalArgumentException("Die CalDAV-URL muss mit https:// beginnen.");
        }
        return normalized.endsWith("/") ? normalized : normalized + "/";
    }

    private static String required(String value, String label) {
        // Null is treated like blank, so both produce the "fehlt" error.
        String normalized = Objects.requireNonNullElse(value, "").trim();
        if (normalized.isEmpty()) {
            throw new IllegalArgumentException(label + " fehlt.");
        }
        return normalized;
    }

    private static String defaultIfBlank(String value, String fallback) {
        // Returns the trimmed value, or the fallback unchanged when the value is null or blank.
        String normalized = Objects.requireNonNullElse(value, "").trim();
        return normalized.isEmpty() ? fallback : normalized;
    }

    private static int validPort(int value, String label) {
        // Accepts the TCP port range 1–65535; 0 and negative values are rejected.
        if (value < 1 || value > 65_535) {
            throw new IllegalArgumentException(label + " ist ungültig.");
        }
        return value;
    }

    /**
     * Supplies OAuth access tokens. An IOException from it is converted by mailCredential.
     */
    @FunctionalInterface
    public interface AccessTokenSource {
        String accessToken() throws IOException;
    }
}
