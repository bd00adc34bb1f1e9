/*
 * Holds a fetched vault envelope: the encrypted payload, its revision and update time, and the key
 * wrappings that MorgaVaultCrypto.openWithPassword tries in order.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

/** Decoded vault envelope for local decryption. */
public final class MorgaCloudVaultData {
    private final MorgaVaultCipherData cipher;
    private final long revision;
    private final String updatedAt;
    private final List<MorgaVaultKeyWrappingData> keyWrappings;

    public MorgaCloudVaultData(
            final MorgaVaultCipherData cipher, final long revision, final String updatedAt,
            final List<MorgaVaultKeyWrappingData> keyWrappings) {
        this.cipher = cipher;
        this.revision = revision;
        this.updatedAt = updatedAt;
        // List.copyOf keeps an unmodifiable copy, and a null list or null element throws
        // NullPointerException.
        this.keyWrappings = List.copyOf(keyWrappings);
    }

    public MorgaVaultCipherData getCipher() { return cipher; }
    public long getRevision() { return revision; }
    public String getUpdatedAt() { return updatedAt; }
    public List<MorgaVaultKeyWrappingData> getKeyWrappings() { return keyWrappings; }
}
