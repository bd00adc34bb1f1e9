package de.teltedex.caldavmail.protocol;

import java.time.ZoneId;

/** Holds a per-thread zone for calendar parsing during one operation, defaulting to the system zone. */
final class CalendarParsingContext {
    private static final ThreadLocal<ZoneId> CURRENT = new ThreadLocal<>();
    private CalendarParsingContext() {}

    static ZoneId zone() {
        final ZoneId current = CURRENT.get();
        return current == null ? ZoneId.systemDefault() : current;
    }

    /**
     * The previous zone is restored afterwards, so nested calls leave the outer zone in place.
     */
    static <T> T with(final ZoneId zone, final CalendarFileCodec.CalendarOperation<T> operation) throws Exception {
        final ZoneId previous = CURRENT.get();
        CURRENT.set(zone);
        try {return operation.run();}
        finally {
            // Removing rather than setting null avoids leaving an entry on pooled threads.
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }
}
