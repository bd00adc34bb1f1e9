/*
 * Describes one outgoing change to a sync record: type, id, the revision the caller expects the
 * record to have, a deleted flag, the cipher payload, its format version, an optional collection
 * id and an optional list of file ids. Shorter constructors chain into the full one, filling in
 * null for the collection and file ids, so every instance passes the same format check.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** Immutable change to a sync record, guarded by the expected revision. */
public final class MorgaSyncChangeData {
    private final String type;
    private final String id;
    private final long expectedRevision;
    private final boolean deleted;
    private final MorgaVaultCipherData cipher;
    private final int formatVersion;
    private final String collectionId;
    private final List<String> fileIds;

    /** Takes the format version from {@code cipher}, or 1 when there is none. */
    public MorgaSyncChangeData(
            final String type, final String id, final long expectedRevision,
            final boolean deleted, final MorgaVaultCipherData cipher) {
        // Without a cipher the version defaults to 1; with one it is taken from the cipher, so the
        // matching test below cannot fail on this path.
        this(type, id, expectedRevision, deleted, cipher,
                cipher == null ? 1 : cipher.getFormatVersion());
    }

    public MorgaSyncChangeData(
            final String type, final String id, final long expectedRevision,
            final boolean deleted, final MorgaVaultCipherData cipher,
            final int formatVersion) {
        this(type, id, expectedRevision, deleted, cipher, formatVersion, null);
    }

    public MorgaSyncChangeData(
            final String type, final String id, final long expectedRevision, final boolean deleted,
            final MorgaVaultCipherData cipher, final int formatVersion, final String collectionId) {
        this(type, id, expectedRevision, deleted, cipher, formatVersion, collectionId, null);
    }

    public MorgaSyncChangeData(
            final String type, final String id, final long expectedRevision,
            final boolean deleted, final MorgaVaultCipherData cipher,
            final int formatVersion, final String collectionId, final List<String> fileIds) {
        // The version must lie in 1 to 65535 and, when a cipher is present, equal the cipher's own
        // version; for example a version-2 calendar cipher passed with formatVersion 1 is refused.
        if (formatVersion < 1 || formatVersion > 65535
                || (cipher != null && cipher.getFormatVersion() != formatVersion)) {
            throw new IllegalArgumentException("Ungültiges Sync-Format.");
        }
        this.type = type;
        this.id = id;
        this.expectedRevision = expectedRevision;
        this.deleted = deleted;
        this.cipher = cipher;
        this.formatVersion = formatVersion;
        this.collectionId = collectionId;
        // A null file list stays null, which is distinct from an empty list; otherwise an
        // unmodifiable copy is kept.
        this.fileIds = fileIds == null ? null : List.copyOf(fileIds);
    }

    public String getType() { return type; }
    public String getId() { return id; }
    public long getExpectedRevision() { return expectedRevision; }
    public boolean isDeleted() { return deleted; }
    public MorgaVaultCipherData getCipher() { return cipher; }
    public String getCollectionId() { return collectionId; }
    public int getFormatVersion() { return formatVersion; }
    public List<String> getFileIds() { return fileIds; }
}
