package de.teltedex.caldavmail.protocol;

import java.util.List;

/** Thrown when the calendar identifier differs and the matching single occurrence must be confirmed. */
public final class CalendarOccurrenceAssignmentRequired extends IllegalArgumentException {
    private final List<CalendarOccurrenceAssignment> candidates;
    public CalendarOccurrenceAssignmentRequired(final List<CalendarOccurrenceAssignment> candidates) {
        super("Die Kalenderkennung weicht ab. Bitte bestätige den zugehörigen Einzeltermin.");
        // The candidates are copied so later changes to the caller's list do not alter what the
        // handler sees.
        this.candidates = List.copyOf(candidates);
    }
    public List<CalendarOccurrenceAssignment> candidates() {return candidates;}
}
