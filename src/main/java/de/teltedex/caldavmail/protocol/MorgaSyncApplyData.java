/*
 * Pairs a list of applied sync records with a current revision; the constructor keeps an
 * unmodifiable copy of the list, so a null list or null element throws.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

public final class MorgaSyncApplyData {
    private final List<MorgaSyncRecordData> applied;
    private final long currentRevision;

    public MorgaSyncApplyData(final List<MorgaSyncRecordData> applied, final long currentRevision) {
        this.applied = List.copyOf(applied);
        this.currentRevision = currentRevision;
    }

    public List<MorgaSyncRecordData> getApplied() { return applied; }
    public long getCurrentRevision() { return currentRevision; }
}
