/*
 * Holds one page of encrypted sync records with the current revision, a flag for further pages and
 * a calendarAtomicUpload flag.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** A page of encrypted sync records. */
public final class MorgaSyncBatchData {
    private final List<MorgaSyncRecordData> records;
    private final long currentRevision;
    private final boolean hasMore;
    private final boolean calendarAtomicUpload;

    public MorgaSyncBatchData(
            final List<MorgaSyncRecordData> records,
            final long currentRevision,
            final boolean hasMore) {
        // The three-argument form sets calendarAtomicUpload to false.
        this(records, currentRevision, hasMore, false);
    }

    public MorgaSyncBatchData(
            final List<MorgaSyncRecordData> records, final long currentRevision,
            final boolean hasMore, final boolean calendarAtomicUpload) {
        // The record list is copied into an unmodifiable list, so later changes to the caller's
        // list do not show up in the page.
        this.records = List.copyOf(records);
        this.currentRevision = currentRevision;
        this.hasMore = hasMore;
        this.calendarAtomicUpload = calendarAtomicUpload;
    }

    public List<MorgaSyncRecordData> getRecords() { return records; }
    public long getCurrentRevision() { return currentRevision; }
    public boolean isHasMore() { return hasMore; }

    public boolean isCalendarAtomicUpload() { return calendarAtomicUpload; }
}
