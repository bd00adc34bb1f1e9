/*
 * Builds the IMAP store that fits the connection settings and connects it. STARTTLS uses the plain
 * imap store with the upgrade required, and copies the imaps settings over. Without OAuth an
 * implicit-TLS store is used. With OAuth a TLS store is used that refuses to log in unless the
 * link is TLS and the server offers XOAUTH2.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;

import java.util.Properties;

import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.IMAPSSLStore;
import org.eclipse.angus.mail.imap.IMAPStore;
import org.eclipse.angus.mail.imap.protocol.IMAPProtocol;

/** Creates IMAP stores for implicit TLS, STARTTLS or XOAUTH2 over TLS. */
final class ImapTransport {
    private ImapTransport() {
    }

    static IMAPStore create(Session session, ConnectionSettings settings)
            throws MessagingException {
        return create(session, settings, "imaps");
    }

    static IMAPStore create(
            Session session,
            ConnectionSettings settings,
            String storeName) throws MessagingException {
        Properties properties = session.getProperties();
        if (settings.usesImapStartTls()) {
            // Copies each imaps key to its imap name without overwriting existing ones, so
            // mail.imaps.timeout also becomes mail.imap.timeout.
            for (String name : properties.stringPropertyNames()) {
                if (name.startsWith("mail.imaps.")) {
                    properties.putIfAbsent(
                            "mail.imap." + name.substring("mail.imaps.".length()),
                            properties.getProperty(name));
                }
            }
            // TLS starts through the STARTTLS upgrade, so implicit TLS stays off for this store.
            properties.setProperty("mail.imap.ssl.enable", "false");
            MailTlsIdentity.configure(properties, "imap");
            properties.setProperty("mail.imap.starttls.enable", "true");
            properties.setProperty("mail.imap.starttls.required", "true");
            return (IMAPStore) session.getStore("imap");
        }
        MailTlsIdentity.configure(properties, "imaps");
        if (!settings.usesOAuth()) {
            return (IMAPStore) session.getStore(storeName);
        }
        properties.setProperty("mail.imaps.ssl.enable", "true");
        properties.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
        // Host and port are left empty here; connect supplies them.
        return new IMAPSSLStore(session, new URLName("imaps", null, -1, null, null, null)) {
            @Override
            protected void preLogin(IMAPProtocol protocol) throws ProtocolException {
                // Runs before login, so the credential is not sent over a link without TLS or to a
                // server lacking XOAUTH2.
                if (!protocol.isSSL() || !protocol.hasCapability("AUTH=XOAUTH2")) {
                    throw new ProtocolException("Der IMAP-Server bietet XOAUTH2 über TLS nicht an.");
                }
            }
        };
    }

    static void connect(Store store, ConnectionSettings settings) throws MessagingException {
        store.connect(
                settings.getImapHost(), settings.getImapPort(),
                settings.getUsername(), settings.mailCredential());
    }
}
