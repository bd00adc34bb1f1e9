/*
 * Serves registered HTML documents and named render images over HTTP on a loopback socket that
 * starts lazily with the first read of baseUrl. Documents live in an access-ordered cache keyed by
 * SHA-256 hex and bounded by count and bytes. Leases raise a per-id user count that keeps an entry
 * from eviction until the last release. Each connection is answered on a pool thread and then
 * closed.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.WindowsStorageEnvironment
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Serves inline message render resources through a loopback-only, per-process
 * capability path.
 */
internal object DesktopRenderResourceServer {
    /**
     * Random per-process path segment; requests whose path does not start with it get 404.
     */
    private val accessToken = UUID.randomUUID().toString().replace("-", "")
    private val workerPool = Executors.newFixedThreadPool(6) { task ->
        Thread(task, "morga-render-resource").apply { isDaemon = true }
    }
    /**
     * Access order (true) makes reads in serve move an entry to the end, so iteration starts at
     * the least recently used document.
     */
    private val documents = LinkedHashMap<String, ByteArray>(16, 0.75f, true)
    /**
     * Open lease count per document id; an id is present only while its count is above zero.
     */
    private val documentUsers = LinkedHashMap<String, Int>()
    private var documentBytes = 0L

    private val socket: ServerSocket by lazy {
        val server = ServerSocket(0, 64, InetAddress.getLoopbackAddress())
        Thread({ acceptLoop(server) }, "morga-render-resource-listener").apply {
            isDaemon = true
            start()
        }
        // Closes the listening socket at JVM exit, which makes accept fail and ends the listener
        // loop.
        Runtime.getRuntime().addShutdownHook(Thread({
            runCatching { server.close() }
        }, "morga-render-resource-cleanup"))
        server
    }

    val baseUrl: String get() = "http://127.0.0.1:${socket.localPort}/$accessToken"
    /**
     * Registers without a lease, so the document stays only until trimming evicts it as unleased.
     */
    fun documentUrl(document: String): String = "$baseUrl/document/${registerDocument(document, retained = false)}"

    /** Creates the URL and returns an independently releasable reference in one synchronized step. */
    fun acquireDocument(document: String): DesktopRenderDocumentLease {
        val endpoint = baseUrl
        // Reading baseUrl first starts the server if needed; the user count is raised inside
        // registerDocument's lock, so trimming cannot drop the entry before the lease exists.
        val id = registerDocument(document, retained = true)
        return lease(id, endpoint)
    }

    private fun lease(id: String, endpoint: String): DesktopRenderDocumentLease = DesktopRenderDocumentLease(
        "$endpoint/document/$id",
        retainAction = {
            synchronized(documents) {
                // While any lease for this id is counted, trimming skips the entry; if it is gone,
                // check throws IllegalStateException.
                check(id in documents)
                documentUsers[id] = documentUsers.getValue(id) + 1
                lease(id, endpoint)
            }
        },
        releaseAction = {
            synchronized(documents) {
                val remaining = documentUsers.getValue(id) - 1
                // Removing the id at zero makes it evictable, and trimming then runs with no
                // protected newest id.
                if (remaining == 0) documentUsers.remove(id) else documentUsers[id] = remaining
                trimDocuments()
            }
        },
    )

    private fun registerDocument(document: String, retained: Boolean): String {
        val bytes = document.toByteArray(Charsets.UTF_8)
        // Hex SHA-256 of the UTF-8 bytes, 64 lowercase characters, so identical content maps to
        // one id and one entry.
        val id = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            "%02x".format(it.toInt() and 0xff)
        }
        synchronized(documents) {
            documents.put(id, bytes)?.let { documentBytes -= it.size }
            documentBytes += bytes.size
            if (retained) documentUsers[id] = (documentUsers[id] ?: 0) + 1
            trimDocuments(newest = id)
        }
        return id
    }

    /** Evicts least recently used documents that are neither the newest nor leased. */
    private fun trimDocuments(newest: String? = null) {
        // Example: three 10 MB documents total 30 MB, above 24,000,000 bytes, so the oldest
        // unleased non-newest one is removed, leaving 20 MB and ending the loop.
        while (documents.size > 16 || documents.size > 1 && documentBytes > 24_000_000) {
            // If every remaining entry is leased or newest, trimming stops and the cache stays
            // over its limits.
            val oldest = documents.entries.firstOrNull { it.key != newest && it.key !in documentUsers } ?: return
            documents.remove(oldest.key)
            documentBytes -= oldest.value.size
        }
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val client = runCatching { server.accept() }.getOrNull() ?: return
            workerPool.execute { serve(client) }
        }
    }

    private fun serve(client: Socket) {
        client.use { socket ->
            runCatching {
                // Ten-second read timeout keeps a silent client from holding one of the six pool
                // threads indefinitely.
                socket.soTimeout = 10_000
                val input = socket.getInputStream().bufferedReader(Charsets.US_ASCII)
                // Second space-separated token of the request line; a missing line gives an empty
                // path.
                val path = input.readLine().orEmpty().split(' ').getOrNull(1).orEmpty()
                while (true) {
                    val line = input.readLine() ?: break
                    if (line.isEmpty()) break
                }
                val requestPath = path.substringBefore('?')
                val documentPrefix = "/$accessToken/"
                val resourcePath = requestPath.takeIf { it.startsWith(documentPrefix) }
                    ?.removePrefix(documentPrefix).orEmpty()
                // Only exactly 64 lowercase hex characters are looked up, matching ids made by
                // registerDocument.
                val documentId = resourcePath.takeIf { it.startsWith("document/") }
                    ?.removePrefix("document/")?.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
                val document = documentId?.let { synchronized(documents) { documents[it] } }
                // Any other path under the token must be 1 to 100 of these characters before
                // openRenderImage sees it.
                val resourceKey = resourcePath.takeIf { !it.startsWith("document/") }
                    ?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,100}")) }
                val output = socket.getOutputStream()
                if (document != null) {
                    output.write(("HTTP/1.1 200 OK\r\n" +
                        "Content-Type: text/html; charset=utf-8\r\n" +
                        "Content-Length: ${document.size}\r\n" +
                        "Cache-Control: private, max-age=31536000, immutable\r\n" +
                        "X-Content-Type-Options: nosniff\r\n" +
                        "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
                    output.write(document)
                } else {
                    val resource = resourceKey?.let(WindowsStorageEnvironment::openRenderImage)
                    if (resource == null) {
                        output.write("HTTP/1.1 404 Not Found\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"
                            .toByteArray(Charsets.UTF_8))
                    } else {
                        // No Content-Length is sent here; the body ends when use closes the
                        // socket.
                        resource.input.use { content ->
                            output.write(("HTTP/1.1 200 OK\r\n" +
                                "Content-Type: ${resource.mimeType}\r\n" +
                                "Cache-Control: private, max-age=31536000, immutable\r\n" +
                                "X-Content-Type-Options: nosniff\r\n" +
                                "Connection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
                            content.copyTo(output, 64 * 1024)
                        }
                    }
                }
                output.flush()
            }
        }
    }
}
