package de.teltedex.caldavmail.protocol;

/**
 * Parser for one strong RFC 7232 entity-tag.
 */
public final class CalDavEntityTag {
    private CalDavEntityTag() {
    }

    /** Returns a canonical strong tag identity, or {@code null} for invalid input. */
    public static String identity(String tag) {
        if (tag == null
                || tag.chars().anyMatch(c -> c < 0x20 || c == 0x7f)) {
            return null;
        }
        String value = tag.trim();
        if (value.isEmpty() || value.regionMatches(true, 0, "W/", 0, 2)) {
            return null;
        }

        /*
         * Quoted tags accept every etagc character. Unquoted tokens additionally
         * exclude characters above '~' as well as '*', ',' and '\\', which could
         * otherwise be read as a wildcard or a list separator.
         */
        boolean quoted = value.charAt(0) == '"';
        // A lone quote or a missing closing quote is invalid.
        if (quoted && (value.length() < 2 || value.charAt(value.length() - 1) != '"')) {
            return null;
        }
        String opaque = quoted ? value.substring(1, value.length() - 1) : value;
        for (int index = 0; index < opaque.length(); index++) {
            char character = opaque.charAt(index);
            if (!isEtagc(character)) {
                return null;
            }
            if (!quoted && (character > '~' || character == '*'
                    || character == ',' || character == '\\')) {
                return null;
            }
        }
        // The result has the quotes removed, so "abc" and abc give the same identity.
        return opaque;
    }

    /** Returns the trimmed tag for the {@code If-Match} header, or an empty string if it is invalid. */
    public static String forIfMatch(String tag) {
        // The value is trimmed but keeps its quotes; the header must not be sent when the result
        // is empty.
        return identity(tag) == null ? "" : tag.trim();
    }

    public static boolean equivalent(String left, String right) {
        String leftIdentity = identity(left);
        String rightIdentity = identity(right);
        // Two invalid tags are never equivalent, not even to each other.
        return leftIdentity != null && leftIdentity.equals(rightIdentity);
    }

    private static boolean isEtagc(char character) {
        // Allowed are 0x21, 0x23 to 0x7E and 0x80 to 0xFF; the double quote (0x22) and space are
        // excluded.
        return character == 0x21
                || character >= 0x23 && character <= 0x7e
                || character >= 0x80 && character <= 0xff;
    }
}
