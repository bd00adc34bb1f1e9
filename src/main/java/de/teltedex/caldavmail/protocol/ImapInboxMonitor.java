/*
 * Runs a single daemon thread that repeatedly opens a connection to the inbox, or to the folder
 * overriding the inbox role. Listeners on that folder release a semaphore permit whenever it
 * changes. The thread then waits on that permit with a timeout, refreshes through IDLE or a NOOP,
 * and calls the callback. Any failure leads to a reconnect with exponential backoff of at most 60
 * s. close() sets a shared flag and interrupts the thread, and every loop and callback checks that
 * flag first.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.Folder;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;

/** Watches the inbox with IMAP IDLE, falls back to polling and reports changes. */
public final class ImapInboxMonitor implements AutoCloseable {
  private final java.util.concurrent.atomic.AtomicBoolean closed =
      new java.util.concurrent.atomic.AtomicBoolean();
  private final Thread worker;

  /**
   * Default timings: a 60 s wait while idling, a 30 s poll interval, and a 1 s base for the retry
   * backoff.
   */
  public ImapInboxMonitor(ConnectionSettings settings, Runnable onInboxChanged) {
    this(settings, onInboxChanged, true);
  }

  public ImapInboxMonitor(
      ConnectionSettings settings, Runnable onInboxChanged, boolean fallbackPollingEnabled) {
    this(
        (signal, idleEnabled) -> open(settings, signal, idleEnabled),
        onInboxChanged,
        60_000,
        30_000,
        1_000,
        fallbackPollingEnabled);
  }

  ImapInboxMonitor(
      ConnectionFactory factory,
      Runnable onInboxChanged,
      long idleCheckMillis,
      long pollMillis,
      long retryMillis) {
    this(factory, onInboxChanged, idleCheckMillis, pollMillis, retryMillis, true);
  }

  ImapInboxMonitor(
      ConnectionFactory factory,
      Runnable onInboxChanged,
      long idleCheckMillis,
      long pollMillis,
      long retryMillis,
      boolean fallbackPollingEnabled) {
    worker =
        new Thread(
            () -> {
              // failures drives the backoff. idleEnabled turns false after a failed IDLE watch, so
              // the next connection is opened without IDLE.
              var failures = 0;
              var idleEnabled = true;
              while (!closed.get()) {
                // Each connection gets a new semaphore. Releasing only when no permit is free
                // coalesces bursts of events, and drainPermits() later clears any extras.
                var changes = new java.util.concurrent.Semaphore(0);
                try (var connection =
                    factory.connect(
                        () -> {
                          if (!closed.get() && changes.availablePermits() == 0) changes.release();
                        },
                        idleEnabled)) {
                  if (closed.get()) return;
                  // If polling is disabled and IDLE is unavailable, the worker stops for good
                  // instead of reconnecting.
                  if (!fallbackPollingEnabled && !connection.supportsIdle()) return;
                  var idleConnection = connection.supportsIdle();
                  try {
                    connection.watch();
                  } catch (Exception exception) {
                    if (idleConnection) idleEnabled = false;
                    throw exception;
                  }
                  if (!fallbackPollingEnabled && !connection.supportsIdle()) return;
                  // After a successful first watch, IDLE is allowed again, so a later reconnect
                  // tries it once more.
                  idleEnabled = true;
                  // The callback fires after every (re)connect, so changes missed while
                  // disconnected still get picked up.
                  if (!closed.get()) onInboxChanged.run();
                  while (!closed.get()) {
                    // The timeout is idleCheckMillis when idling and pollMillis when polling,
                    // which with the defaults is 60 s or 30 s.
                    var changed =
                        changes.tryAcquire(
                            connection.supportsIdle() ? idleCheckMillis : pollMillis,
                            java.util.concurrent.TimeUnit.MILLISECONDS);
                    if (closed.get()) break;
                    changes.drainPermits();
                    // Only on timeout: the NOOP lets the server report pending changes, which may
                    // fire the listeners.
                    if (!changed) connection.check();
                    // watch() runs every round to arm IDLE again after each wake-up.
                    connection.watch();
                    if (!fallbackPollingEnabled && !connection.supportsIdle()) return;
                    // Without IDLE, each poll round calls the callback unconditionally, because
                    // the NOOP result itself is not inspected.
                    if (!closed.get() && (changed || !connection.supportsIdle()))
                      onInboxChanged.run();
                    // The backoff resets only after a complete successful round.
                    failures = 0;
                  }
                } catch (InterruptedException exception) {
                  Thread.currentThread().interrupt();
                  return;
                } catch (Exception exception) {
                  if (closed.get()) return;
                  try {
                    // The delay is retryMillis times 2 to the power min(failures, 6), capped at 60
                    // s. With a 1 s base that gives 1, 2, 4, 8, 16, 32, then 60 instead of 64 s.
                    Thread.sleep(
                        Math.min(60_000, retryMillis * (1L << Math.min(failures++, 6))));
                  } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                  }
                }
              }
            },
            "MOrga-IMAP-Inbox");
    // Daemon, so the monitor never keeps the JVM alive.
    worker.setDaemon(true);
    worker.start();
  }

  @Override
  public void close() {
    // The flag is set before the interrupt, so the woken thread sees it and exits instead of
    // retrying.
    closed.set(true);
    worker.interrupt();
  }

  /**
   * Returns true only if the worker has ended within the given time.
   */
  boolean awaitStopped(long millis) throws InterruptedException {
    worker.join(millis);
    return !worker.isAlive();
  }

  private static Connection open(
      ConnectionSettings settings, Runnable changed, boolean idleEnabled) throws Exception {
    var properties = new java.util.Properties();
    properties.setProperty("mail.imaps.ssl.enable", "true");
    properties.setProperty("mail.imaps.peek", "true");
    // IdleManager requires socket channels.
    properties.setProperty("mail.imaps.usesocketchannels", "true");
    properties.setProperty("mail.imaps.connectiontimeout", "20000");
    properties.setProperty("mail.imaps.timeout", "20000");
    properties.setProperty("mail.imaps.writetimeout", "20000");
    return open(settings, changed, properties, idleEnabled);
  }

  static Connection open(
      ConnectionSettings settings,
      Runnable changed,
      java.util.Properties properties,
      boolean idleEnabled)
      throws Exception {
    // One executor serves both event dispatch and the IdleManager, and it is shut down on every
    // close path.
    var threads = java.util.concurrent.Executors.newCachedThreadPool(runnable -> {
      var thread = new Thread(runnable, "MOrga-IMAP-IDLE");
      thread.setDaemon(true);
      return thread;
    });
    // With session scope and this executor, listener events run on these daemon threads.
    properties.put("mail.event.scope", "session");
    properties.put("mail.event.executor", threads);
    var session = Session.getInstance(properties);
    org.eclipse.angus.mail.imap.IMAPStore store =
        ImapTransport.create(
            session, settings, properties.getProperty("mail.store.protocol", "imaps"));
    org.eclipse.angus.mail.imap.IMAPFolder folder = null;
    org.eclipse.angus.mail.imap.IdleManager manager = null;
    try {
      ImapTransport.connect(store, settings);
      var override = ImapMailboxRoles.override(store, settings, MailboxRole.INBOX);
      folder =
          (org.eclipse.angus.mail.imap.IMAPFolder)
              (override == null ? store.getFolder("INBOX") : override);
      folder.open(Folder.READ_ONLY);
      folder.addMessageCountListener(
          new jakarta.mail.event.MessageCountAdapter() {
            @Override
            public void messagesAdded(jakarta.mail.event.MessageCountEvent event) {
              changed.run();
            }

            @Override
            public void messagesRemoved(jakarta.mail.event.MessageCountEvent event) {
              changed.run();
            }
          });
      folder.addMessageChangedListener(event -> changed.run());
      // Disconnect and close also signal, which wakes the worker. Its next watch() then throws on
      // the closed folder and triggers a reconnect.
      folder.addConnectionListener(
          new jakarta.mail.event.ConnectionAdapter() {
            @Override
            public void disconnected(jakarta.mail.event.ConnectionEvent event) {
              changed.run();
            }

            @Override
            public void closed(jakarta.mail.event.ConnectionEvent event) {
              changed.run();
            }
          });
      // IDLE is used only when the caller allows it and the server advertises the capability.
      var canIdle = idleEnabled && store.hasCapability("IDLE");
      if (canIdle) manager = new org.eclipse.angus.mail.imap.IdleManager(session, threads);
      var readyFolder = folder;
      var readyManager = manager;
      return new Connection() {
        // Turns false after an IDLE failure on a still-open folder, so the worker switches to
        // polling on this same connection.
        private boolean idleReady = canIdle;

        @Override
        public boolean supportsIdle() {
          return idleReady;
        }

        @Override
        public void watch() throws Exception {
          if (!readyFolder.isOpen()) throw new jakarta.mail.FolderClosedException(readyFolder);
          if (idleReady) {
            try {
              readyManager.watch(readyFolder);
            } catch (MessagingException exception) {
              // If the folder is closed, the error propagates so the worker reconnects instead of
              // downgrading to polling.
              if (!readyFolder.isOpen()) throw exception;
              idleReady = false;
            }
          }
        }

        @Override
        public void check() throws Exception {
          readyFolder.doCommand(
              protocol -> {
                protocol.noop();
                return null;
              });
        }

        @Override
        public void close() {
          // The IdleManager is stopped before the folder is closed, and cleanup errors are ignored
          // so each resource is still released.
          if (readyManager != null) readyManager.stop();
          try {
            readyFolder.forceClose();
          } catch (Exception ignored) {}
          try {
            store.close();
          } catch (Exception ignored) {}
          threads.shutdownNow();
        }
      };
    } catch (Exception exception) {
      // Mirrors close() so that a failed open leaks no connection or threads.
      if (manager != null) manager.stop();
      try {
        if (folder != null) folder.forceClose();
      } catch (Exception ignored) {}
      try {
        store.close();
      } catch (Exception ignored) {}
      threads.shutdownNow();
      throw exception;
    }
  }

  /**
   * Receives the change signal and whether IDLE may be used. This is the seam tests use to supply
   * fake connections.
   */
  interface ConnectionFactory {
    Connection connect(Runnable changed, boolean idleEnabled) throws Exception;
  }

  /**
   * supportsIdle() may change to false after watch(). check() forces a server round trip. close()
   * must not throw.
   */
  interface Connection extends AutoCloseable {
    boolean supportsIdle();

    void watch() throws Exception;

    void check() throws Exception;

    @Override
    void close();
  }
}
