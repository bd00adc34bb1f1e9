/*
 * Holds the result of opening a vault: the decrypted text, its Base64 vault key and the Base64
 * SHA-256 plaintext hash, as built by MorgaVaultCrypto.openWithPassword and openWithKey.
 */
package de.teltedex.caldavmail.protocol;

/** Decrypted vault content with its key and plaintext hash. */
public final class MorgaOpenedVaultData {
    private final String plaintext;
    private final String vaultKey;
    private final String plaintextHash;

    public MorgaOpenedVaultData(
            final String plaintext, final String vaultKey, final String plaintextHash) {
        this.plaintext = plaintext;
        this.vaultKey = vaultKey;
        this.plaintextHash = plaintextHash;
    }

    public String getPlaintext() { return plaintext; }
    public String getVaultKey() { return vaultKey; }
    public String getPlaintextHash() { return plaintextHash; }
}
