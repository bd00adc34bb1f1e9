/*
 * Splits an address header into display-name and address pairs and expands groups into their
 * members. When parsing fails or yields nothing, the raw text comes back as one entry with an
 * empty address.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.util.ArrayList;
import java.util.List;

/** Converts RFC 5322 address headers to safe reader labels plus addresses. */
public final class ReadableMailAddresses {
  public record Entry(String name, String address) {}

  private ReadableMailAddresses() {}

  public static List<Entry> parse(String raw) {
    if (raw.isBlank()) return List.of();
    try {
      List<Entry> result = new ArrayList<>();
      // Passing false makes the parse non-strict, so loosely formed headers are accepted.
      for (InternetAddress parsed : InternetAddress.parseHeader(raw, false)) {
        InternetAddress[] group = parsed.isGroup() ? parsed.getGroup(false) : null;
        if (group == null) {
          add(result, parsed);
        } else {
          for (InternetAddress member : group) {
            add(result, member);
          }
        }
      }
      return result.isEmpty() ? List.of(new Entry(raw, "")) : result;
    } catch (AddressException malformed) {
      return List.of(new Entry(raw, ""));
    }
  }

  private static void add(List<Entry> result, InternetAddress parsed) {
    String email = parsed.getAddress();
    String display = parsed.getPersonal();
    // An entry with no @ or with control characters keeps its Unicode text as the name and gets an
    // empty address.
    if (email == null || !email.contains("@") || email.chars().anyMatch(Character::isISOControl)) {
      result.add(new Entry(parsed.toUnicodeString(), ""));
    } else {
      result.add(new Entry(display == null ? "" : display, email));
    }
  }
}
