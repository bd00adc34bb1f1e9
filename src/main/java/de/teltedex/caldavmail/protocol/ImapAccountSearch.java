package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeSet;

import org.eclipse.angus.mail.iap.Argument;
import org.eclipse.angus.mail.iap.ProtocolException;
import org.eclipse.angus.mail.imap.protocol.IMAPResponse;

/** Searches the selectable folders of an account and pages through the hits with a UID cursor. */
public final class ImapAccountSearch {
  public record Hit(MailboxInfo mailbox, long uidValidity, MessageHeader message) {}

  public record Cursor(
      String account,
      String query,
      java.util.List<MailboxInfo> folders,
      int folderIndex,
      long beforeUid,
      long uidValidity) {
    public Cursor {
      folders = java.util.List.copyOf(folders);
    }
  }

  public record Page(
      java.util.List<Hit> hits, Cursor next, java.util.List<String> failedFolders) {
    public Page {
      hits = java.util.List.copyOf(hits);
      failedFolders = java.util.List.copyOf(failedFolders);
    }
  }

  record Uids(long[] values, boolean more) {}

  public Page search(ConnectionSettings settings, String query, Cursor cursor, int limit)
      throws Exception {
    validate(query, limit);
    var account =
        settings.getImapHost() + ":" + settings.getImapPort() + "/" + settings.getUsername();
    if (cursor != null && (!account.equals(cursor.account()) || !query.equals(cursor.query())))
      throw new IllegalArgumentException("Die Suchseite gehört zu einer anderen Suche.");
    var properties = new java.util.Properties();
    for (var protocol : java.util.List.of("imap", "imaps")) {
      properties.setProperty("mail." + protocol + ".connectiontimeout", "20000");
      properties.setProperty("mail." + protocol + ".timeout", "20000");
      properties.setProperty("mail." + protocol + ".writetimeout", "20000");
      properties.setProperty("mail." + protocol + ".peek", "true");
    }
    try (var store = ImapTransport.create(Session.getInstance(properties), settings)) {
      ImapTransport.connect(store, settings);
      var folders =
          cursor == null
              ? ImapMailboxReader.loadMailboxes(store, settings.getMailboxOverrides(), false)
                  .stream()
                  .filter(MailboxInfo::isSelectable)
                  .toList()
              : cursor.folders();
      return search(store, account, query, folders, cursor, limit);
    }
  }

  /** Package-visible seam: a folder that fails is closed and reported, the search goes on. */
  static Page search(
      Store store,
      String account,
      String query,
      java.util.List<MailboxInfo> folders,
      Cursor cursor,
      int limit)
      throws Exception {
    validate(query, limit);
    var hits = new java.util.ArrayList<Hit>();
    var failed = new java.util.ArrayList<String>();
    for (var index = cursor == null ? 0 : cursor.folderIndex(); index < folders.size(); index++) {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
      var mailbox = folders.get(index);
      if (!mailbox.isSelectable()) continue;
      var folder = store.getFolder(mailbox.getFullName());
      try {
        folder.open(Folder.READ_ONLY);
        var validity = ((UIDFolder) folder).getUIDValidity();
        var before =
            cursor != null && index == cursor.folderIndex()
                ? cursor.beforeUid()
                : (1L << 32);
        if (validity <= 0
            || cursor != null
                && index == cursor.folderIndex()
                && cursor.uidValidity() > 0
                && cursor.uidValidity() != validity)
          throw new SearchGenerationChangedException();
        var result =
            before <= 1
                ? new Uids(new long[0], false)
                : searchUids(
                    (org.eclipse.angus.mail.imap.IMAPFolder) folder, query, before, limit - hits.size());
        if (result.values().length > 0) {
          var messages =
              java.util.Arrays.stream(
                      ((UIDFolder) folder)
                          .getMessagesByUID(result.values()))
                  .filter(java.util.Objects::nonNull)
                  .toArray(Message[]::new);
          for (var header :
              ImapMailboxReader.readHeaders(
                  folder, messages, Map.of(), true, mailbox.getRole() == MailboxRole.SENT, true))
            hits.add(new Hit(mailbox, validity, header));
        }
        if (((UIDFolder) folder).getUIDValidity() != validity)
          throw new SearchGenerationChangedException();
        if (result.more()) {
          var last = result.values()[result.values().length - 1];
          return new Page(hits, new Cursor(account, query, folders, index, last, validity), failed);
        }
        if (hits.size() >= limit && index + 1 < folders.size())
          return new Page(
              hits, new Cursor(account, query, folders, index + 1, 1L << 32, 0L), failed);
      } catch (SearchGenerationChangedException exception) {
        throw exception;
      } catch (Exception exception) {
        failed.add(mailbox.getFullName());
      } finally {
        if (folder.isOpen()) folder.close(false);
      }
    }
    return new Page(hits, null, failed);
  }

  public static final class SearchGenerationChangedException extends Exception {
    SearchGenerationChangedException() {
      super("Der Ordner wurde geändert. Bitte die Suche neu starten.");
    }
  }

  static Uids searchUids(
      org.eclipse.angus.mail.imap.IMAPFolder folder, String query, long before, int limit)
      throws Exception {
    return (Uids) folder.doCommand(
        protocol -> {
          var arguments = new Argument();
          if (!query.chars().allMatch(character -> character < 128)) {
            arguments.writeAtom("CHARSET");
            arguments.writeAtom("UTF-8");
          }
          arguments.writeAtom("UNDELETED");
          arguments.writeAtom("UID");
          arguments.writeAtom("1:" + (before - 1));
          arguments.writeAtom("TEXT");
          try {
            arguments.writeString(query, "UTF-8");
          } catch (UnsupportedEncodingException impossible) {
            throw new ProtocolException("UTF-8 ist nicht verfügbar.");
          }
          var responses = protocol.command("UID SEARCH", arguments);
          var newest = new TreeSet<Long>();
          var found = false;
          for (var index = 0; index < responses.length; index++) {
            var response = responses[index];
            if (response instanceof IMAPResponse imapResponse
                && imapResponse.keyEquals("SEARCH")) {
              found = true;
              collectUids(imapResponse.getRest(), before, limit + 1, newest);
              responses[index] = null;
            }
          }
          protocol.notifyResponseHandlers(responses);
          protocol.handleResult(responses[responses.length - 1]);
          if (!found) throw new ProtocolException("IMAP SEARCH-Antwort fehlt.");
          var more = newest.size() > limit;
          if (more) newest.pollFirst();
          return new Uids(
              newest.descendingSet().stream().mapToLong(Long::longValue).toArray(), more);
        });
  }

  static void collectUids(String response, long before, int capacity, TreeSet<Long> result)
      throws ProtocolException {
    var tokens = java.util.regex.Pattern.compile("\\S+").matcher(response);
    while (tokens.find()) {
      var token = tokens.group();
      long uid;
      try {
        if (!token.matches("[0-9]+")) throw new NumberFormatException();
        uid = Long.parseLong(token);
        if (uid < 1 || uid > 0xffff_ffffL) throw new NumberFormatException();
      } catch (NumberFormatException exception) {
        throw new ProtocolException("Ungültige IMAP-Suchkennung.");
      }
      if (uid >= before) continue;
      result.add(uid);
      if (result.size() > capacity) result.pollFirst();
    }
  }

  private static void validate(String query, int limit) {
    if (query == null
        || query.isBlank()
        || query.length() > 1024
        || query.indexOf('\r') >= 0
        || query.indexOf('\n') >= 0
        || query.indexOf('\u0000') >= 0
        || limit < 1
        || limit > 100)
      throw new IllegalArgumentException("Ungültige Suchanfrage.");
  }
}
