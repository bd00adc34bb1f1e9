/*
 * Hands out only unconnected sockets and records each one, so that close() can tear down every
 * connection the mail library opened through this factory. configure() registers the instance
 * itself as the IMAP and IMAPS socket factory, so the library has to call createSocket() and then
 * connect the socket on its own. After close(), new sockets are refused and existing ones are
 * closed.
 */
package de.teltedex.caldavmail.protocol;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

/** Tracks the sockets it creates so that closing it aborts running downloads. */
public final class ImapDownloadSockets extends SocketFactory implements AutoCloseable {
  private final java.util.List<Socket> sockets = new java.util.ArrayList<>();
  private boolean closed;

  void configure(java.util.Properties properties) {
    for (var protocol : java.util.List.of("imap", "imaps")) {
      // The factory object itself goes in as the property value, not a class name. Fallback is
      // switched off so that a failure here is not bypassed by the default factory, which would
      // create sockets this class cannot close.
      properties.put("mail." + protocol + ".socketFactory", this);
      properties.setProperty("mail." + protocol + ".socketFactory.fallback", "false");
    }
  }

  @Override
  public synchronized Socket createSocket() throws IOException {
    // Refusing after close makes a connection attempt that races with close() fail, instead of
    // opening a socket nobody would close.
    if (closed) throw new SocketException("IMAP download closed");
    var socket = new Socket();
    sockets.add(socket);
    return socket;
  }

  @Override
  public synchronized void close() {
    closed = true;
    // Close errors are swallowed so that every tracked socket still gets closed. Closing a socket
    // makes a read blocked on it in another thread fail with SocketException, which is how running
    // downloads are aborted.
    for (var socket : sockets) try { socket.close(); } catch (IOException ignored) {}
    sockets.clear();
  }

  /**
   * The already-connected variants all refuse, so the library must take the unconnected path
   * above.
   */
  @Override public Socket createSocket(String host, int port) throws IOException { throw unconnectedOnly(); }
  @Override public Socket createSocket(InetAddress host, int port) throws IOException { throw unconnectedOnly(); }
  @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException { throw unconnectedOnly(); }
  @Override public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException { throw unconnectedOnly(); }
  private static SocketException unconnectedOnly() { return new SocketException("IMAP transport must connect the socket"); }
}
