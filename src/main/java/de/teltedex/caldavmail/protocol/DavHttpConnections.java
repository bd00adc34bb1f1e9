package de.teltedex.caldavmail.protocol;

import java.io.IOException;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * OkHttp clients for CalDAV resource requests. Redirects are never followed, so the authorization
 * header stays on the calendar's origin; only plain reads may be retried after a failed
 * connection, a write is never silently resent.
 */
final class DavHttpConnections {

    private DavHttpConnections() {
    }

    /** A GET changes nothing on the server, so it may be retried on a fresh connection. */
    static OkHttpClient forRead(OkHttpClient transport) {
        return transport.newBuilder().retryOnConnectionFailure(true).build();
    }

    /**
     * The client for the conditional write that follows a completed read. It shares the
     * connection pool of the read, so the write goes over the connection the read left open, and
     * it keeps retries off. A server that answered with HTTP/1.0 or "Connection: close" (Radicale's
     * built-in server does) has closed that connection, so the write then opens a new one.
     */
    static OkHttpClient afterRead(OkHttpClient transport, Response response) {
        // A new ConnectionPool keeps the next call off the pooled connection the server has
        // closed. The returned client no longer shares the read's pool.
        if (response.protocol() == Protocol.HTTP_1_0 || "close".equalsIgnoreCase(response.header("Connection"))) {
            return transport.newBuilder().connectionPool(new ConnectionPool()).followRedirects(false)
                    .followSslRedirects(false).retryOnConnectionFailure(false).build();
        }
        // A new client is built only when a setting differs. Otherwise the transport itself is
        // returned, which keeps its pool and the open connection.
        if (transport.followRedirects() || transport.followSslRedirects()
                || transport.retryOnConnectionFailure()) {
            return transport.newBuilder().followRedirects(false).followSslRedirects(false)
                    .retryOnConnectionFailure(false).build();
        }
        return transport;
    }

    /**
     * One client for a sequence of requests on one server, without redirects or retries. A request
     * after a response that closed its connection (HTTP/1.0 or "Connection: close") goes over a new
     * connection, as in {@link #afterRead}.
     */
    static final class Session {
        private OkHttpClient client;

        Session(OkHttpClient client) {
            // Redirects and retries are switched off once here. After that, afterRead returns this
            // same client unless a response closes its connection.
            this.client = client.newBuilder().followRedirects(false).followSslRedirects(false)
                    .retryOnConnectionFailure(false).build();
        }

        Response execute(Request request) throws IOException {
            Response response = client.newCall(request).execute();
            // Each response decides the client for the next request in the session.
            client = afterRead(client, response);
            return response;
        }
    }
}
