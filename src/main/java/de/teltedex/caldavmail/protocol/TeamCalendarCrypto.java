package de.teltedex.caldavmail.protocol;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client-side keys of team calendars and publications. Every team calendar has, per key epoch, a
 * busy key and a details key (AES-256-GCM); busy members only receive the busy key. Keys reach a
 * member wrapped to the member's X25519 identity key; the identity's private key is kept on the
 * server sealed with a key derived from the vault key, so the server never sees plain keys.
 */
public final class TeamCalendarCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int KEY_BYTES = 32;
    private static final int NONCE_BYTES = 12;

    private TeamCalendarCrypto() { /* Utility class. */ }

    /** Time buffers in minutes before and after an event, as shared with a member. */
    public record ShareBuffers(int beforeMinutes, int afterMinutes) { }

    /**
     * Stable id of the publication of one source: the same vault key, user and source always give
     * the same id, and the server cannot link it to the source.
     */
    public static String publicationId(final String key, final String userId, final String sourceKey) {
        // 20 bytes of the HMAC give 40 hex digits after "pub-".
        return "pub-" + hex(derive(key, "morga-publication-id-v1", userId, sourceKey), 20);
    }

    /** Stable record id of one occurrence inside a publication. */
    public static String publicationRecordId(
            final String key, final String userId, final String publicationId, final String occurrence) {
        return "rec-" + hex(derive(key, "morga-publication-record-v1", userId, publicationId, occurrence), 20);
    }

    /** HMAC-SHA256 under the Base64 vault key over the purpose and the length-prefixed parts. */
    static byte[] derive(final String vaultKey, final String purpose, final String... parts) {
        // Plain decode: malformed Base64 throws IllegalArgumentException, not
        // GeneralSecurityException.
        final byte[] key = decode(vaultKey);
        if (key.length != KEY_BYTES) {
            throw new IllegalArgumentException("Ungültiger Tresorschlüssel.");
        }
        return hmac(key, purpose, parts);
    }

    static byte[] hmac(final byte[] key, final String purpose, final String... parts) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // Each value is length-prefixed, so ("ab", "c") and ("a", "bc") give different MACs. A
            // null part hashes like "".
            update(mac, purpose);
            for (final String part : parts) {
                update(mac, part == null ? "" : part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void update(final Mac mac, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Four-byte big-endian length of the UTF-8 bytes.
        mac.update(new byte[] {
            (byte) (bytes.length >>> 24), (byte) (bytes.length >>> 16),
            (byte) (bytes.length >>> 8), (byte) bytes.length});
        mac.update(bytes);
    }

    static byte[] newKey() {
        return random(KEY_BYTES);
    }

    /** AES-256-GCM with the AAD; the result is "nonce.ciphertext" in Base64. */
    static String seal(final byte[] key, final String plaintext, final String aad)
            throws GeneralSecurityException {
        return seal(key, plaintext.getBytes(StandardCharsets.UTF_8), aad);
    }

    static String seal(final byte[] key, final byte[] plain, final String aad)
            throws GeneralSecurityException {
        // A fresh random 12-byte nonce on every seal. GCM must never reuse a nonce under the same
        // key.
        final byte[] nonce = random(NONCE_BYTES);
        final byte[] sealed = MorgaVaultCrypto.crypt(Cipher.ENCRYPT_MODE, key, nonce, plain, aad);
        return encode(nonce) + "." + encode(sealed);
    }

    static String open(final byte[] key, final String sealed, final String aad)
            throws GeneralSecurityException {
        return new String(openBytes(key, sealed, aad), StandardCharsets.UTF_8);
    }

    static byte[] openBytes(final byte[] key, final String sealed, final String aad)
            throws GeneralSecurityException {
        final int dot = sealed == null ? -1 : sealed.indexOf('.');
        // Rejects a missing or empty nonce part. Authentication failures surface from the
        // decryption.
        if (dot <= 0) {
            throw new GeneralSecurityException("Ungültige Teamkalenderdaten.");
        }
        return MorgaVaultCrypto.crypt(Cipher.DECRYPT_MODE, key, decodeChecked(sealed.substring(0, dot)),
                decodeChecked(sealed.substring(dot + 1)), aad);
    }

    /** A new X25519 identity key pair. */
    static KeyPair newIdentity() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance("X25519").generateKeyPair();
    }

    static String publicKey(final KeyPair pair) {
        return encode(pair.getPublic().getEncoded());
    }

    /** The identity's private key sealed under a key derived from the vault key. */
    static String sealPrivateKey(final String vaultKey, final String userId, final KeyPair pair)
            throws GeneralSecurityException {
        // Key and AAD both include the user id, so a sealed identity opens only for the same user
        // and vault key.
        return seal(derive(vaultKey, "morga-team-identity-v1", userId),
                pair.getPrivate().getEncoded(), "morga-team-identity-v1\n" + userId);
    }

    static PrivateKey openPrivateKey(final String vaultKey, final String userId, final String sealed)
            throws GeneralSecurityException {
        final byte[] encoded = openBytes(derive(vaultKey, "morga-team-identity-v1", userId), sealed,
                "morga-team-identity-v1\n" + userId);
        // Expects the PKCS#8 form produced by getEncoded of an X25519 private key.
        return KeyFactory.getInstance("X25519").generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Fingerprint of a public identity key as the code people compare: 20 hex digits in groups of
     * four, e.g. "1a2b-3c4d-5e6f-7a8b-9c0d".
     */
    static String fingerprint(final String publicKey) throws GeneralSecurityException {
        // The first 10 bytes of SHA-256 give 20 hex digits, which form five groups of four.
        final String digits = hex(MessageDigest.getInstance("SHA-256").digest(decodeChecked(publicKey)), 10);
        final StringBuilder code = new StringBuilder();
        for (int i = 0; i < digits.length(); i += 4) {
            if (i > 0) {
                code.append('-');
            }
            code.append(digits, i, i + 4);
        }
        return code.toString();
    }

    /** Compares two codes ignoring case, spaces and dashes. */
    static boolean sameFingerprint(final String left, final String right) {
        if (left == null || right == null) {
            return false;
        }
        // Spaces and dashes are removed and case is ignored, so "1A2B 3C4D" equals "1a2b-3c4d".
        final String a = left.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT);
        final String b = right.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT);
        // Empty codes never match. MessageDigest.isEqual compares without exiting at the first
        // differing byte.
        return !a.isEmpty() && MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /** Wraps a key to a recipient's public identity key: "ephemeralPublic:nonce.ciphertext". */
    static String wrapFor(final String recipientPublicKey, final byte[] secret, final String aad)
            throws GeneralSecurityException {
        // A new ephemeral key pair per wrap, so the sender needs no identity of its own and wraps
        // are unlinkable.
        final KeyPair ephemeral = newIdentity();
        final byte[] shared = agree(ephemeral.getPrivate(), publicKeyOf(recipientPublicKey));
        try {
            return encode(ephemeral.getPublic().getEncoded()) + ":"
                    + seal(hmac(shared, "morga-team-wrap-v1", aad), secret, aad);
        } finally {
            // The shared secret is zeroed even when sealing fails.
            Arrays.fill(shared, (byte) 0);
        }
    }

    static byte[] unwrap(final PrivateKey own, final String wrapped, final String aad)
            throws GeneralSecurityException {
        final int colon = wrapped == null ? -1 : wrapped.indexOf(':');
        if (colon <= 0) {
            throw new GeneralSecurityException("Ungültiger Teamkalenderschlüssel.");
        }
        final byte[] shared = agree(own, publicKeyOf(wrapped.substring(0, colon)));
        try {
            final byte[] key = openBytes(hmac(shared, "morga-team-wrap-v1", aad), wrapped.substring(colon + 1), aad);
            // Anything but a 32-byte key is rejected, even when it decrypts.
            if (key.length != KEY_BYTES) {
                throw new GeneralSecurityException("Ungültiger Teamkalenderschlüssel.");
            }
            return key;
        } finally {
            Arrays.fill(shared, (byte) 0);
        }
    }

    private static byte[] agree(final PrivateKey own, final PublicKey other) throws GeneralSecurityException {
        final KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(own);
        agreement.doPhase(other, true);
        return agreement.generateSecret();
    }

    private static PublicKey publicKeyOf(final String encoded) throws GeneralSecurityException {
        return KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(decodeChecked(encoded)));
    }

    static String hex(final byte[] value, final int bytes) {
        final StringBuilder text = new StringBuilder();
        // Takes at most the first `bytes` bytes. Shorter input gives fewer digits.
        for (int i = 0; i < Math.min(bytes, value.length); i++) {
            text.append(String.format(Locale.ROOT, "%02x", value[i] & 0xff));
        }
        return text.toString();
    }

    static String encode(final byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static byte[] decode(final String value) {
        return Base64.getDecoder().decode(value);
    }

    private static byte[] decodeChecked(final String value) throws GeneralSecurityException {
        try {
            // Turns Base64 errors into GeneralSecurityException, so callers handle one exception
            // type.
            return Base64.getDecoder().decode(value);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Ungültige Base64-Daten.", error);
        }
    }

    private static byte[] random(final int length) {
        final byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }
}
