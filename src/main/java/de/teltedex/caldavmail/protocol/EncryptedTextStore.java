package de.teltedex.caldavmail.protocol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.crypto.spec.SecretKeySpec;

/**
 * Named text values, each kept AES-GCM encrypted in its own file of one directory (see
 * EncryptedFiles). A missing name reads as null.
 */
public final class EncryptedTextStore {
    private final EncryptedFiles files;

    /**
     * All names share this one key and directory.
     */
    public EncryptedTextStore(File directory, SecretKeySpec key) {
        files = new EncryptedFiles(directory, key);
    }

    /**
     * The methods lock only this store instance. Values are UTF-8 text, and null means the name
     * has no file.
     */
    public synchronized String read(String name) throws IOException {
        byte[] plain = files.read(name);
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    public synchronized void write(String name, String value) throws IOException {
        // value must not be null.
        files.write(name, value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void delete(String name) throws IOException {
        files.delete(name);
    }
}
