/*
 * Holds a keyed inline resource with its MIME type; the constructor and getBytes both copy the
 * array, so callers cannot alter the stored bytes.
 */
package de.teltedex.caldavmail.protocol;

import java.util.Arrays;

/** An inline resource that keeps a private copy of its bytes. */
public final class InlineResource {
    private final String key;

    private final String mimeType;

    private final byte[] bytes;

    public InlineResource(String key, String mimeType, byte[] bytes) {
        this.key = key;
        this.mimeType = mimeType;
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public String getKey() {
        return key;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Reports the length without making a copy.
     */
    public int getSize() {
        return bytes.length;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(bytes, bytes.length);
    }
}
