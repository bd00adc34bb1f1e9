/*
 * Runs a one-shot browser sign-in by listening on a random loopback port for the redirect back
 * from the browser. Setup starts an attempt whose redirect URI embeds the port and a random UUID
 * path, then serves requests on one daemon thread. receive passes each acceptable request to
 * GoogleMailAuthorization.complete and settles the shared result future. awaitTokens suspends on
 * that future. close is reached on completion, on timeout or on coroutine cancellation, and it
 * tears everything down at most once.
 */
package de.teltedex.caldavmail.domain

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import de.teltedex.caldavmail.protocol.GoogleMailAuthorization
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class GoogleMailLoopbackSignIn(
    private val authorization: GoogleMailAuthorization,
    loginHint: String,
) : AutoCloseable {
    private val closed = AtomicBoolean()
    private val result = CompletableFuture<GoogleMailAuthorization.Tokens>()
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "morga-google-sign-in").apply { isDaemon = true }
    }
    /**
     * Port 0 lets the system pick a free port, and at most 8 connections may wait in the backlog.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 8)
    private val attempt: GoogleMailAuthorization.Attempt

    init {
        try {
            attempt = authorization.begin(
                URI("http://127.0.0.1:${server.address.port}/${UUID.randomUUID()}"),
                loginHint,
            )
            server.executor = executor
            server.createContext("/", ::receive)
            server.start()
            // Completion of any kind, including the TimeoutException after ten minutes, calls
            // close, so the server is stopped once the sign-in settles.
            result.orTimeout(10, TimeUnit.MINUTES).whenComplete { _, _ -> close() }
        } catch (failure: Exception) {
            // Releases the already bound socket and the executor, because a failed constructor
            // returns no object whose close could do it.
            server.stop(0)
            executor.shutdownNow()
            throw failure
        }
    }

    val authorizationUri: URI get() = attempt.authorizationUri()
    internal val redirectUri: URI get() = attempt.redirectUri()

    suspend fun awaitTokens(): GoogleMailAuthorization.Tokens = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { close() }
        // Every failure, including timeout and close, reaches the caller as an IOException
        // wrapping the cause.
        result.whenComplete { tokens, failure ->
            if (failure == null) continuation.resume(tokens) else continuation.resumeWithException(
                IOException("Google-Anmeldung beendet oder fehlgeschlagen.", failure),
            )
        }
    }

    private fun receive(exchange: HttpExchange) {
        exchange.use {
            // Rejects non-GET requests, targets over 16,384 ASCII characters, absolute-form
            // targets, and any Host header other than the exact loopback address and port.
            if (exchange.requestMethod != "GET" ||
                exchange.requestURI.toASCIIString().length > 16_384 ||
                exchange.requestURI.isAbsolute ||
                exchange.requestHeaders.getFirst("Host") != "127.0.0.1:${server.address.port}"
            ) {
                return respond(exchange, 400, "Ungültige Anfrage.")
            }
            try {
                val callback = URI("http://127.0.0.1:${server.address.port}${exchange.requestURI.toASCIIString()}")
                val tokens = authorization.complete(attempt, callback)
                respond(exchange, 200, "Anmeldung bestätigt. Du kannst dieses Fenster schließen und zu MOrga zurückkehren.")
                // The response goes out before result completes, because completion triggers
                // close, which stops the server.
                result.complete(tokens)
            } catch (invalid: GoogleMailAuthorization.InvalidCallback) {
                // A callback that belongs to another attempt leaves result pending, so a later
                // valid redirect can still finish the sign-in.
                respond(exchange, 400, "Diese Antwort gehört nicht zur laufenden Anmeldung.")
            } catch (failure: Exception) {
                // respond may throw on a broken exchange, and runCatching ensures result is still
                // failed, which then closes the sign-in.
                runCatching { respond(exchange, 400, "Anmeldung nicht abgeschlossen. Bitte zu MOrga zurückkehren.") }
                result.completeExceptionally(IOException("Google-Anmeldung nicht abgeschlossen."))
            }
        }
    }

    private fun respond(exchange: HttpExchange, status: Int, message: String) {
        val body = message.toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
        exchange.responseHeaders.set("Cache-Control", "no-store")
        exchange.responseHeaders.set("Content-Security-Policy", "default-src 'none'; frame-ancestors 'none'")
        exchange.responseHeaders.set("X-Content-Type-Options", "nosniff")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    override fun close() {
        // compareAndSet makes close idempotent: failing result here calls close again through
        // whenComplete, and that second call returns at once.
        if (!closed.compareAndSet(false, true)) return
        attempt.close()
        result.completeExceptionally(IOException("Google-Anmeldung abgebrochen."))
        server.stop(0)
        executor.shutdownNow()
    }
}
