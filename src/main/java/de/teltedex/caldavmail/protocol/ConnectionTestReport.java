/*
 * Bundles the IMAP, SMTP and CalDAV results of one test run. isSuccessful is true only when all
 * three checks report success.
 */
package de.teltedex.caldavmail.protocol;

/**
 * Combined outcome of the server diagnostics.
 */
public final class ConnectionTestReport {
    private final ConnectionCheck imap;
    private final ConnectionCheck smtp;
    private final ConnectionCheck calDav;

    public ConnectionTestReport(ConnectionCheck imap, ConnectionCheck smtp, ConnectionCheck calDav) {
        this.imap = imap;
        this.smtp = smtp;
        this.calDav = calDav;
    }

    public ConnectionCheck getImap() { return imap; }

    public ConnectionCheck getSmtp() { return smtp; }

    public ConnectionCheck getCalDav() { return calDav; }

    public boolean isSuccessful() {
        return imap.isSuccess() && smtp.isSuccess() && calDav.isSuccess();
    }
}
