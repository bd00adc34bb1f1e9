/*
 * Holds the output of MorgaVaultCrypto.create: the encrypted vault, the password wrapping of its
 * key, the Base64 vault key and the SHA-256 hash of the plaintext.
 */
package de.teltedex.caldavmail.protocol;

/** Locally encrypted vault with its password key wrapping. */
public final class MorgaPreparedVaultData {
    private final MorgaVaultCipherData cipher;
    private final MorgaVaultKeyWrappingData keyWrapping;
    /**
     * The vault key is kept in Base64 next to its wrapping, so this object carries the key itself
     * and not only its wrapped form.
     */
    private final String vaultKey;
    private final String plaintextHash;

    public MorgaPreparedVaultData(
            final MorgaVaultCipherData cipher,
            final MorgaVaultKeyWrappingData keyWrapping,
            final String vaultKey,
            final String plaintextHash) {
        this.cipher = cipher;
        this.keyWrapping = keyWrapping;
        this.vaultKey = vaultKey;
        this.plaintextHash = plaintextHash;
    }

    public MorgaVaultCipherData getCipher() { return cipher; }
    public MorgaVaultKeyWrappingData getKeyWrapping() { return keyWrapping; }

    /** Base64-encoded 256-bit vault key. */
    public String getVaultKey() { return vaultKey; }

    public String getPlaintextHash() { return plaintextHash; }
}
