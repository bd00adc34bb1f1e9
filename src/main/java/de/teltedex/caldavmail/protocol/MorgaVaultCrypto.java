/*
 * Encrypts and decrypts vault contents and sync records locally with AES-256-GCM, and wraps the
 * random vault key under a password key derived with PBKDF2. create generates a vault key,
 * encrypts the plaintext and builds a password wrapping; openWithPassword unwraps the key from the
 * envelope's wrappings and then decrypts. Both formats share the path through encrypt, decrypt and
 * crypt: format 1 binds the vault id as AAD, and format 2 binds a record type and record id for
 * calendar records. Every ciphertext also carries a SHA-256 content hash over ciphertext and tag,
 * which is checked before decryption.
 */
package de.teltedex.caldavmail.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Local AES-256-GCM vault encryption with PBKDF2 password key wrapping. */
public final class MorgaVaultCrypto {
    /**
     * These names are stored in the cipher and wrapping data and compared on read; a value that
     * does not match exactly makes decrypt reject the payload and unwrapPasswordKey skip the
     * wrapping.
     */
    private static final String CIPHER_ALGORITHM = "AES-256-GCM";
    private static final String KDF_ALGORITHM = "PBKDF2-HMAC-SHA256";
    /**
     * This count is written into every new wrapping, but on read derive accepts any stored count
     * of 100,000 or more.
     */
    private static final int KDF_ITERATIONS = 310_000;
    /**
     * 32 bytes give a 256-bit AES key; derive asks PBKDF2 for 32 * 8 = 256 bits, and the Base64
     * form of such a key is 44 characters long.
     */
    private static final int KEY_BYTES = 32;
    /**
     * The 12-byte nonce and the 16-byte (128-bit) tag are the GCM parameters crypt uses, and
     * encrypt cuts the last 16 output bytes off as the tag.
     */
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private MorgaVaultCrypto() { /* Utility class. */ }

    public static MorgaPreparedVaultData create(
            final String plaintext, final String password) throws GeneralSecurityException {
        // The password is checked before any random values are drawn; the vault id and vault key
        // are fresh on each call, so two calls with the same plaintext give different ciphers.
        requirePassword(password);

        final String vaultId = UUID.randomUUID().toString();
        final byte[] vaultKey = random(KEY_BYTES);
        final MorgaVaultCipherData cipher = encrypt(vaultId, plaintext, vaultKey);

        // A fresh 16-byte salt for each vault gives a distinct wrapping key even when a password
        // is reused.
        final byte[] salt = random(16);
        final byte[] wrappingKey =
                derive(password, salt, KDF_ITERATIONS, KEY_BYTES);
        final byte[] nonce = random(NONCE_BYTES);
        // The 32-byte vault key is encrypted under the fixed AAD morga-vault-key-v1, and the
        // 16-byte tag stays appended, so the wrapped value is 48 bytes; unwrapPasswordKey must use
        // the same AAD to open it.
        final byte[] wrapped =
                crypt(Cipher.ENCRYPT_MODE, wrappingKey, nonce, vaultKey,
                        "morga-vault-key-v1");
        // The wrapping stores everything needed to derive the key again (salt, iteration count,
        // key length), plus the nonce and the wrapped key, all Base64 encoded.
        final MorgaVaultKeyWrappingData wrapping =
                new MorgaVaultKeyWrappingData(UUID.randomUUID().toString(), "password", null,
                        KDF_ALGORITHM, encode(salt), KDF_ITERATIONS, KEY_BYTES,
                        CIPHER_ALGORITHM, encode(nonce), encode(wrapped));

        return new MorgaPreparedVaultData(cipher, wrapping, encode(vaultKey),
                plaintextHash(plaintext));
    }

    /**
     * Needs at least one usable password wrapping, and the recovered key then decrypts the
     * format-1 cipher, whose AAD is its vault id. Failures surface as GeneralSecurityException,
     * except a missing password, which raises IllegalArgumentException.
     */
    public static MorgaOpenedVaultData openWithPassword(
            final MorgaCloudVaultData vault,
            final String password) throws GeneralSecurityException {
        final String vaultKey = unwrapPasswordKey(vault.getKeyWrappings(), password);
        final String plaintext = decrypt(vault.getCipher(), decode(vaultKey));
        return new MorgaOpenedVaultData(plaintext, vaultKey, plaintextHash(plaintext));
    }

    /**
     * Tries the wrappings in list order and returns the Base64 key from the first one that opens.
     * An empty list, or a list in which none opens, ends in the exception below. A wrong password
     * shows up as a GCM tag failure inside crypt; that failure is caught, and the next wrapping is
     * tried.
     */
    public static String unwrapPasswordKey(
            final List<MorgaVaultKeyWrappingData> wrappings, final String password)
            throws GeneralSecurityException {
        requirePassword(password);
        for (final MorgaVaultKeyWrappingData wrapping : wrappings) {
            // Wrappings of another type or with other algorithms are skipped without any key
            // derivation.
            if (!"password".equals(wrapping.getType())
                    || !KDF_ALGORITHM.equals(wrapping.getKdfAlgorithm())
                    || !CIPHER_ALGORITHM.equals(wrapping.getWrapAlgorithm())) {
                continue;
            }
            try {
                // derive throws for a stored iteration count under 100,000 or a key length other
                // than 32; the catch below turns that into a skip.
                final byte[] wrappingKey =
                        derive(password, decode(wrapping.getKdfSalt()),
                                wrapping.getKdfIterations(), wrapping.getKdfKeyLength());
                final byte[] vaultKey =
                        crypt(Cipher.DECRYPT_MODE, wrappingKey,
                                decode(wrapping.getWrapNonce()),
                                decode(wrapping.getWrappedKey()), "morga-vault-key-v1");
                // A wrapped value that authenticates but has any length other than 32 bytes is
                // skipped too rather than returned.
                if (vaultKey.length == KEY_BYTES) {
                    return encode(vaultKey);
                }
            } catch (final GeneralSecurityException | IllegalArgumentException ignored) {
                // Falsches Passwort oder untauglicher Schlüssel – nächsten Eintrag versuchen.
            }
        }
        throw new GeneralSecurityException(
                "Kein Passwort-Schlüssel konnte mit diesem Kennwort entsperrt werden.");
    }

    /**
     * Skips unwrapping because the caller already holds the Base64 vault key; a key that does not
     * decode to exactly 32 bytes is refused before decryption.
     */
    public static MorgaOpenedVaultData openWithKey(
            final MorgaCloudVaultData vault, final String vaultKey)
            throws GeneralSecurityException {
        final byte[] key = decode(vaultKey);
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("Der lokale Tresorschlüssel ist ungültig.");
        }
        final String plaintext = decrypt(vault.getCipher(), key);
        return new MorgaOpenedVaultData(plaintext, vaultKey, plaintextHash(plaintext));
    }

    /**
     * Encrypts new plaintext in format 1 under an existing vault key with a fresh nonce, using the
     * vault id as AAD, so the open methods accept the result as long as the same vault id is kept.
     */
    public static MorgaVaultCipherData encryptWithKey(
            final String vaultId, final String plaintext, final String vaultKey)
            throws GeneralSecurityException {
        final byte[] key = decode(vaultKey);
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("Der lokale Tresorschlüssel ist ungültig.");
        }
        return encrypt(vaultId, plaintext, key);
    }

    public static String plaintextHash(final String plaintext)
            throws GeneralSecurityException {
        // SHA-256 over the UTF-8 bytes, Base64 encoded to 44 characters; it covers the plaintext
        // and not the ciphertext, so equal plaintexts give equal hashes across different
        // encryptions.
        return encode(MessageDigest.getInstance("SHA-256")
                .digest(plaintext.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Encrypts a calendar original with type- and record-bound AAD.
     */
    public static MorgaVaultCipherData encryptCalendarOriginal(
            final String recordId, final String plaintext, final String vaultKey)
            throws GeneralSecurityException {
        // Format 2 stores the record id in the vaultId field, and the AAD binds both the type
        // calendar.event and that id, so this cipher does not open as a calendar source or under
        // another record id.
        return encrypt(recordId, plaintext, syncKey(vaultKey), 2,
                calendarOriginalAad("calendar.event", recordId));
    }

    /** Decrypts only under the expected record identifier. */
    public static String openCalendarOriginal(
            final String recordId, final MorgaVaultCipherData value, final String vaultKey)
            throws GeneralSecurityException {
        // The AAD is built first, so an invalid record id fails with the invalid-id error before
        // the comparison; after that the stored id must equal recordId before any decryption is
        // tried.
        final String aad = calendarOriginalAad("calendar.event", recordId);
        if (!recordId.equals(value.getVaultId())) {
            throw new GeneralSecurityException("Die Kalenderoriginal-ID stimmt nicht überein.");
        }
        return decrypt(value, syncKey(vaultKey), 2, aad);
    }

    /**
     * Decodes the Base64 vault key and requires exactly 32 bytes, like openWithKey.
     */
    private static byte[] syncKey(final String encoded) throws GeneralSecurityException {
        final byte[] key = decode(encoded);
        if (key.length != KEY_BYTES) {
            throw new GeneralSecurityException("Der lokale Tresorschlüssel ist ungültig.");
        }
        return key;
    }

    public static MorgaVaultCipherData encryptCalendarSource(
            final String recordId, final String plaintext, final String vaultKey)
            throws GeneralSecurityException {
        // Works like encryptCalendarOriginal but with the type calendar.source; because the AAD
        // differs, a ciphertext made by one of these methods fails the GCM tag check in the
        // other's open method.
        return encrypt(recordId, plaintext, syncKey(vaultKey), 2,
                calendarOriginalAad("calendar.source", recordId));
    }

    public static String openCalendarSource(
            final String recordId, final MorgaVaultCipherData value, final String vaultKey)
            throws GeneralSecurityException {
        // Mirrors openCalendarOriginal for source ciphers: it validates the id, compares the
        // stored id, then decrypts format 2.
        final String aad = calendarOriginalAad("calendar.source", recordId);
        if (!recordId.equals(value.getVaultId())) {
            throw new GeneralSecurityException("Die Kalenderquellen-ID stimmt nicht überein.");
        }
        return decrypt(value, syncKey(vaultKey), 2, aad);
    }

    private static String calendarOriginalAad(final String type, final String recordId)
            throws GeneralSecurityException {
        // Ids must be non-blank and at most 200 characters and must not contain CR or LF, because
        // the AAD uses newlines as separators and an id containing one could add lines to that
        // layout.
        if (recordId == null || recordId.isBlank() || recordId.length() > 200
                || recordId.contains("\r") || recordId.contains("\n")) {
            throw new GeneralSecurityException("Die Kalenderoriginal-ID ist ungültig.");
        }
        // For example, type calendar.event and id abc give the three lines morga-sync-record-v2,
        // calendar.event and abc, joined by newline characters.
        return "morga-sync-record-v2\n" + type + '\n' + recordId;
    }

    private static MorgaVaultCipherData encrypt(
            final String vaultId, final String plaintext, final byte[] key)
            throws GeneralSecurityException {
        // In format 1 the vault id itself is the AAD, so a cipher stored under another vault id
        // fails the tag check.
        return encrypt(vaultId, plaintext, key, 1, vaultId);
    }

    private static MorgaVaultCipherData encrypt(
            final String vaultId, final String plaintext, final byte[] key,
            final int version, final String aad) throws GeneralSecurityException {
        // A new random nonce is drawn on every call and callers cannot pass one in, so no nonce is
        // ever taken from outside.
        final byte[] nonce = random(NONCE_BYTES);
        final byte[] combined =
                crypt(Cipher.ENCRYPT_MODE, key, nonce,
                        plaintext.getBytes(StandardCharsets.UTF_8), aad);
        // The GCM output is the ciphertext followed by the 16-byte tag; for example, 3 plaintext
        // bytes give 19 output bytes, which are split into 3 bytes of ciphertext and 16 bytes of
        // tag and stored separately.
        final byte[] cipherText =
                Arrays.copyOf(combined, combined.length - TAG_BYTES);
        final byte[] tag =
                Arrays.copyOfRange(combined, combined.length - TAG_BYTES,
                        combined.length);
        // The content hash covers ciphertext and tag, so decrypt can detect a damaged payload
        // before it runs GCM.
        return new MorgaVaultCipherData(vaultId, version, CIPHER_ALGORITHM,
                encode(nonce), encode(cipherText), encode(tag),
                contentHash(cipherText, tag));
    }

    private static String decrypt(final MorgaVaultCipherData value, final byte[] key)
            throws GeneralSecurityException {
        // This is the format-1 counterpart of encrypt, and the stored vault id serves as the AAD.
        return decrypt(value, key, 1, value.getVaultId());
    }

    private static String decrypt(final MorgaVaultCipherData value, final byte[] key,
            final int version, final String aad) throws GeneralSecurityException {
        // Version and algorithm must match exactly, so a format-2 calendar cipher sent here, or a
        // format-1 cipher sent to the calendar open methods, is refused.
        if (value.getFormatVersion() != version
                || !CIPHER_ALGORITHM.equals(value.getCipherAlgorithm())) {
            throw new GeneralSecurityException("Der Tresor verwendet ein nicht unterstütztes Format.");
        }
        final byte[] cipherText = decode(value.getCipherText());
        final byte[] tag = decode(value.getCipherTag());
        final byte[] expectedHash = decode(value.getContentHash());
        // The hash is computed again from the decoded bytes and compared with
        // MessageDigest.isEqual, whose run time does not depend on where the bytes differ.
        final byte[] actualHash = decode(contentHash(cipherText, tag));
        if (!MessageDigest.isEqual(expectedHash, actualHash)) {
            throw new GeneralSecurityException("Die Integritätsprüfung des Tresors ist fehlgeschlagen.");
        }
        // Ciphertext and tag are joined back into the single buffer that doFinal expects when
        // decrypting.
        final byte[] combined =
                ByteBuffer.allocate(cipherText.length + tag.length)
                        .put(cipherText)
                        .put(tag)
                        .array();
        final byte[] plain =
                crypt(Cipher.DECRYPT_MODE, key, decode(value.getCipherNonce()), combined,
                        aad);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static byte[] derive(
            final String password, final byte[] salt, final int iterations,
            final int keyLength) throws GeneralSecurityException {
        // Weak parameters from stored wrappings are refused: fewer than 100,000 iterations, or a
        // key length other than 32 bytes. The length is given in bytes here, but PBEKeySpec takes
        // bits, so 32 becomes 256.
        if (iterations < 100_000 || keyLength != KEY_BYTES) {
            throw new GeneralSecurityException("Die Schlüsselableitungsparameter sind ungültig.");
        }
        final PBEKeySpec spec =
                new PBEKeySpec(password.toCharArray(), salt, iterations,
                        keyLength * Byte.SIZE);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec)
                    .getEncoded();
        } finally {
            // clearPassword wipes the spec's copy of the password characters even when key
            // generation throws.
            spec.clearPassword();
        }
    }

    /**
     * This package-private core serves both payload encryption and key wrapping, and a new Cipher
     * is made on each call, so no cipher state passes between callers. In DECRYPT_MODE the input
     * must end with the 16-byte tag, and a wrong key, nonce or AAD, or altered bytes, make doFinal
     * throw a GeneralSecurityException subtype.
     */
    static byte[] crypt(
            final int mode, final byte[] key, final byte[] nonce,
            final byte[] input, final String aad) throws GeneralSecurityException {
        // A nonce of any length other than 12 bytes is refused before the cipher is set up.
        if (nonce.length != NONCE_BYTES) {
            throw new GeneralSecurityException("Der AES-GCM-Nonce ist ungültig.");
        }
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(
                mode,
                new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(TAG_BYTES * Byte.SIZE, nonce));
        // The AAD must be supplied before doFinal; it is authenticated but not encrypted.
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(input);
    }

    private static String contentHash(final byte[] cipherText, final byte[] tag)
            throws GeneralSecurityException {
        // Hashes the ciphertext and then the tag, in the same order that decrypt uses when it
        // computes the hash again.
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(cipherText);
        digest.update(tag);
        return encode(digest.digest());
    }

    private static byte[] random(final int length) {
        final byte[] value = new byte[length];
        // Every key, salt and nonce comes from the one shared SecureRandom instance.
        RANDOM.nextBytes(value);
        return value;
    }

    private static String encode(final byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    private static byte[] decode(final String value) throws GeneralSecurityException {
        try {
            // Malformed Base64 becomes a GeneralSecurityException, so callers handle a single
            // checked type for bad vault data, and unwrapPasswordKey can skip a broken wrapping.
            return Base64.getDecoder().decode(value);
        } catch (final IllegalArgumentException error) {
            throw new GeneralSecurityException("Der Tresor enthält ungültige Base64-Daten.", error);
        }
    }

    /** @throws IllegalArgumentException when no password is available */
    private static void requirePassword(final String password) {
        // Null and empty passwords raise IllegalArgumentException; in unwrapPasswordKey this check
        // runs before the loop, so the loop's catch never swallows it.
        if (password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Das MOrga-Passwort fehlt.");
        }
    }
}
