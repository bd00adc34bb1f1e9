package de.teltedex.caldavmail.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class CalendarAttachmentSupport {
    public static final int MAX_BYTES = 5 * 1024 * 1024;

    private CalendarAttachmentSupport() {
    }

    public static byte[] decode(String base64, int expectedSize) {
        if (expectedSize < 0 || expectedSize > MAX_BYTES || base64.length() > ((MAX_BYTES + 2) / 3) * 4) {
            throw new IllegalArgumentException("Terminanhang ist zu groß.");
        }
        byte[] data = Base64.getDecoder().decode(base64);
        if (data.length != expectedSize) {
            throw new IllegalArgumentException("Die Größe des Terminanhangs stimmt nicht mit dem Inhalt überein.");
        }
        return data;
    }

    public static String blobId(String usernameOrEmail, String base64, String vaultKeyBase64) throws Exception {
        byte[] digest = keyedDigest("morga-calendar-attachment-v1", usernameOrEmail, base64, vaultKeyBase64);
        StringBuilder value = new StringBuilder();
        for (byte current : digest) {
            value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return value.toString();
    }

    public static String teamFileKey(
            String calendarId,
            String base64,
            String vaultKeyBase64) throws Exception {
        byte[] digest = keyedDigest("morga-team-calendar-file-key-v1", calendarId, base64, vaultKeyBase64);
        try {
            return Base64.getEncoder().encodeToString(digest);
        } finally {
            Arrays.fill(digest, (byte) 0);
        }
    }

    private static byte[] keyedDigest(
            String purpose,
            String scope,
            String secondPart,
            String vaultKeyBase64) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] key = Base64.getDecoder().decode(vaultKeyBase64);
        try {
            if (key.length != 32) {
                throw new IllegalArgumentException("Ungültiger Tresorschlüssel.");
            }
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update((purpose + '\u0000' + scope + '\u0000').getBytes(StandardCharsets.UTF_8));
            return mac.doFinal(secondPart.getBytes(StandardCharsets.US_ASCII));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
