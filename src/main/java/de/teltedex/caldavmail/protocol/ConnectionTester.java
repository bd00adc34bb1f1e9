/*
 * Runs login and reachability checks against the IMAP, SMTP and CalDAV servers described by a
 * ConnectionSettings and turns each outcome into a ConnectionCheck. test calls the three checks
 * one after another. Each goes through checked, which converts thrown exceptions into failure
 * results, so one failing server does not stop the others from being tested. The mail checks
 * create and connect a store or transport through ImapTransport and SmtpTransport, then close it
 * in a finally block. The CalDAV check sends a single PROPFIND through this instance's OkHttp
 * client.
 */
package de.teltedex.caldavmail.protocol;

import jakarta.mail.AuthenticationFailedException;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.Transport;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.Properties;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Performs IMAP, SMTP, and CalDAV diagnostics for the given settings.
 */
public final class ConnectionTester {
    /**
     * Connect and read timeout in milliseconds for the IMAP properties and the HTTP client; it is
     * also handed to SmtpTransport.create.
     */
    private static final int IO_TIMEOUT_MS = 20_000;
    private static final MediaType XML = MediaType.get("application/xml; charset=utf-8");
    /**
     * Asks for the resource type, the current principal, the calendar home and the scheduling
     * inbox and outbox URLs. testCalDav searches the reply for the last two names.
     */
    private static final String CAPABILITY_BODY =
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<d:propfind xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\">"
                    + "<d:prop><d:resourcetype/><d:current-user-principal/>"
                    + "<c:calendar-home-set/><c:schedule-inbox-URL/>"
                    + "<c:schedule-outbox-URL/></d:prop></d:propfind>";

    /**
     * Connect and read each allow 20 seconds, but a whole CalDAV call is capped at 30 seconds.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
            .readTimeout(Duration.ofMillis(IO_TIMEOUT_MS))
            .callTimeout(Duration.ofSeconds(30))
            .build();

    /**
     * Runs the checks in sequence. An exception in one becomes a failure result, and the next
     * check still runs.
     */
    public ConnectionTestReport test(ConnectionSettings settings) {
        ConnectionCheck imap = checkImap(settings);
        ConnectionCheck smtp = checkSmtp(settings);
        ConnectionCheck calDav = checked(() -> testCalDav(settings));
        return new ConnectionTestReport(imap, smtp, calDav);
    }

    public ConnectionCheck checkImap(ConnectionSettings settings) {
        return checked(() -> testImap(settings));
    }

    public ConnectionCheck checkSmtp(ConnectionSettings settings) {
        return checked(() -> testSmtp(settings));
    }

    /**
     * store stays null if creation throws, so the finally block only closes something that exists.
     */
    private ConnectionCheck testImap(ConnectionSettings settings) throws Exception {
        Store store = null;
        try {
            Session session = Session.getInstance(mailProperties());
            store = ImapTransport.create(session, settings);
            ImapTransport.connect(store, settings);
            return ConnectionCheck.success("IMAP-Anmeldung erfolgreich.");
        } finally {
            closeQuietly(store);
        }
    }

    private ConnectionCheck testSmtp(ConnectionSettings settings) throws Exception {
        Transport transport = null;
        try {
            transport = SmtpTransport.create(settings, IO_TIMEOUT_MS);
            SmtpTransport.connect(transport, settings);
            return ConnectionCheck.success("SMTP-Anmeldung erfolgreich.");
        } finally {
            closeQuietly(transport);
        }
    }

    /**
     * An empty URL gives a failure with no network traffic; ConnectionSettings stores blank input
     * as "".
     */
    private ConnectionCheck testCalDav(ConnectionSettings settings) throws Exception {
        if (settings.getCalendarUrl().isEmpty()) {
            return ConnectionCheck.failure("Die vollständige CalDAV-Kalender-URL fehlt.");
        }

        // Depth 0 limits the PROPFIND to the URL itself, and the calendar credentials are sent as
        // HTTP Basic.
        Request request = new Request.Builder()
                .url(settings.getCalendarUrl())
                .header("Authorization", Credentials.basic(
                        settings.getCalendarUsername(), settings.getCalendarPassword()))
                .header("Depth", "0")
                .method("PROPFIND", RequestBody.create(CAPABILITY_BODY, XML))
                .build();

        // try-with-resources closes the response for every status, including failures.
        try (Response response = httpClient.newCall(request).execute()) {
            int status = response.code();
            String body = response.body() == null ? "" : response.body().string();
            // Any 2xx status, including 207 Multi-Status, counts as reachable. Scheduling support
            // is found by a plain substring search of the body, not by parsing the XML.
            if (status >= 200 && status < 300) {
                boolean scheduling = body.contains("schedule-inbox-URL")
                        || body.contains("schedule-outbox-URL");
                String detail = scheduling
                        ? "CalDAV erreichbar; serverseitige Terminplanung erkannt."
                        : "CalDAV erreichbar; Kalenderressource bestätigt.";
                return ConnectionCheck.success(detail, status);
            }
            // 401 and 403 count as rejected credentials. Every other status is reported with its
            // number.
            if (status == 401 || status == 403) {
                return ConnectionCheck.failure("CalDAV-Anmeldung abgelehnt.", status);
            }
            return ConnectionCheck.failure(
                    "CalDAV antwortet mit HTTP " + status + ". Bitte Kalender-URL prüfen.", status);
        }
    }

    /**
     * Turns SSL on for the imaps protocol and sets both its connection and read timeouts to 20
     * seconds.
     */
    private static Properties mailProperties() {
        Properties properties = new Properties();
        properties.put("mail.imaps.ssl.enable", "true");
        properties.put("mail.imaps.connectiontimeout", String.valueOf(IO_TIMEOUT_MS));
        properties.put("mail.imaps.timeout", String.valueOf(IO_TIMEOUT_MS));
        return properties;
    }

    /**
     * The three specific exception types get fixed messages. Everything else, including runtime
     * exceptions, falls through to the last catch and goes through publicMessage.
     */
    private static ConnectionCheck checked(CheckedOperation operation) {
        try {
            return operation.run();
        } catch (AuthenticationFailedException exception) {
            return ConnectionCheck.failure("Anmeldung abgelehnt. Benutzername und Passwort prüfen.");
        } catch (SocketTimeoutException exception) {
            return ConnectionCheck.failure("Zeitüberschreitung beim Verbindungsaufbau.");
        } catch (SSLHandshakeException exception) {
            return ConnectionCheck.failure("Die TLS-Verbindung konnte nicht sicher aufgebaut werden.");
        } catch (Exception exception) {
            return ConnectionCheck.failure(publicMessage(exception));
        }
    }

    /**
     * Falls back to the exception's simple class name when there is no message. "password=abc&x"
     * becomes "password=***&x", and text longer than 180 characters is cut to 180 plus an
     * ellipsis.
     */
    private static String publicMessage(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception.getClass().getSimpleName();
        }
        // Defensive scrubbing for protocol errors that may contain credentials.
        message = message.replaceAll("(?i)(password|passwort)=[^&\\s]+", "$1=***");
        return message.length() <= 180 ? message : message.substring(0, 180) + "…";
    }

    /**
     * Only closes a store that is still connected; an exception while closing is swallowed.
     */
    private static void closeQuietly(Store store) {
        try {
            if (store != null && store.isConnected()) store.close();
        } catch (Exception ignored) {
            // Closing errors do not affect the check result.
        }
    }

    private static void closeQuietly(Transport transport) {
        try {
            if (transport != null && transport.isConnected()) transport.close();
        } catch (Exception ignored) {
            // Closing errors do not affect the check result.
        }
    }

    /**
     * Lets lambdas throw checked exceptions, which checked then maps to failure results.
     */
    @FunctionalInterface
    private interface CheckedOperation {
        ConnectionCheck run() throws Exception;
    }
}
