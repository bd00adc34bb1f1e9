/*
 * Tests CardDavClient against a local HTTPS MockWebServer. Each test queues the server's replies
 * in the order the client sends its requests, calls the client, then checks its result and the
 * recorded requests. Discovery follows the address-book home to list books with their vCard
 * versions, a rejected conditional PUT raises PreconditionFailed, and a sync reply reports removed
 * members even when its XML is pretty-printed.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CardDavClientTest {
    private final MockWebServer server = new MockWebServer();
    private CardDavClient client;

    @BeforeEach
    void start() throws Exception {
        // A self-signed certificate for localhost lets the client connect over real TLS.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        // The second argument turns off tunnel-proxy mode, so the server speaks TLS directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory(), false);
        server.start();
        // The client trusts only this certificate, so its handshake with the mock server succeeds
        // without relaxing certificate checks elsewhere.
        HandshakeCertificates trust = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();
        client = new CardDavClient(new OkHttpClient.Builder()
                .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager()).build());
    }

    @AfterEach
    void stop() throws Exception {
        server.shutdown();
    }

    @Test
    void discoverReadsBooksOfTheHome() throws Exception {
        // First reply: the principal at /u/ names /u/books/ as its address-book home.
        server.enqueue(multistatus("<d:response><d:href>/u/</d:href><d:propstat><d:prop>"
                + "<c:addressbook-home-set><d:href>/u/books/</d:href></c:addressbook-home-set>"
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>"));
        // Second reply: one address-book collection with read privilege and vCard 3.0 and 4.0
        // support; its displayname comes back 404.
        server.enqueue(multistatus("<d:response><d:href>/u/books/work/</d:href><d:propstat><d:prop>"
                + "<d:resourcetype><d:collection/><c:addressbook/></d:resourcetype>"
                + "<d:current-user-privilege-set><d:privilege><d:read/></d:privilege></d:current-user-privilege-set>"
                + "<c:supported-address-data><c:address-data-type content-type=\"text/vcard\" version=\"3.0\"/>"
                + "<c:address-data-type content-type=\"text/vcard\" version=\"4.0\"/></c:supported-address-data>"
                + "</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat>"
                + "<d:propstat><d:prop><d:displayname/></d:prop><d:status>HTTP/1.1 404 Not Found</d:status>"
                + "</d:propstat></d:response>"));

        List<CardDavClient.AddressBook> books = client.discover(server.url("/u/").toString(), "u", "p");

        // With no displayname, the book's name equals its final path segment, "work"; of the two
        // advertised versions, 4.0 goes into the single version field.
        assertEquals(List.of(new CardDavClient.AddressBook(server.url("/u/books/work/").toString(), "work",
                false, "4.0", List.of("3.0", "4.0"))), books);
        // The first recorded request is the home lookup; the second must go to the home path.
        server.takeRequest();
        assertEquals("/u/books/", server.takeRequest().getPath());
    }

    @Test
    void staleEtagFailsThePut() throws Exception {
        // 412 is the server's answer to an If-Match that no longer matches.
        server.enqueue(new MockResponse().setResponseCode(412));

        assertThrows(CardDavClient.PreconditionFailed.class, () -> client.put(
                server.url("/u/books/work/").toString(), "a.vcf", "\"1\"", "BEGIN:VCARD\r\nEND:VCARD\r\n", "u", "p"));
        // The etag given to put is sent unchanged, quotes included, as If-Match.
        assertEquals("\"1\"", server.takeRequest().getHeader("If-Match"));
    }

    @Test
    void aRemovedMemberOfAPrettyPrintedSyncReplyIsReported() throws Exception {
        // Whitespace and a line break inside the status text must not hide the 404 that marks the
        // member as removed.
        server.enqueue(multistatus("\n  <d:response>\n    <d:href>/u/books/work/a.vcf</d:href>\n"
                + "    <d:status>HTTP/1.1 404 Not Found\n    </d:status>\n  </d:response>\n"
                + "  <d:sync-token>https://example.org/sync/2</d:sync-token>\n"));
        server.enqueue(multistatus(""));

        CardDavClient.Changes changes = client.changes(server.url("/u/books/work/").toString(), "u", "p",
                "https://example.org/sync/1");

        assertEquals(List.of("/u/books/work/a.vcf"), changes.removed());
    }

    /**
     * Wraps the given responses in a 207 multistatus that binds the d prefix to DAV: and c to the
     * CardDAV namespace used in the test bodies.
     */
    private static MockResponse multistatus(String responses) {
        return new MockResponse().setResponseCode(207).setBody("<d:multistatus xmlns:d=\"DAV:\" "
                + "xmlns:c=\"urn:ietf:params:xml:ns:carddav\">" + responses + "</d:multistatus>");
    }
}
