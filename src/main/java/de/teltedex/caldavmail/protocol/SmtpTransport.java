/*
 * Creates and connects SMTP transports from connection settings. create chooses protocol "smtp"
 * with STARTTLS required or "smtps" with implicit TLS, turns on authentication and sets one
 * timeout for connect, read and write. For OAuth accounts it returns an OAuthSubmission limited to
 * XOAUTH2, and connect then logs in with host, port, username and credential from the settings.
 * OAuthSubmission takes over the AUTH XOAUTH2 command to require TLS, split overlong commands and
 * record a 235 reply, and its connect fails when that reply never came.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.URLName;

import java.util.Properties;

import org.eclipse.angus.mail.smtp.SMTPTransport;

final class SmtpTransport {
    private SmtpTransport() {}

    /**
     * Property names take the protocol as prefix because each protocol reads its own keys; without
     * STARTTLS, for example, TLS is enabled by "mail.smtps.ssl.enable".
     */
    static jakarta.mail.Transport create(ConnectionSettings settings, int timeoutMillis) throws jakarta.mail.MessagingException {
        boolean startTls = settings.usesSmtpStartTls();
        String protocol = startTls ? "smtp" : "smtps";
        String prefix = "mail." + protocol + ".";
        Properties properties = new Properties();
        properties.setProperty(prefix + "auth", "true");
        properties.setProperty(prefix + "connectiontimeout", Integer.toString(timeoutMillis));
        properties.setProperty(prefix + "timeout", Integer.toString(timeoutMillis));
        properties.setProperty(prefix + "writetimeout", Integer.toString(timeoutMillis));
        MailTlsIdentity.configure(properties, protocol);
        if (startTls) {
            properties.setProperty(prefix + "starttls.enable", "true");
            // With STARTTLS required, the connection fails instead of going on in clear text when
            // the server does not offer it.
            properties.setProperty(prefix + "starttls.required", "true");
        } else {
            properties.setProperty(prefix + "ssl.enable", "true");
        }
        if (settings.usesOAuth()) {
            properties.setProperty(prefix + "auth.mechanisms", "XOAUTH2");
            // implicitTls is true exactly when the protocol is smtps.
            return new OAuthSubmission(Session.getInstance(properties), protocol, !startTls);
        }
        return Session.getInstance(properties).getTransport(protocol);
    }

    static void connect(jakarta.mail.Transport transport, ConnectionSettings settings) throws jakarta.mail.MessagingException {
        // For OAuth accounts, the credential handed over as password is the access token.
        transport.connect(settings.getSmtpHost(), settings.getSmtpPort(), settings.getUsername(), settings.mailCredential());
    }

    static final class OAuthSubmission extends SMTPTransport {
        private static final String XOAUTH2 = "AUTH XOAUTH2";
        private boolean authenticated;

        OAuthSubmission(Session session, String protocol, boolean implicitTls) {
            // The URLName carries only the protocol; host and port come from connect.
            super(session, new URLName(protocol, null, -1, null, null, null), protocol, implicitTls);
        }

        @Override
        public synchronized void connect(String host, int port, String user, String accessToken) throws MessagingException {
            // Reset on every connect so an earlier successful login does not count for a new
            // connection.
            authenticated = false;
            super.connect(host, port, user, accessToken);
            // Fails if the server never completed an XOAUTH2 exchange.
            if (!authenticated) {
                AuthenticationFailedException failure = new AuthenticationFailedException("Der SMTP-Server bietet XOAUTH2 über TLS nicht an.");
                try { close(); } catch (MessagingException closeFailure) { failure.addSuppressed(closeFailure); }
                throw failure;
            }
        }

        @Override
        public synchronized int simpleCommand(String command) throws MessagingException {
            // Only the XOAUTH2 command, recognised by its trailing space, is intercepted; every
            // other command passes through unchanged.
            if (!command.startsWith("AUTH XOAUTH2 ")) return super.simpleCommand(command);
            // isSSL checks whether the socket is TLS, which covers implicit TLS and a connection
            // upgraded by STARTTLS.
            if (!isSSL()) throw new AuthenticationFailedException("SMTP-OAuth benötigt TLS.");
            int response;
            // Commands longer than the SMTP line limit send the token as a continuation line.
            if (command.length() + 2 > 512) {
                response = super.simpleCommand(XOAUTH2);
                if (response == 334) response = super.simpleCommand(command.substring(XOAUTH2.length() + 1));
            } else response = super.simpleCommand(command);
            // A 334 here carries an error challenge; an empty reply ends the exchange.
            if (response == 334) response = super.simpleCommand("");
            // Only reply 235 counts as a completed login, and connect checks this flag.
            authenticated = response == 235;
            return response;
        }
    }
}
