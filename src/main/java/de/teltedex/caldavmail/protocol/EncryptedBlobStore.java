package de.teltedex.caldavmail.protocol;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.spec.SecretKeySpec;

/**
 * Named byte values, each kept AES-GCM encrypted in its own file of one directory (see
 * EncryptedFiles); trimToSize drops the oldest entries first.
 */
public final class EncryptedBlobStore {
    /**
     * Every method is synchronized on this store, so writes, reads and trimming through one
     * instance never interleave.
     */
    private final EncryptedFiles files;

    public EncryptedBlobStore(File directory, SecretKeySpec key) {
        files = new EncryptedFiles(directory, key);
    }

    public synchronized boolean exists(String name) {
        return files.file(name).isFile();
    }

    public synchronized void write(String name, byte[] value) throws IOException {
        files.write(name, value);
    }

    /** Returns the decrypted bytes as a stream, or null when the name is not stored. */
    public synchronized InputStream open(String name) throws IOException {
        // The whole decrypted value is held in memory, and the stream only reads from that array.
        byte[] plain = files.read(name);
        return plain == null ? null : new ByteArrayInputStream(plain);
    }

    /** Deletes the least recently written entries until the directory holds at most maxBytes. */
    public synchronized void trimToSize(long maxBytes) {
        files.trimToSize(maxBytes);
    }
}
