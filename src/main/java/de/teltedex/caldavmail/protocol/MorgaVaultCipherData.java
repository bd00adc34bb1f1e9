/*
 * Carries an encrypted payload in stored form: an id, the format version, the algorithm name, and
 * the Base64 nonce, ciphertext, GCM tag and content hash that MorgaVaultCrypto.encrypt writes and
 * its decrypt checks.
 */
package de.teltedex.caldavmail.protocol;

/** Encoded AES-GCM payload; contains no decrypted data. */
public final class MorgaVaultCipherData {
    /**
     * In format 1 this holds the vault id, which also serves as the AAD; in format 2
     * MorgaVaultCrypto stores the record id here.
     */
    private final String vaultId;
    private final int formatVersion;
    private final String cipherAlgorithm;
    private final String cipherNonce;
    private final String cipherText;
    private final String cipherTag;
    /**
     * Base64 SHA-256 over the ciphertext followed by the tag.
     */
    private final String contentHash;

    public MorgaVaultCipherData(
            final String vaultId,
            final int formatVersion,
            final String cipherAlgorithm,
            final String cipherNonce,
            final String cipherText,
            final String cipherTag,
            final String contentHash) {
        this.vaultId = vaultId;
        this.formatVersion = formatVersion;
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherNonce = cipherNonce;
        this.cipherText = cipherText;
        this.cipherTag = cipherTag;
        this.contentHash = contentHash;
    }

    public String getVaultId() { return vaultId; }
    public int getFormatVersion() { return formatVersion; }
    public String getCipherAlgorithm() { return cipherAlgorithm; }
    public String getCipherNonce() { return cipherNonce; }
    public String getCipherText() { return cipherText; }
    public String getCipherTag() { return cipherTag; }
    public String getContentHash() { return contentHash; }
}
