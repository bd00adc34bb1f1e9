/*
 * Sets JavaMail properties for one protocol so that TLS connections check the server certificate's
 * identity and use the named hostname verifier class.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Properties;

/// Enables certificate-hostname verification for JavaMail TLS connections.
final class MailTlsIdentity {

    private MailTlsIdentity() {
    }

    /**
     * The protocol name forms the key prefix; for example, "imap" sets
     * mail.imap.ssl.checkserveridentity.
     */
    static void configure(Properties properties, String protocol) {
        var prefix = "mail." + protocol + ".ssl.";
        properties.setProperty(prefix + "checkserveridentity", "true");
        properties.setProperty(
                prefix + "hostnameverifier.class",
                "MailHostnameVerifier");
    }
}
