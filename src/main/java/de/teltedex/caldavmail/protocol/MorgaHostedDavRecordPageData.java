/*
 * Carries one page of encrypted source records for the DAV projection, with its epoch and revision
 * counters and the paging state given by hasMore and nextAfter.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** Page of DAV projection source records. */
public record MorgaHostedDavRecordPageData(
        long epoch, long davRevision, long syncRevision, List<MorgaSyncRecordData> records,
        boolean hasMore, long nextAfter, boolean relocationTracking) {
    /** Creates a page without relocation tracking. */
    public MorgaHostedDavRecordPageData(
            final long epoch, final long davRevision, final long syncRevision,
            final List<MorgaSyncRecordData> records, final boolean hasMore, final long nextAfter) {
        // Callers that omit the flag get relocationTracking set to false.
        this(epoch, davRevision, syncRevision, records, hasMore, nextAfter, false);
    }

    /**
     * The override keeps record contents and counters out of any logged or printed page.
     */
    @Override
    public String toString() { return "MorgaHostedDavRecordPageData([redacted])"; }
}
