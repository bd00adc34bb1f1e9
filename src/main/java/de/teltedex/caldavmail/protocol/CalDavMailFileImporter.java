package de.teltedex.caldavmail.protocol;

/**
 * Imports calendar files received by mail into a CalDAV calendar.
 */
public final class CalDavMailFileImporter {

    /**
     * Marks every ORGANIZER and ATTENDEE with SCHEDULE-AGENT=CLIENT, so a CalDAV server that
     * schedules (RFC 6638) sends no invitations or replies for an imported copy. All other lines
     * are copied as they are; a rewritten line is folded again at 75 octets.
     */
    static String withoutServerScheduling(String document) {
        StringBuilder result = new StringBuilder(document.length() + 64);
        for (int offset = 0; offset < document.length();) {
            int start = offset;
            StringBuilder logical = new StringBuilder();
            boolean fold = false;
            do {
                int end = offset;
                while (end < document.length()
                        && document.charAt(end) != '\r' && document.charAt(end) != '\n')
                    end++;
                logical.append(document, fold ? offset + 1 : offset, end);
                offset = end;
                if (offset < document.length()
                        && document.charAt(offset++) == '\r' && offset < document.length()
                        && document.charAt(offset) == '\n') offset++;
                fold = offset < document.length()
                        && (document.charAt(offset) == ' ' || document.charAt(offset) == '\t');
            } while (fold);
            String line = logical.toString();
            String name = line.split("[;:]", 2)[0];
            int colon = ICalendarInvitationParser.valueSeparator(line);
            if (colon < 0 || !(name.equalsIgnoreCase("ORGANIZER") || name.equalsIgnoreCase("ATTENDEE"))) {
                result.append(document, start, offset);
                continue;
            }
            String left = ICalendarInvitationParser.withParameter(line.substring(0, colon), "SCHEDULE-AGENT", "CLIENT");
            appendFolded(result, left + line.substring(colon));
        }
        return result.toString();
    }

    private static void appendFolded(StringBuilder result, String line) {
        int bytes = 0;
        for (int index = 0; index < line.length();) {
            int codePoint = line.codePointAt(index);
            index += Character.charCount(codePoint);
            int width = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
            if (bytes + width > 75) {
                result.append("\r\n ");
                bytes = 1;
            }
            result.appendCodePoint(codePoint);
            bytes += width;
        }
        result.append("\r\n");
    }
}
