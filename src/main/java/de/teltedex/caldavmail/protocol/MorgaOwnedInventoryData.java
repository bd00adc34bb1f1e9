/*
 * Groups immutable records for the calendar inventory: Snapshot and its Collection entries
 * describe a current state, Submission carries Definition and Membership lists with the record
 * revision and generation it expects, and Receipt reports counts and a replayed flag. Only
 * Snapshot and Submission check or copy their input; the other records take their values as given.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** Immutable DTOs for the calendar inventory. */
public final class MorgaOwnedInventoryData {
    private MorgaOwnedInventoryData() { /* DTO namespace */ }

    public record Collection(
            String id, String kind, String origin, long revision, boolean deleted,
            long keyEpoch, boolean davEnabled, String teamCalendarId,
            String displayName, boolean retained) { }

    public record Snapshot(
            int version, Long inventoryRevision, long generation, long recordRevision,
            List<Collection> collections, List<String> requiredTeamCalendars) {
        public Snapshot {
            // Both lists become unmodifiable copies, and a null list or null element throws
            // NullPointerException.
            collections = List.copyOf(collections);
            requiredTeamCalendars = List.copyOf(requiredTeamCalendars);
        }
    }

    public record Definition(
            String id, String kind, String origin, String teamCalendarId, boolean deleted) { }

    public record Membership(String type, String id, String collectionId) { }

    public record Submission(
            long expectedRecordRevision, long expectedGeneration, String operationId,
            List<Definition> collections, List<Membership> memberships) {
        public Submission(
                final long expectedRecordRevision, final long expectedGeneration,
                final String operationId, List<Definition> collections,
                List<Membership> memberships) {
            // Negative expected counters and a null or blank operation id are refused, while zero
            // is accepted for both counters.
            if (expectedRecordRevision < 0 || expectedGeneration < 0
                    || operationId == null || operationId.isBlank()) {
                throw new IllegalArgumentException("Ung\u00fcltige Inventurrevision.");
            }
            // The copies replace the parameters before assignment, so the record never holds the
            // caller's lists.
            collections = List.copyOf(collections);
            memberships = List.copyOf(memberships);
            this.expectedRecordRevision = expectedRecordRevision;
            this.expectedGeneration = expectedGeneration;
            this.operationId = operationId;
            this.collections = collections;
            this.memberships = memberships;
        }
    }

    public record Receipt(
            long inventoryRevision, long generation, int collectionCount,
            int membershipCount, boolean replayed) { }
}
