/*
 * Builds the parent id and References value for an outgoing message. forReply reads the original's
 * first Message-ID, References and In-Reply-To headers, and outgoing validates, deduplicates and
 * caps the chain, ending it with the parent.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;
import jakarta.mail.Part;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Derives the threading references for a reply or new message.
record MailThreadHeaders(String parent, String references) {

    /**
     * An id is <local@domain> where each side is printable ASCII without space, <, > or @, and ids
     * further drops matches over 250 characters.
     */
    private static final Pattern MESSAGE_ID =
            Pattern.compile("<[!-~&&[^<>@]]+@[!-~&&[^<>@]]+>");

    static MailThreadHeaders forReply(Part original) throws MessagingException {
        String parent = singleId(first(original, "Message-ID"));
        // An original without exactly one valid Message-ID gives empty headers, so the reply is
        // not threaded.
        if (parent.isEmpty()) return new MailThreadHeaders("", "");
        // Without usable References, fall back to a single In-Reply-To id.
        List<String> chain = ids(first(original, "References"));
        if (chain.isEmpty()) chain = ids(singleId(first(original, "In-Reply-To")));
        return outgoing(parent, String.join(" ", chain));
    }

    static MailThreadHeaders outgoing(String parent, String references) {
        String validParent = singleId(parent);
        if (validParent.isEmpty()) return new MailThreadHeaders("", "");

        // Keeps first-occurrence order and removes the parent so that it appears once, at the end.
        var unique = new LinkedHashSet<>(ids(references));
        unique.remove(validParent);
        var chain = new ArrayList<>(unique);
        // Keeps the first id and the last 19. For example, 25 ids drop indices 1 to 5, leaving 20,
        // and adding the parent makes 21 at most.
        if (chain.size() > 20) chain.subList(1, chain.size() - 19).clear();
        chain.add(validParent);
        return new MailThreadHeaders(validParent, String.join(" ", chain));
    }

    /**
     * Returns the id only when the value holds exactly one, so a value with two ids gives an empty
     * string.
     */
    private static String singleId(String value) {
        var found = ids(value);
        return found.size() == 1 ? found.get(0) : "";
    }

    private static List<String> ids(String value) {
        var result = new ArrayList<String>();
        var matcher = MESSAGE_ID.matcher(value);
        while (matcher.find()) {
            var id = matcher.group();
            if (id.length() <= 250) result.add(id);
        }
        return result;
    }

    private static String first(Part part, String name) throws MessagingException {
        var values = part.getHeader(name);
        return values == null || values.length == 0 ? "" : values[0];
    }
}
