/*
 * Maps each name to one file in the directory, and seals and reads its bytes there, with file()
 * giving the path that read, write, delete and trimToSize all use. write encrypts under a fresh
 * nonce and moves the result into place, and read reverses it. Nothing here locks, so
 * EncryptedBlobStore serializes calls through its synchronized methods.
 */
package de.teltedex.caldavmail.protocol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One AES-GCM encrypted file per name. The file is named by the SHA-256 of the name, so names
 * (which can hold mail addresses) do not show in the directory, and holds a random 12-byte nonce
 * followed by the ciphertext with its 16-byte tag. The name is the associated data, so a file
 * copied to another name does not decrypt. Writes go to a temporary file that then replaces the
 * old one.
 */
final class EncryptedFiles {
    private static final String SUFFIX = ".enc";
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File directory;
    private final SecretKeySpec key;

    EncryptedFiles(File directory, SecretKeySpec key) {
        this.directory = directory;
        this.key = key;
    }

    File file(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
            return new File(directory, HexFormat.of().formatHex(digest) + SUFFIX);
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IllegalStateException(unavailable);
        }
    }

    byte[] read(String name) throws IOException {
        File file = file(name);
        if (!file.isFile()) return null;
        byte[] stored = Files.readAllBytes(file.toPath());
        // Below 12 + 16 = 28 bytes there is no room for a nonce and a tag, so a truncated file
        // fails here with a clear message; an empty plaintext still gives exactly 28 bytes.
        if (stored.length < NONCE_BYTES + TAG_BITS / 8) {
            throw new IOException("Die verschlüsselte Datei ist unvollständig: " + name);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The nonce is read in place from the first 12 bytes of the stored array.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, stored, 0, NONCE_BYTES));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            // doFinal checks the tag before returning anything, so a changed byte, another key or
            // another name throws instead of giving wrong plaintext.
            return cipher.doFinal(stored, NONCE_BYTES, stored.length - NONCE_BYTES);
        } catch (GeneralSecurityException failed) {
            throw new IOException("Die verschlüsselte Datei konnte nicht entschlüsselt werden: " + name, failed);
        }
    }

    void write(String name, byte[] plain) throws IOException {
        // The second isDirectory covers another writer creating the directory between the first
        // check and mkdirs.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("Der Speicherordner konnte nicht angelegt werden: " + directory);
        }
        byte[] nonce = new byte[NONCE_BYTES];
        // A new random nonce on every write keeps any nonce from being used twice under the same
        // key.
        RANDOM.nextBytes(nonce);
        byte[] sealed;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            sealed = cipher.doFinal(plain);
        } catch (GeneralSecurityException failed) {
            throw new IOException("Die Daten konnten nicht verschlüsselt werden: " + name, failed);
        }
        // copyOf keeps the nonce and pads with zeros, which the ciphertext then overwrites; 100
        // plain bytes give 116 sealed bytes and 128 stored bytes.
        byte[] stored = Arrays.copyOf(nonce, NONCE_BYTES + sealed.length);
        System.arraycopy(sealed, 0, stored, NONCE_BYTES, sealed.length);
        File target = file(name);
        // The temporary file sits in the same directory, so the move is a rename; its ".tmp"
        // suffix keeps trimToSize from counting it.
        File temporary = File.createTempFile("write-", ".tmp", directory);
        try {
            Files.write(temporary.toPath(), stored);
            try {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException notAtomic) {
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone, so this only removes it when
            // writing or moving failed.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    void delete(String name) throws IOException {
        Files.deleteIfExists(file(name).toPath());
    }

    void trimToSize(long maxBytes) {
        File[] stored = directory.listFiles((dir, fileName) -> fileName.endsWith(SUFFIX));
        if (stored == null) return;
        long total = 0;
        for (File file : stored) total += file.length();
        // Oldest modification time first, so the least recently written entries go first; the
        // total is summed before sorting.
        Arrays.sort(stored, Comparator.comparingLong(File::lastModified));
        for (File file : stored) {
            // With maxBytes 0 every entry is deleted; a file that fails to delete keeps its size
            // in the total, and the loop moves on.
            if (total <= maxBytes) break;
            long size = file.length();
            if (file.delete()) total -= size;
        }
    }
}
