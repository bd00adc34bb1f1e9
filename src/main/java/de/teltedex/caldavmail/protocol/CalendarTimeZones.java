package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.ZoneId;

/**
 * Resolves TZID values of calendar files to Java zones. Besides region ids this accepts quoted
 * ids, the short ids of ZoneId.SHORT_IDS and ids with a vendor prefix such as
 * "/mozilla.org/20050126_1/Europe/Berlin".
 */
final class CalendarTimeZones {

    private CalendarTimeZones() {
    }

    /** Throws DateTimeException when the value names no known zone. */
    static ZoneId resolve(String timeZoneId) {
        // null is handled like a blank value and ends in the DateTimeException below.
        String value = timeZoneId == null ? "" : timeZoneId.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1).trim();
        }
        try {
            // ZoneId.of also accepts offsets such as "+01:00" and "UTC".
            return ZoneId.of(value);
        } catch (DateTimeException notARegionId) {
            // Tried below in its other spellings.
        }
        // Short ids such as "PST" map through ZoneId.SHORT_IDS, in that case to
        // America/Los_Angeles.
        if (ZoneId.SHORT_IDS.containsKey(value)) {
            return ZoneId.of(value, ZoneId.SHORT_IDS);
        }
        // A prefixed id ends in a region id; the longest known suffix after a '/' is taken.
        for (int slash = value.indexOf('/'); slash >= 0; slash = value.indexOf('/', slash + 1)) {
            String suffix = value.substring(slash + 1);
            // Earlier slashes give longer suffixes, so the first known suffix is the longest.
            if (ZoneId.getAvailableZoneIds().contains(suffix)) {
                return ZoneId.of(suffix);
            }
        }
        throw new DateTimeException("Unbekannte Zeitzone: " + timeZoneId);
    }
}
