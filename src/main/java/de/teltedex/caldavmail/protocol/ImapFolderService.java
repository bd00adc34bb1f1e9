/*
 * Runs one folder mutation per call: create, rename, delete recursively, or empty. Arguments are
 * validated before any connection is made. The store comes from an injectable opener and is closed
 * by try-with-resources whether the action succeeds or throws. Each server-side refusal is turned
 * into a MessagingException, so callers never see a silent false. The default opener connects over
 * SSL with 20 s timeouts and closes the store again if connecting fails.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Store;

/** Encapsulates IMAP folder mutations behind a small validated command. */
public final class ImapFolderService {
  /**
   * CREATE reads only targetPath, DELETE and EMPTY read only sourcePath, and RENAME reads both.
   */
  public enum Action {
    CREATE,
    RENAME,
    DELETE,
    EMPTY
  }

  /**
   * Seam for tests. execute() owns the returned store and closes it.
   */
  interface ConnectionOpener {
    Store open(ConnectionSettings settings) throws Exception;
  }

  private final ConnectionOpener opener;

  public ImapFolderService() {
    this(ImapFolderService::connect);
  }

  ImapFolderService(ConnectionOpener opener) {
    this.opener = opener;
  }

  public void execute(
      ConnectionSettings settings, Action action, String sourcePath, String targetPath)
      throws Exception {
    validate(action, sourcePath, targetPath);
    try (var store = opener.open(settings)) {
      // For CREATE the target path is the folder being made, so it takes the place of the source
      // handle.
      var source =
          store.getFolder(action == Action.CREATE ? targetPath : sourcePath);
      if (action == Action.CREATE) {
        if (source.exists()) throw new MessagingException("Dieser Ordner existiert bereits.");
        // The folder is asked to hold both subfolders and messages. A false return means the
        // server refused.
        if (!source.create(jakarta.mail.Folder.HOLDS_FOLDERS | jakarta.mail.Folder.HOLDS_MESSAGES))
          throw new MessagingException("Der Ordner konnte nicht erstellt werden.");
        return;
      }
      if (!source.exists()) throw new MessagingException("Der Ordner wurde nicht gefunden.");
      if (action == Action.RENAME) {
        var target = store.getFolder(targetPath);
        if (target.exists()) throw new MessagingException("Der Zielordner existiert bereits.");
        if (!source.renameTo(target))
          throw new MessagingException("Der Ordner konnte nicht verschoben/umbenannt werden.");
        return;
      }
      if (action == Action.DELETE) {
        // Passing true deletes subfolders along with the folder.
        if (!source.delete(true))
          throw new MessagingException("Der Ordner konnte nicht vollständig gelöscht werden.");
        return;
      }
      // Only EMPTY reaches this point. A folder that can hold only subfolders is rejected before
      // the open would fail.
      if ((source.getType() & jakarta.mail.Folder.HOLDS_MESSAGES) == 0)
        throw new MessagingException("Dieser IMAP-Ordner kann keine Nachrichten enthalten.");
      source.open(jakarta.mail.Folder.READ_WRITE);
      try {
        // A server may grant read-only access despite the READ_WRITE request, and flagging
        // messages there would not work.
        if (source.getMode() != jakarta.mail.Folder.READ_WRITE)
          throw new MessagingException("Der IMAP-Server hat den Ordner nur zum Lesen geöffnet.");
        var messages = source.getMessages();
        if (messages.length > 0) {
          source.setFlags(
              messages, new jakarta.mail.Flags(jakarta.mail.Flags.Flag.DELETED), true);
          source.expunge();
          // The count is checked after expunge, so messages that arrive or survive the expunge are
          // reported as an error instead of a false success.
          if (source.getMessageCount() != 0)
            throw new MessagingException(
                "Der IMAP-Ordner enthält nach dem Leeren noch Nachrichten. Bitte den Ordner aktualisieren.");
        }
      } finally {
        // Closing with false skips a second expunge, and the folder is closed before the store
        // itself is closed.
        source.close(false);
      }
    }
  }

  static void validate(Action action, String sourcePath, String targetPath) {
    if (action == null) throw new IllegalArgumentException("Ordneraktion fehlt.");
    requirePath(action == Action.CREATE ? targetPath : sourcePath);
    // Case-insensitive, so DELETE on "inbox" is also refused, while EMPTY and CREATE on the inbox
    // name pass.
    if (action != Action.CREATE
        && action != Action.EMPTY
        && "INBOX".equalsIgnoreCase(sourcePath))
      throw new IllegalArgumentException(
          "Der Posteingang kann nicht umbenannt, verschoben oder gelöscht werden.");
    if (action == Action.RENAME) {
      requirePath(targetPath);
      // The comparison is case-sensitive, so renaming "Archiv" to "archiv" is allowed.
      if (sourcePath.equals(targetPath))
        throw new IllegalArgumentException("Quell- und Zielordner sind identisch.");
    }
  }

  private static void requirePath(String path) {
    // Also rejects any ASCII control character or DEL, so a path containing a tab or newline is
    // refused.
    if (path == null
        || path.isBlank()
        || path.equals("morga-local-outbox")
        || path.chars().anyMatch(character -> character < 32 || character == 127))
      throw new IllegalArgumentException("Ungültiger IMAP-Ordner.");
  }

  private static Store connect(ConnectionSettings settings) throws Exception {
    var props = new java.util.Properties();
    props.put("mail.imaps.ssl.enable", "true");
    props.put("mail.imaps.connectiontimeout", "20000");
    props.put("mail.imaps.timeout", "20000");
    var store = ImapTransport.create(Session.getInstance(props), settings);
    try {
      ImapTransport.connect(store, settings);
      return store;
    } catch (Exception exception) {
      try { store.close(); } catch (Exception ignored) {}
      throw exception;
    }
  }
}
