/*
 * Holds one encrypted sync record as stored: type, id, current revision, deleted flag, cipher
 * payload, format version and an optional collection id. Its constructors chain into the last one,
 * which applies the same format check as MorgaSyncChangeData.
 */
package de.teltedex.caldavmail.protocol;

/** Encrypted snapshot of a MOrga cloud sync record. */
public final class MorgaSyncRecordData {
    private final String type;
    private final String id;
    private final long revision;
    private final boolean deleted;
    private final MorgaVaultCipherData cipher;
    private final int formatVersion;
    private final String collectionId;

    public MorgaSyncRecordData(
            final String type, final String id, final long revision, final boolean deleted,
            final MorgaVaultCipherData cipher) {
        // The format version defaults to 1 without a cipher and otherwise copies the cipher's
        // version.
        this(type, id, revision, deleted, cipher, cipher == null ? 1 : cipher.getFormatVersion());
    }

    public MorgaSyncRecordData(
            final String type, final String id, final long revision, final boolean deleted,
            final MorgaVaultCipherData cipher, final int formatVersion) {
        this(type, id, revision, deleted, cipher, formatVersion, null);
    }

    public MorgaSyncRecordData(
            final String type, final String id, final long revision, final boolean deleted,
            final MorgaVaultCipherData cipher, final int formatVersion, final String collectionId) {
        // Versions outside 1 to 65535 are refused, and a cipher's version must equal
        // formatVersion; for example a cipher of version 2 passes with formatVersion 2 but throws
        // with formatVersion 1.
        if (formatVersion < 1 || formatVersion > 65535
                || (cipher != null && cipher.getFormatVersion() != formatVersion)) {
            throw new IllegalArgumentException("Ungültiges Sync-Format.");
        }
        this.type = type;
        this.id = id;
        this.revision = revision;
        this.deleted = deleted;
        this.cipher = cipher;
        this.formatVersion = formatVersion;
        this.collectionId = collectionId;
    }

    public String getType() { return type; }
    public String getId() { return id; }
    public long getRevision() { return revision; }
    public boolean isDeleted() { return deleted; }
    public MorgaVaultCipherData getCipher() { return cipher; }
    public String getCollectionId() { return collectionId; }
    public int getFormatVersion() { return formatVersion; }
}
