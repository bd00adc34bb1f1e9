/*
 * Maps calendar text to free, tentative or busy. The CDO busy status wins; the MSN busy status is
 * used only when that is blank. TRANSP and STATUS decide only when neither busy status is a known
 * value.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Locale;

/** Availability of an event, taken from the Outlook busy status or else from TRANSP and STATUS. */
public enum CalendarShowAs {
    FREE,
    TENTATIVE,
    BUSY;

    static CalendarShowAs fromCalendar(final String calendar) {
        // Missing or blank calendar text counts as busy.
        if (calendar == null || calendar.isBlank()) return BUSY;
        String busyStatus = CalendarMailScanner.property(calendar, "X-MICROSOFT-CDO-BUSYSTATUS");
        if (busyStatus.isBlank()) {
            busyStatus = CalendarMailScanner.property(calendar, "X-MICROSOFT-MSNCALENDAR-BUSYSTATUS");
        }
        return switch (busyStatus.toUpperCase(Locale.ROOT)) {
            case "FREE" -> FREE;
            case "TENTATIVE" -> TENTATIVE;
            case "BUSY", "OOF", "WORKINGELSEWHERE" -> BUSY;
            // TRANSP:TRANSPARENT gives FREE even if STATUS is TENTATIVE. Any other combination
            // falls through to BUSY.
            default -> "TRANSPARENT".equalsIgnoreCase(CalendarMailScanner.property(calendar, "TRANSP")) ? FREE :
                    "TENTATIVE".equalsIgnoreCase(CalendarMailScanner.property(calendar, "STATUS"))
                            ? TENTATIVE : BUSY;
        };
    }
}
