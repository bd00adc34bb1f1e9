package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

/**
 * Images embedded in notes (and contact photos) as data:image/&lt;type&gt;;base64 URLs. Only PNG,
 * JPEG, GIF and WebP of at most 5 MiB are accepted, and the bytes must start with the signature of
 * the declared type.
 */
public final class NoteImageSupport {
    /**
     * 5 MiB, that is 5 * 1024 * 1024 bytes. Both decode and read enforce it.
     */
    static final int MAX_IMAGE_BYTES = 5_242_880;

    private NoteImageSupport() {
    }

    /** Returns the image bytes of a data URL; throws IllegalArgumentException for anything else. */
    public static byte[] decode(String source) {
        // A null source becomes empty, has no comma and so fails the header check like any other
        // malformed value.
        String value = source == null ? "" : source.trim();
        int comma = value.indexOf(',');
        // The header is lowercased, so "DATA:IMAGE/PNG;BASE64" is accepted and matches only sees
        // lowercase types.
        String header = comma < 0 ? "" : value.substring(0, comma).toLowerCase(Locale.ROOT);
        if (!header.startsWith("data:image/") || !header.endsWith(";base64")) throw invalid();
        String type = header.substring("data:image/".length(), header.length() - ";base64".length());
        // Base64 of 5 MiB is at most 4 * ceil(5 MiB / 3) characters.
        if (value.length() - comma - 1 > (MAX_IMAGE_BYTES + 2) / 3 * 4) throw invalid();
        byte[] bytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped data URLs decode.
            bytes = Base64.getMimeDecoder().decode(value.substring(comma + 1));
        } catch (IllegalArgumentException undecodable) {
            throw invalid();
        }
        if (bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES || !matches(type, bytes)) throw invalid();
        return bytes;
    }

    /** Reads a whole image file of at most 5 MiB. */
    public static byte[] read(InputStream input) throws IOException {
        // Reading one byte past the limit tells a file of exactly 5 MiB apart from a larger one.
        // The stream is not closed here.
        byte[] bytes = input.readNBytes(MAX_IMAGE_BYTES + 1);
        if (bytes.length == 0 || bytes.length > MAX_IMAGE_BYTES) throw invalid();
        return bytes;
    }

    private static boolean matches(String type, byte[] bytes) {
        return switch (type) {
            case "png" -> startsWith(bytes, new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            case "jpeg", "jpg" -> startsWith(bytes, new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff});
            case "gif" -> startsWith(bytes, "GIF87a".getBytes(StandardCharsets.US_ASCII))
                    || startsWith(bytes, "GIF89a".getBytes(StandardCharsets.US_ASCII));
            // WebP is "RIFF", a four-byte size, then "WEBP" at offset 8. The length check keeps
            // Arrays.equals from throwing on short input.
            case "webp" -> startsWith(bytes, "RIFF".getBytes(StandardCharsets.US_ASCII)) && bytes.length >= 12
                    && Arrays.equals(bytes, 8, 12, "WEBP".getBytes(StandardCharsets.US_ASCII), 0, 4);
            default -> false;
        };
    }

    private static boolean startsWith(byte[] bytes, byte[] prefix) {
        return bytes.length >= prefix.length && Arrays.equals(bytes, 0, prefix.length, prefix, 0, prefix.length);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Bild ist ungültig oder zu groß (max. 5 MB, PNG, JPEG, GIF oder WebP).");
    }
}
