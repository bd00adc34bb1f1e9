/*
 * Checks the place search client against a MockWebServer that serves two queued replies in order:
 * a well-formed list with one place, then a list whose geonameid is fractional. The trimmed query
 * is expected as the q parameter. A null region is expected back as an empty string. A two-letter
 * query is expected to return an empty list without any request, and the malformed reply is
 * expected to fail with an IOException.
 */
package de.teltedex.caldavmail.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.Test;

/** The place search of the contact time-zone editor, pointed at a local server instead of places.example. */
class PlaceTimeZoneSearchClientTest {
    @Test
    void searchSendsTheQueryAndReadsThePlaces() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("[{\"geonameid\":\"2950159\",\"name\":\"Berlin\",\"region\":null,"
                    + "\"country\":\"Deutschland\",\"country_code\":\"DE\",\"latitude\":52.52,\"longitude\":13.41,"
                    + "\"timezone\":\"Europe/Berlin\"}]"));
            // The third search call consumes this reply, because the "Be" search before it sends
            // nothing.
            server.enqueue(new MockResponse().setBody("[{\"geonameid\":1.5,\"name\":\"X\",\"country_code\":\"DE\"}]"));
            PlaceTimeZoneSearchClient client = new PlaceTimeZoneSearchClient(server.url("/resources/search_place.php"));

            assertEquals(List.of(new PlaceTimeZoneSearchClient.Place(2950159, "Berlin", "", "Deutschland", "DE", 52.52, 13.41,
                    "Europe/Berlin")), client.search(" Berlin "));
            assertEquals("/resources/search_place.php?q=Berlin", server.takeRequest().getPath());
            // Too short a query sends nothing; a malformed reply fails the search.
            assertEquals(List.of(), client.search("Be"));
            assertThrows(java.io.IOException.class, () -> client.search("Xanten"));
            // A count of two confirms that "Be" never reached the server.
            assertEquals(2, server.getRequestCount());
        }
    }
}
