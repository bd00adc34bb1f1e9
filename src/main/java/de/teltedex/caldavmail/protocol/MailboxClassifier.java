/*
 * Maps a mailbox to a MailboxRole, first from its special-use attributes and then from its name.
 * The first attribute in array order that equals one of the five known flags, ignoring case,
 * decides. Otherwise the last path segment is compared with English and German folder names.
 * Anything unmatched, including a null name, is CUSTOM.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Locale;

final class MailboxClassifier {
    private MailboxClassifier() {}

    static MailboxRole classify(String fullName, String[] attributes) {
        if (attributes != null) {
            for (String attribute : attributes) {
                if ("\\Inbox".equalsIgnoreCase(attribute)) return MailboxRole.INBOX;
                if ("\\Drafts".equalsIgnoreCase(attribute)) return MailboxRole.DRAFTS;
                if ("\\Sent".equalsIgnoreCase(attribute)) return MailboxRole.SENT;
                if ("\\Trash".equalsIgnoreCase(attribute)) return MailboxRole.TRASH;
                if ("\\Archive".equalsIgnoreCase(attribute)) return MailboxRole.ARCHIVE;
            }
        }
        String name = fullName == null ? "" : fullName.trim().toLowerCase(Locale.ROOT);
        // Only '/' and '\' split the path: "INBOX\Gesendet" gives the leaf "gesendet" and SENT,
        // while "INBOX.Sent" stays whole and ends as CUSTOM.
        String leaf = name.replace('\\', '/');
        int separator = leaf.lastIndexOf('/');
        if (separator >= 0) leaf = leaf.substring(separator + 1);
        if (leaf.equals("inbox") || leaf.equals("posteingang")) return MailboxRole.INBOX;
        if (leaf.equals("draft") || leaf.equals("drafts") || leaf.equals("entwürfe") || leaf.equals("entwuerfe")) return MailboxRole.DRAFTS;
        if (leaf.equals("sent") || leaf.equals("gesendet") || leaf.equals("sent items") || leaf.equals("gesendete elemente")) return MailboxRole.SENT;
        if (leaf.equals("trash") || leaf.equals("deleted") || leaf.equals("papierkorb") || leaf.equals("gelöscht") || leaf.equals("geloescht")) return MailboxRole.TRASH;
        if (leaf.equals("archive") || leaf.equals("archiv")) return MailboxRole.ARCHIVE;
        return MailboxRole.CUSTOM;
    }
}
