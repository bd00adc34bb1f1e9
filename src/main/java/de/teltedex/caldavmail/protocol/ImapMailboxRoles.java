/*
 * Maps IMAP folders to mailbox roles, giving configured overrides priority over attribute-based
 * detection. find first asks override for the configured folder, which throws a MessagingException
 * when that folder is missing or unselectable. Otherwise find scans every message-holding folder
 * and returns the first one whose classification equals the role. classify turns a detected role
 * that is overridden elsewhere into CUSTOM, so detection never hands an overridden role to a
 * second folder.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Store;

import java.util.Map;

import org.eclipse.angus.mail.imap.IMAPFolder;

final class ImapMailboxRoles {

    private ImapMailboxRoles() {
    }

    /**
     * Only INBOX is compared case-insensitively; "inbox" matches "INBOX", but "Sent" does not
     * match "sent".
     */
    static boolean samePath(String left, String right) {
        return left.equals(right) || "INBOX".equalsIgnoreCase(left) && "INBOX".equalsIgnoreCase(right);
    }

    static MailboxRole classify(String fullName, String[] attributes, Map<MailboxRole, String> overrides) {
        for (Map.Entry<MailboxRole, String> entry : overrides.entrySet()) {
            if (samePath(fullName, entry.getValue())) {
                return entry.getKey();
            }
        }

        // A role that is explicitly mapped to another folder is not detected automatically here
        MailboxRole detected = MailboxClassifier.classify(fullName, attributes);
        // Example: with SENT overridden to "Gesendet", a folder "Sent" detected as SENT is
        // classified CUSTOM.
        return overrides.containsKey(detected)
                ? MailboxRole.CUSTOM
                : detected;
    }

    static Folder override(Store store, ConnectionSettings settings,
                           MailboxRole role) throws MessagingException {
        String configured = settings.getMailboxOverrides().get(role);
        // No override for this role, so find falls back to scanning.
        if (configured == null) {
            return null;
        }

        Folder folder = store.getFolder(configured);
        if (!folder.exists() || (folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
            throw new MessagingException(
                    "Der zugeordnete IMAP-Ordner wurde nicht gefunden oder ist nicht auswählbar: "
                    + configured);
        }

        if (folder instanceof IMAPFolder imapFolder) {
            // Server attributes can still mark a folder unselectable after the exists and type
            // checks pass.
            for (String attribute : imapFolder.getAttributes()) {
                if ("\\Noselect".equalsIgnoreCase(attribute)
                        || "\\NonExistent".equalsIgnoreCase(attribute)) {
                    throw new MessagingException(
                            "Der zugeordnete IMAP-Ordner ist nicht auswählbar: " + configured);
                }
            }
        }

        return folder;
    }

    static Folder find(Store store, ConnectionSettings settings, MailboxRole role) throws Exception {
        Folder overridden = override(store, settings, role);
        if (overridden != null) {
            return overridden;
        }

        // "*" lists folders at every depth, and the first match in list order wins.
        for (Folder folder : store.getDefaultFolder().list("*")) {
            if ((folder.getType() & Folder.HOLDS_MESSAGES) == 0) {
                continue;
            }

            // Non-IMAP folders give the classifier null attributes.
            String[] attributes = folder instanceof IMAPFolder imapFolder ? imapFolder.getAttributes() : null;
            if (classify(folder.getFullName(), attributes, settings.getMailboxOverrides()) == role) {
                return folder;
            }
        }
        // No message-holding folder classified as this role.
        return null;
    }
}
