package de.teltedex.caldavmail.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Stand-in for the MOrga cloud service (the product's own server, not part of this code), for
 * local runs and tests: an HTTP server on 127.0.0.1 answering at /api/v1/ every call that
 * protocol.MorgaCloudClient makes (paths listed at the top of that class), plus the hosted-DAV
 * endpoints dav-access.php and dav-sync.php in the wire format domain/MorgaHostedDav*.kt expects.
 * Everything is kept in memory while it runs. New accounts get plan "free" and role "user";
 * another plan or role is set only by an admin call (PATCH admin/accounts/{id}) or by the
 * test-only start flags --admin and --plan.
 *
 * <p>It has no CalDAV/CardDAV endpoint for third-party DAV clients, so the hosted-DAV "pending"
 * view (changes made by such clients) stays empty.
 *
 * <pre>
 * java -cp &lt;classes:gson&gt; de.teltedex.caldavmail.stubs.MorgaCloudStandIn 8787 \
 *     [--account email:password] [--admin email:password] [--plan email:plan]
 * </pre>
 */
public final class MorgaCloudStandIn {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final long ACCESS_MILLIS = 15L * 60 * 1000;
    private static final long REFRESH_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final List<String> PLANS = List.of("free", "plus", "abo");
    private static final List<String> ROLES = List.of("user", "manager", "admin");
    private static final List<String> MEMBER_ROLES = List.of("busy", "details", "editor");

    /** Thrown by handlers; becomes {"error": code} with the status. */
    static final class Failure extends RuntimeException {
        final int status;
        final String code;

        Failure(final int status, final String code) {
            super(code);
            this.status = status;
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ state

    static final class Account {
        String id;
        String email;
        String displayName;
        byte[] salt;
        byte[] passwordHash;
        String plan = "free";
        String role = "user";
        boolean active = true;
        final Map<String, String> devices = new LinkedHashMap<>();
        JsonObject vault;
        final Map<String, JsonObject> records = new LinkedHashMap<>();
        long syncRevision;
        long calendarRevision;
        final Map<String, JsonObject> attachments = new HashMap<>();
        final Map<String, List<String>> fileReferences = new HashMap<>();
        JsonObject identity;
        final Map<String, JsonObject> contacts = new TreeMap<>();
        final Inventory inventory = new Inventory();
        final Map<String, Credential> credentials = new LinkedHashMap<>();
        final Map<String, JsonObject> davOperations = new HashMap<>();
        final Map<String, String> cancelledOperations = new HashMap<>();
    }

    static final class Session {
        String userId;
        String deviceId;
        long expiresAt;
    }

    static final class Refresh {
        String userId;
        String deviceId;
        long expiresAt;
    }

    /** What a used refresh token was exchanged for, so a repeated prepared refresh gets the same reply. */
    static final class Replay {
        String nextRefreshToken;
        JsonObject reply;
    }

    static final class Inventory {
        Long inventoryRevision;
        long generation;
        final Map<String, JsonObject> collections = new LinkedHashMap<>();
        final List<JsonObject> memberships = new ArrayList<>();
        final List<String> requiredTeamCalendars = new ArrayList<>();
        final Map<String, JsonObject> receipts = new HashMap<>();
        /** Hosted DAV state per collection id. */
        final Map<String, DavCollection> dav = new HashMap<>();
    }

    static final class DavCollection {
        long davRevision;
        final TreeMap<String, JsonObject> resources = new TreeMap<>();
        final Map<String, JsonObject> files = new HashMap<>();
        final Map<String, List<String>> fileUris = new HashMap<>();
        final Map<String, JsonObject> departures = new LinkedHashMap<>();
    }

    static final class Credential {
        String id;
        String label;
        String username;
        byte[] passwordHash;
        String revokedAt;
        JsonArray scopes;
    }

    static final class TeamCalendar {
        String id;
        String kind;
        String ownerId;
        long keyEpoch;
        long revision;
        String nameMetadata;
        long nameEpoch;
        boolean rotationRequired;
        JsonObject sharedBuffers;
        long bufferRevision;
        JsonObject protectedMetadata;
        final Map<String, Member> members = new LinkedHashMap<>();
        final Map<String, JsonObject> records = new LinkedHashMap<>();
        final Map<String, JsonObject> attachments = new HashMap<>();
        final Map<String, JsonObject> files = new HashMap<>();
        long publicationRevision;
        String publicationDigest = "";
        String originalSource;
    }

    static final class Member {
        String role;
        JsonObject buffers;
        final Map<String, JsonObject> keys = new TreeMap<>();
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Refresh> refreshTokens = new HashMap<>();
    private final Map<String, Replay> usedRefreshTokens = new HashMap<>();
    private final Map<String, TeamCalendar> calendars = new LinkedHashMap<>();
    // Starts from the clock, so a restarted stand-in's texts still outrank what a program cached
    // from an earlier run (a real server keeps its revision).
    private long translationRevision = System.currentTimeMillis();
    private final Map<String, Map<String, String>> translationOverrides = new TreeMap<>();
    private final int port;

    MorgaCloudStandIn(final int port) {
        this.port = port;
    }

    public static void main(final String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: MorgaCloudStandIn <port> [--account e:p] [--admin e:p] [--plan e:plan]");
            System.exit(2);
        }
        final MorgaCloudStandIn server = new MorgaCloudStandIn(Integer.parseInt(args[0]));
        for (int i = 1; i + 1 < args.length; i += 2) {
            final String[] value = args[i + 1].split(":", 2);
            switch (args[i]) {
                case "--account" -> server.register(value[0], value[1], value[0]);
                case "--admin" -> server.register(value[0], value[1], value[0]).role = "admin";
                case "--plan" -> server.accountByEmail(value[0]).plan = planOf(value[1]);
                default -> throw new IllegalArgumentException("Unbekannte Option " + args[i]);
            }
        }
        final HttpServer http = server.start();
        System.out.println("MOrga cloud stand-in on http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1");
    }

    HttpServer start() throws IOException {
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/v1/", this::handle);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.start();
        return http;
    }

    private void handle(final HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            final String method = exchange.getRequestMethod();
            final String path = exchange.getRequestURI().getRawPath().substring("/api/v1/".length());
            final List<String> segments = new ArrayList<>();
            for (final String part : path.split("/")) {
                if (!part.isEmpty()) {
                    segments.add(URLDecoder.decode(part, StandardCharsets.UTF_8));
                }
            }
            final Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            final byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonObject body = new JsonObject();
            if (raw.length > 0) {
                try {
                    body = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8)).getAsJsonObject();
                } catch (RuntimeException invalid) {
                    throw new Failure(400, "invalid_json");
                }
            }
            final String token = bearer(exchange);
            synchronized (this) {
                reply = route(method, segments, query, body, token);
            }
        } catch (Failure failure) {
            status = failure.status;
            final JsonObject error = new JsonObject();
            error.addProperty("error", failure.code);
            reply = error;
        } catch (RuntimeException unexpected) {
            status = 400;
            final JsonObject error = new JsonObject();
            error.addProperty("error", "bad_request");
            reply = error;
        }
        final byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if ("HEAD".equals(exchange.getRequestMethod()) || bytes.length == 0) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private JsonElement route(
            final String method, final List<String> path, final Map<String, String> query, final JsonObject body,
            final String token) {
        final String first = path.isEmpty() ? "" : path.get(0);
        final String route = method + " " + String.join("/", path);
        switch (route) {
            case "POST auth/register": return register(body);
            case "POST auth/login": return login(body);
            case "POST auth/refresh": return refresh(body);
            case "GET translations": return translations();
            default: break;
        }
        final Session session = session(token);
        final Account account = accounts.get(session.userId);
        switch (route) {
            case "POST auth/logout": return logout(session, body);
            case "POST account/delete": return deleteAccount(account, body);
            case "GET account/membership": return membership(account);
            case "GET account/devices": return devices(account);
            case "GET admin/translations": requireStaff(account); return translations();
            case "PUT admin/translations": requireStaff(account); return updateTranslation(body);
            case "GET admin/accounts": requireStaff(account); return adminAccounts();
            case "GET vault": return getVault(account);
            case "POST vault": return createVault(account, body);
            case "PUT vault": return updateVault(account, body);
            case "GET sync/records": return syncRecords(account, query);
            case "POST sync/records": return pushRecords(account, body.getAsJsonArray("changes"), null);
            case "POST sync/calendar": return pushRecords(account, body.getAsJsonArray("changes"),
                    body.get("expected_calendar_revision").getAsLong());
            case "POST sync/file-references": return fileReferences(account, body);
            case "GET inventory": return inventory(account);
            case "POST inventory/collections": return submitInventory(account, body, "register");
            case "PUT inventory": return submitInventory(account, body, "full");
            case "POST inventory/teams": return submitInventory(account, body, "teams");
            case "GET team-identity": return ownIdentity(account);
            case "PUT team-identity": return putIdentity(account, body);
            case "GET team-identities": return lookupIdentity(query);
            case "GET team-contacts": return contacts(account);
            case "PUT team-contacts": return putContact(account, body);
            case "GET team-calendars": return listCalendars(account, "1".equals(query.get("owned")));
            case "POST team-calendars": return createCalendar(account, body);
            case "POST team-originals": return teamWrite(account, body).get("reply").getAsJsonObject();
            case "GET dav-access.php": return davAccess(account);
            case "POST dav-access.php": return davAccessAction(account, body);
            case "GET dav-sync.php": return davSyncView(account, query);
            case "POST dav-sync.php": return davSyncAction(account, body);
            case "GET dav/records": return davRecords(account, query);
            case "GET dav/files": return davFile(account, query, null);
            case "PUT dav/files": return davFile(account, query, body);
            case "GET dav/team": return davTeam(account, query);
            case "GET dav/team-files": return davTeamFile(account, query, null);
            case "PUT dav/team-files": return davTeamFile(account, query, body);
            default: break;
        }
        if (first.equals("admin") && path.size() == 3 && path.get(1).equals("accounts") && method.equals("PATCH")) {
            return updateAdminAccount(account, path.get(2), body);
        }
        if (first.equals("attachments") && path.size() == 2) {
            return attachment(account.attachments, method, path.get(1), body);
        }
        if (first.equals("team-calendars") && path.size() >= 2) {
            return teamCalendarRoute(account, method, path, query, body);
        }
        throw new Failure(404, "not_found");
    }

    // ------------------------------------------------------------------ accounts and sessions

    private Account register(final String email, final String password, final String displayName) {
        if (email == null || !email.contains("@") || password == null || password.length() < 8) {
            throw new Failure(400, "invalid_registration");
        }
        if (accountByEmailOrNull(email) != null) {
            throw new Failure(409, "account_exists");
        }
        final Account account = new Account();
        account.id = UUID.randomUUID().toString();
        account.email = email.trim();
        account.displayName = displayName == null || displayName.isBlank() ? email.trim() : displayName.trim();
        account.salt = random(16);
        account.passwordHash = hash(password, account.salt);
        accounts.put(account.id, account);
        return account;
    }

    private JsonElement register(final JsonObject body) {
        final Account account = register(text(body, "email"), text(body, "password"), optText(body, "display_name"));
        final JsonObject reply = new JsonObject();
        reply.addProperty("user_id", account.id);
        return reply;
    }

    private JsonElement login(final JsonObject body) {
        final Account account = accountByEmailOrNull(text(body, "email"));
        if (account == null || !account.active
                || !MessageDigest.isEqual(account.passwordHash, hash(text(body, "password"), account.salt))) {
            throw new Failure(401, "invalid_credentials");
        }
        String deviceId = optText(body, "device_id");
        if (deviceId == null || !account.devices.containsKey(deviceId)) {
            deviceId = UUID.randomUUID().toString();
        }
        account.devices.put(deviceId, optText(body, "device_name") + " (" + optText(body, "platform") + ", "
                + optText(body, "app_version") + ")");
        final JsonObject reply = tokens(account.id, deviceId, token());
        reply.addProperty("user_id", account.id);
        reply.addProperty("email", account.email);
        reply.addProperty("display_name", account.displayName);
        reply.addProperty("device_id", deviceId);
        reply.addProperty("account_plan", account.plan);
        return reply;
    }

    private JsonObject tokens(final String userId, final String deviceId, final String refreshToken) {
        final long now = System.currentTimeMillis();
        final Session session = new Session();
        session.userId = userId;
        session.deviceId = deviceId;
        session.expiresAt = now + ACCESS_MILLIS;
        final String access = token();
        sessions.put(access, session);
        final Refresh refresh = new Refresh();
        refresh.userId = userId;
        refresh.deviceId = deviceId;
        refresh.expiresAt = now + REFRESH_MILLIS;
        refreshTokens.put(refreshToken, refresh);
        final JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("refresh_token", refreshToken);
        reply.addProperty("access_expires_at", session.expiresAt);
        reply.addProperty("refresh_expires_at", refresh.expiresAt);
        return reply;
    }

    /**
     * Rotates the refresh token. With next_refresh_token the client names the new one, and a
     * repeat of the same pair after a lost reply gets the same tokens again.
     */
    private JsonElement refresh(final JsonObject body) {
        final String old = text(body, "refresh_token");
        final String next = optText(body, "next_refresh_token");
        final Refresh current = refreshTokens.remove(old);
        if (current == null) {
            final Replay replay = usedRefreshTokens.get(old);
            if (replay != null && next != null && next.equals(replay.nextRefreshToken)
                    && refreshTokens.containsKey(next)) {
                return replay.reply;
            }
            throw new Failure(401, "invalid_refresh_token");
        }
        if (current.expiresAt < System.currentTimeMillis() || !accounts.containsKey(current.userId)) {
            throw new Failure(401, "invalid_refresh_token");
        }
        if (next != null && (next.length() < 32 || refreshTokens.containsKey(next) || usedRefreshTokens.containsKey(next))) {
            refreshTokens.put(old, current);
            throw new Failure(400, "invalid_next_refresh_token");
        }
        final JsonObject reply = tokens(current.userId, current.deviceId, next == null ? token() : next);
        if (next != null) {
            final Replay replay = new Replay();
            replay.nextRefreshToken = next;
            replay.reply = reply;
            usedRefreshTokens.put(old, replay);
        }
        return reply;
    }

    private Session session(final String token) {
        final Session session = token == null ? null : sessions.get(token);
        if (session == null || session.expiresAt < System.currentTimeMillis()
                || !accounts.containsKey(session.userId) || !accounts.get(session.userId).active) {
            throw new Failure(401, "invalid_token");
        }
        return session;
    }

    private JsonElement logout(final Session session, final JsonObject body) {
        sessions.values().removeIf(other -> other == session);
        final Refresh refresh = refreshTokens.get(optText(body, "refresh_token"));
        if (refresh != null && refresh.userId.equals(session.userId)) {
            refreshTokens.remove(optText(body, "refresh_token"));
        }
        return null;
    }

    private JsonElement deleteAccount(final Account account, final JsonObject body) {
        if (!MessageDigest.isEqual(account.passwordHash, hash(text(body, "password"), account.salt))) {
            throw new Failure(403, "account_password_incorrect");
        }
        accounts.remove(account.id);
        sessions.values().removeIf(session -> session.userId.equals(account.id));
        refreshTokens.values().removeIf(refresh -> refresh.userId.equals(account.id));
        calendars.values().removeIf(calendar -> calendar.ownerId.equals(account.id));
        for (final TeamCalendar calendar : calendars.values()) {
            if (calendar.members.remove(account.id) != null) {
                calendar.rotationRequired = true;
            }
        }
        final JsonObject reply = new JsonObject();
        reply.addProperty("deleted", true);
        return reply;
    }

    private JsonElement membership(final Account account) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("plan", account.plan);
        reply.addProperty("role", account.role);
        reply.addProperty("user_id", account.id);
        return reply;
    }

    private JsonElement devices(final Account account) {
        final JsonObject reply = new JsonObject();
        final JsonArray ids = new JsonArray();
        account.devices.keySet().forEach(ids::add);
        reply.add("device_ids", ids);
        return reply;
    }

    // ------------------------------------------------------------------ translations and admin

    private JsonElement translations() {
        final JsonObject reply = new JsonObject();
        reply.addProperty("revision", translationRevision);
        // Overrides and catalogs go out language -> key -> text; a catalog is the program's bundled
        // texts of that language with the overrides laid over them.
        final JsonObject overrides = new JsonObject();
        final JsonObject catalogs = new JsonObject();
        for (final String code : List.of("de", "en")) {
            final JsonObject catalog = bundledCatalog(code);
            final JsonObject byKey = new JsonObject();
            translationOverrides.forEach((key, values) -> {
                if (values.containsKey(code)) {
                    byKey.addProperty(key, values.get(code));
                    catalog.addProperty(key, values.get(code));
                }
            });
            overrides.add(code, byKey);
            catalogs.add(code, catalog);
        }
        reply.add("overrides", overrides);
        reply.add("catalogs", catalogs);
        final JsonArray languages = new JsonArray();
        languages.add(language("de", "Deutsch", "\uD83C\uDDE9\uD83C\uDDEA"));
        languages.add(language("en", "English", "\uD83C\uDDEC\uD83C\uDDE7"));
        reply.add("languages", languages);
        reply.add("packs", new JsonObject());
        return reply;
    }

    // The program's own catalog of a language, read from the class path it runs with.
    private static JsonObject bundledCatalog(final String code) {
        try (InputStream in = MorgaCloudStandIn.class.getResourceAsStream("/translations/" + code + ".json")) {
            return in == null ? new JsonObject()
                    : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final IOException problem) {
            return new JsonObject();
        }
    }

    private static JsonObject language(final String code, final String label, final String flag) {
        final JsonObject item = new JsonObject();
        item.addProperty("code", code);
        item.addProperty("label", label);
        item.addProperty("flag", flag);
        item.addProperty("direction", "ltr");
        return item;
    }

    private JsonElement updateTranslation(final JsonObject body) {
        if (body.get("revision").getAsLong() != translationRevision) {
            throw new Failure(409, "translation_conflict");
        }
        final String key = text(body, "key");
        final JsonElement values = body.get("values");
        if (values == null || values.isJsonNull()) {
            translationOverrides.remove(key);
        } else {
            final Map<String, String> byLanguage = new TreeMap<>();
            for (final Map.Entry<String, JsonElement> entry : values.getAsJsonObject().entrySet()) {
                byLanguage.put(entry.getKey(), entry.getValue().getAsString());
            }
            translationOverrides.put(key, byLanguage);
        }
        translationRevision++;
        return translations();
    }

    private static void requireStaff(final Account account) {
        if (!account.role.equals("admin") && !account.role.equals("manager")) {
            throw new Failure(403, "admin_required");
        }
    }

    private JsonElement adminAccounts() {
        final JsonArray list = new JsonArray();
        accounts.values().forEach(account -> list.add(adminJson(account)));
        final JsonObject reply = new JsonObject();
        reply.add("accounts", list);
        return reply;
    }

    private static JsonObject adminJson(final Account account) {
        final JsonObject item = new JsonObject();
        item.addProperty("id", account.id);
        item.addProperty("email", account.email);
        item.addProperty("display_name", account.displayName);
        item.addProperty("role", account.role);
        item.addProperty("plan", account.plan);
        item.addProperty("verified_active", account.active);
        return item;
    }

    /** Managers may change plans; only admins change roles, and nobody their own role. */
    private JsonElement updateAdminAccount(final Account caller, final String id, final JsonObject body) {
        requireStaff(caller);
        final Account target = accounts.get(id);
        if (target == null) {
            throw new Failure(404, "account_not_found");
        }
        if (!target.active) {
            throw new Failure(409, "admin_target_inactive");
        }
        if (!target.role.equals(optText(body, "role")) || !target.plan.equals(optText(body, "plan"))) {
            throw new Failure(409, "admin_access_conflict");
        }
        final String newRole = optText(body, "new_role");
        final String newPlan = optText(body, "new_plan");
        if (newRole != null) {
            if (!caller.role.equals("admin")) {
                throw new Failure(403, "admin_role_conflict");
            }
            if (target == caller) {
                throw new Failure(409, "admin_self_role");
            }
            if (!ROLES.contains(newRole)) {
                throw new Failure(400, "invalid_role");
            }
        }
        if (newPlan != null) {
            planOf(newPlan);
        }
        if (newRole != null) {
            target.role = newRole;
        }
        if (newPlan != null) {
            target.plan = newPlan;
        }
        return adminJson(target);
    }

    private static String planOf(final String plan) {
        if (!PLANS.contains(plan)) {
            throw new Failure(400, "invalid_plan");
        }
        return plan;
    }

    // ------------------------------------------------------------------ vault and sync

    private JsonElement getVault(final Account account) {
        if (account.vault == null) {
            throw new Failure(404, "vault_not_found");
        }
        return account.vault;
    }

    private JsonElement createVault(final Account account, final JsonObject body) {
        if (account.vault != null) {
            throw new Failure(409, "vault_exists");
        }
        final JsonObject vault = new JsonObject();
        vault.add("cipher", body.getAsJsonObject("cipher"));
        vault.addProperty("revision", 1L);
        vault.addProperty("updated_at", Instant.now().toString());
        final JsonArray wrappings = new JsonArray();
        wrappings.add(body.getAsJsonObject("key_wrapping"));
        vault.add("key_wrappings", wrappings);
        account.vault = vault;
        return revisionReply(1L);
    }

    private JsonElement updateVault(final Account account, final JsonObject body) {
        if (account.vault == null) {
            throw new Failure(404, "vault_not_found");
        }
        final long revision = account.vault.get("revision").getAsLong();
        if (body.get("expected_revision").getAsLong() != revision) {
            throw new Failure(409, "vault_revision_conflict");
        }
        final JsonObject cipher = body.getAsJsonObject("cipher");
        if (!cipher.get("vault_id").getAsString()
                .equals(account.vault.getAsJsonObject("cipher").get("vault_id").getAsString())) {
            throw new Failure(409, "vault_id_mismatch");
        }
        account.vault.add("cipher", cipher);
        account.vault.addProperty("revision", revision + 1);
        account.vault.addProperty("updated_at", Instant.now().toString());
        return revisionReply(revision + 1);
    }

    private JsonElement syncRecords(final Account account, final Map<String, String> query) {
        final long since = Long.parseLong(query.getOrDefault("since", "0"));
        final int limit = Math.max(1, Math.min(500, Integer.parseInt(query.getOrDefault("limit", "100"))));
        final List<JsonObject> newer = account.records.values().stream()
                .filter(record -> record.get("revision").getAsLong() > since)
                .sorted(Comparator.comparingLong(record -> record.get("revision").getAsLong()))
                .toList();
        final JsonArray page = new JsonArray();
        newer.stream().limit(limit).forEach(record -> page.add(publicRecord(record)));
        final JsonObject reply = new JsonObject();
        reply.add("records", page);
        reply.addProperty("current_revision", account.syncRevision);
        reply.addProperty("has_more", newer.size() > limit);
        reply.addProperty("calendar_atomic_upload", true);
        return reply;
    }

    /**
     * Applies every change or none: each must expect the record's current revision (0 for a new
     * one); with expectedCalendar the calendar revision must also be unchanged.
     */
    private JsonObject pushRecords(final Account account, final JsonArray changes, final Long expectedCalendar) {
        if (expectedCalendar != null && expectedCalendar != account.calendarRevision) {
            throw new Failure(409, "calendar_revision_conflict");
        }
        final List<JsonObject> rows = new ArrayList<>();
        final java.util.Set<String> keys = new java.util.HashSet<>();
        for (final JsonElement element : changes) {
            final JsonObject change = element.getAsJsonObject();
            final String key = recordKey(text(change, "type"), text(change, "id"));
            if (!keys.add(key)) {
                throw new Failure(400, "duplicate_record");
            }
            final JsonObject current = account.records.get(key);
            final long revision = current == null ? 0L : current.get("revision").getAsLong();
            if (change.get("expected_revision").getAsLong() != revision) {
                throw new Failure(409, "sync_conflict");
            }
            final boolean deleted = change.get("deleted").getAsBoolean();
            if (!deleted && (change.get("cipher") == null || change.get("cipher").isJsonNull())) {
                throw new Failure(400, "cipher_missing");
            }
            rows.add(change);
        }
        final JsonArray applied = new JsonArray();
        for (final JsonObject change : rows) {
            final String type = text(change, "type");
            final String key = recordKey(type, text(change, "id"));
            final JsonObject previous = account.records.get(key);
            final long revision = ++account.syncRevision;
            final JsonObject record = new JsonObject();
            record.addProperty("type", type);
            record.addProperty("id", text(change, "id"));
            record.addProperty("revision", revision);
            final boolean deleted = change.get("deleted").getAsBoolean();
            record.addProperty("deleted", deleted);
            record.add("cipher", deleted ? JsonNull.INSTANCE : change.get("cipher"));
            record.addProperty("format_version", change.get("format_version").getAsInt());
            final String collection = optText(change, "collection_id");
            record.addProperty("collection_id", collection);
            if (change.has("file_ids") && !change.get("file_ids").isJsonNull()) {
                record.add("file_ids", change.get("file_ids"));
            }
            final String before = previous == null ? null : optText(previous, "collection_id");
            if (before != null && (deleted || !before.equals(collection))) {
                final DavCollection dav = account.inventory.dav.get(before);
                if (dav != null && (type.equals("contact.card") || type.equals("calendar.event"))) {
                    final JsonObject departure = new JsonObject();
                    departure.addProperty("type", type);
                    departure.addProperty("id", text(change, "id"));
                    departure.addProperty("revision", revision);
                    dav.departures.remove(key);
                    dav.departures.put(key, departure);
                }
            }
            account.records.put(key, record);
            if (type.startsWith("calendar.")) {
                account.calendarRevision = revision;
            }
            final JsonObject confirmation = new JsonObject();
            confirmation.addProperty("type", type);
            confirmation.addProperty("id", text(change, "id"));
            confirmation.addProperty("revision", revision);
            confirmation.addProperty("deleted", deleted);
            confirmation.add("cipher", JsonNull.INSTANCE);
            confirmation.addProperty("format_version", record.get("format_version").getAsInt());
            confirmation.addProperty("collection_id", collection);
            applied.add(confirmation);
        }
        final JsonObject reply = new JsonObject();
        reply.add("applied", applied);
        reply.addProperty("current_revision", account.syncRevision);
        return reply;
    }

    private static JsonObject publicRecord(final JsonObject record) {
        final JsonObject copy = record.deepCopy();
        copy.remove("file_ids");
        return copy;
    }

    private JsonElement fileReferences(final Account account, final JsonObject body) {
        final String collection = text(body, "collection_id");
        for (final JsonElement element : body.getAsJsonArray("records")) {
            final JsonObject change = element.getAsJsonObject();
            final List<String> files = new ArrayList<>();
            if (change.has("file_ids") && !change.get("file_ids").isJsonNull()) {
                change.getAsJsonArray("file_ids").forEach(id -> files.add(id.getAsString()));
            }
            for (final String id : files) {
                if (!account.attachments.containsKey(id)) {
                    throw new Failure(409, "file_not_found");
                }
            }
            account.fileReferences.put(collection + "\u0000" + recordKey(text(change, "type"), text(change, "id")), files);
        }
        return null;
    }

    private static JsonElement attachment(
            final Map<String, JsonObject> store, final String method, final String id, final JsonObject body) {
        switch (method) {
            case "HEAD", "GET" -> {
                final JsonObject cipher = store.get(id);
                if (cipher == null) {
                    throw new Failure(404, "file_not_found");
                }
                return method.equals("HEAD") ? null : cipher;
            }
            case "PUT" -> {
                if (!id.equals(text(body, "vault_id"))) {
                    throw new Failure(400, "file_id_mismatch");
                }
                final JsonObject existing = store.get(id);
                if (existing != null && !existing.equals(body)) {
                    throw new Failure(409, "file_exists");
                }
                store.put(id, body);
                return null;
            }
            default -> throw new Failure(405, "method_not_allowed");
        }
    }

    // ------------------------------------------------------------------ inventory

    private JsonElement inventory(final Account account) {
        if (account.plan.equals("free")) {
            throw new Failure(404, "feature_unavailable");
        }
        final Inventory inventory = account.inventory;
        final JsonObject reply = new JsonObject();
        reply.addProperty("version", 1);
        if (inventory.inventoryRevision == null) {
            reply.add("inventory_revision", JsonNull.INSTANCE);
        } else {
            reply.addProperty("inventory_revision", inventory.inventoryRevision);
        }
        reply.addProperty("generation", inventory.generation);
        reply.addProperty("record_revision", account.syncRevision);
        final JsonArray collections = new JsonArray();
        inventory.collections.values().forEach(collections::add);
        reply.add("collections", collections);
        final JsonArray required = new JsonArray();
        inventory.requiredTeamCalendars.forEach(required::add);
        reply.add("required_team_calendars", required);
        return reply;
    }

    /**
     * register adds or updates collections, full replaces them, teams recomputes the team
     * calendars the account must keep; an operation id seen before returns its first receipt.
     */
    private JsonElement submitInventory(final Account account, final JsonObject body, final String kind) {
        if (account.plan.equals("free")) {
            throw new Failure(404, "feature_unavailable");
        }
        final Inventory inventory = account.inventory;
        final String operation = text(body, "operation_id");
        final JsonObject known = inventory.receipts.get(operation);
        if (known != null) {
            final JsonObject replay = known.deepCopy();
            replay.addProperty("replayed", true);
            return replay;
        }
        if (body.get("expected_record_revision").getAsLong() != account.syncRevision
                || body.get("expected_generation").getAsLong() != inventory.generation) {
            throw new Failure(409, "inventory_conflict");
        }
        // Every accepted submission starts the next generation; the receipt names the record
        // revision it was made against (domain/MorgaOwnedInventoryOperations.kt validates both).
        inventory.generation++;
        if (kind.equals("full")) {
            final Map<String, JsonObject> kept = new LinkedHashMap<>(inventory.collections);
            inventory.collections.clear();
            inventory.memberships.clear();
            mergeCollections(inventory, body, kept);
        } else if (kind.equals("register")) {
            mergeCollections(inventory, body, inventory.collections);
        }
        inventory.requiredTeamCalendars.clear();
        for (final TeamCalendar calendar : calendars.values()) {
            if (calendar.members.containsKey(account.id) && calendar.kind.equals("team")) {
                inventory.requiredTeamCalendars.add(calendar.id);
            }
        }
        inventory.inventoryRevision = account.syncRevision;
        final JsonObject receipt = new JsonObject();
        receipt.addProperty("inventory_revision", inventory.inventoryRevision);
        receipt.addProperty("generation", inventory.generation);
        receipt.addProperty("collection_count", inventory.collections.size());
        receipt.addProperty("membership_count", inventory.memberships.size());
        receipt.addProperty("replayed", false);
        inventory.receipts.put(operation, receipt);
        return receipt;
    }

    private static void mergeCollections(
            final Inventory inventory, final JsonObject body, final Map<String, JsonObject> previous) {
        for (final JsonElement element : body.getAsJsonArray("collections")) {
            final JsonObject definition = element.getAsJsonObject();
            final String id = text(definition, "id");
            final JsonObject before = previous.get(id);
            final JsonObject collection = new JsonObject();
            collection.addProperty("id", id);
            collection.addProperty("kind", text(definition, "kind"));
            collection.addProperty("origin", text(definition, "origin"));
            collection.addProperty("revision", before == null ? 1L : before.get("revision").getAsLong() + 1);
            collection.addProperty("deleted", definition.get("deleted").getAsBoolean());
            collection.addProperty("key_epoch", before == null ? 1L : before.get("key_epoch").getAsLong());
            collection.addProperty("dav_enabled", before != null && before.get("dav_enabled").getAsBoolean());
            collection.addProperty("team_calendar_id", optText(definition, "team_calendar_id"));
            collection.addProperty("display_name", before == null ? null : optText(before, "display_name"));
            // The first collection an account registers is the one kept for the "plus" plan.
            collection.addProperty("retained", before == null
                    ? inventory.collections.values().stream().noneMatch(c -> c.get("retained").getAsBoolean())
                    : before.get("retained").getAsBoolean());
            inventory.collections.put(id, collection);
        }
        for (final JsonElement element : body.getAsJsonArray("memberships")) {
            inventory.memberships.removeIf(existing -> existing.equals(element));
            inventory.memberships.add(element.getAsJsonObject());
        }
    }

    // ------------------------------------------------------------------ team identities and contacts

    private JsonElement ownIdentity(final Account account) {
        if (account.identity == null) {
            throw new Failure(404, "identity_not_found");
        }
        return account.identity;
    }

    private JsonElement putIdentity(final Account account, final JsonObject body) {
        if (account.identity != null) {
            throw new Failure(409, "identity_exists");
        }
        Base64.getDecoder().decode(text(body, "public_key"));
        final JsonObject identity = new JsonObject();
        identity.addProperty("public_key", text(body, "public_key"));
        identity.addProperty("private_key", text(body, "private_key"));
        account.identity = identity;
        return null;
    }

    /** By email, user id or fingerprint code (20 hex digits of SHA-256 over the public key). */
    private JsonElement lookupIdentity(final Map<String, String> query) {
        Account found = null;
        if (query.containsKey("email")) {
            found = accountByEmailOrNull(query.get("email"));
        } else if (query.containsKey("user_id")) {
            found = accounts.get(query.get("user_id"));
        } else if (query.containsKey("code")) {
            for (final Account account : accounts.values()) {
                if (account.identity != null && fingerprint(account.identity).equals(query.get("code"))) {
                    found = account;
                }
            }
        }
        if (found == null || found.identity == null || !found.active) {
            throw new Failure(404, "identity_not_found");
        }
        final JsonObject reply = new JsonObject();
        reply.addProperty("user_id", found.id);
        reply.addProperty("email", found.email);
        reply.addProperty("name", found.displayName);
        reply.addProperty("public_key", text(found.identity, "public_key"));
        return reply;
    }

    private JsonElement contacts(final Account account) {
        final JsonObject entries = new JsonObject();
        account.contacts.forEach(entries::add);
        final JsonObject reply = new JsonObject();
        reply.add("contacts", entries);
        return reply;
    }

    private JsonElement putContact(final Account account, final JsonObject body) {
        final JsonObject entry = new JsonObject();
        entry.addProperty("fingerprint", text(body, "fingerprint"));
        entry.addProperty("mac", text(body, "mac"));
        account.contacts.put(text(body, "email").toLowerCase(Locale.ROOT), entry);
        return null;
    }

    private static String fingerprint(final JsonObject identity) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Base64.getDecoder().decode(text(identity, "public_key")));
            final StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                hex.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    // ------------------------------------------------------------------ team calendars

    private JsonElement listCalendars(final Account account, final boolean owned) {
        final JsonArray list = new JsonArray();
        for (final TeamCalendar calendar : calendars.values()) {
            if (owned ? calendar.ownerId.equals(account.id) : calendar.members.containsKey(account.id)) {
                list.add(calendarJson(calendar, account));
            }
        }
        final JsonObject reply = new JsonObject();
        reply.add("calendars", list);
        return reply;
    }

    private JsonElement createCalendar(final Account account, final JsonObject body) {
        if (account.plan.equals("free")) {
            throw new Failure(403, "plan_required");
        }
        final String id = text(body, "id");
        final String kind = text(body, "kind");
        if (!kind.equals("team") && !kind.equals("publication")) {
            throw new Failure(400, "invalid_kind");
        }
        final TeamCalendar existing = calendars.get(id);
        // A publication whose first publish never arrived may be created again by its owner.
        if (existing != null && !(existing.ownerId.equals(account.id) && existing.kind.equals("publication")
                && kind.equals("publication") && existing.publicationRevision == 0)) {
            throw new Failure(409, "calendar_exists");
        }
        if (account.identity == null) {
            throw new Failure(409, "identity_required");
        }
        final TeamCalendar calendar = new TeamCalendar();
        calendar.id = id;
        calendar.kind = kind;
        calendar.ownerId = account.id;
        calendar.keyEpoch = body.get("key_epoch").getAsLong();
        calendar.nameMetadata = text(body, "name_metadata");
        calendar.nameEpoch = calendar.keyEpoch;
        final Member owner = new Member();
        owner.role = "owner";
        mergeKeys(owner, body.getAsJsonObject("keys"), calendar.keyEpoch);
        calendar.members.put(account.id, owner);
        calendars.put(id, calendar);
        return calendarJson(calendar, account);
    }

    private JsonElement teamCalendarRoute(
            final Account account, final String method, final List<String> path, final Map<String, String> query,
            final JsonObject body) {
        final TeamCalendar calendar = calendars.get(path.get(1));
        if (calendar == null || !calendar.members.containsKey(account.id)) {
            throw new Failure(404, "calendar_not_found");
        }
        final Member self = calendar.members.get(account.id);
        final String sub = path.size() > 2 ? path.get(2) : "";
        final String route = method + " " + sub + (path.size() > 3 ? "/*" : "");
        switch (route) {
            case "GET ":
                return calendarJson(calendar, account);
            case "GET records":
                return calendarRecords(calendar, self, query);
            case "PUT records/*":
                return writeRecord(account, calendar, self, path.get(3), body);
            case "GET sharing":
                return sharing(calendar);
            case "POST members":
                requireOwner(calendar, account);
                return addMember(calendar, body);
            case "PATCH members/*":
                requireOwner(calendar, account);
                return changeMember(calendar, path.get(3), body);
            case "PUT shared-buffers":
                requireOwner(calendar, account);
                if (body.get("expected_revision").getAsLong() != calendar.bufferRevision) {
                    throw new Failure(409, "buffer_conflict");
                }
                calendar.sharedBuffers = body.getAsJsonObject("buffers");
                calendar.bufferRevision++;
                return sharing(calendar);
            case "POST rotate":
                requireOwner(calendar, account);
                return rotate(calendar, body);
            case "GET publication":
                if (!calendar.kind.equals("publication")) {
                    throw new Failure(404, "publication_not_found");
                }
                final JsonObject state = new JsonObject();
                state.addProperty("revision", calendar.publicationRevision);
                state.addProperty("digest", calendar.publicationDigest);
                return state;
            case "PUT publication":
                requireOwner(calendar, account);
                return publish(account, calendar, body);
            case "GET attachments/*", "PUT attachments/*":
                if (method.equals("PUT") && !self.role.equals("owner") && !self.role.equals("editor")) {
                    throw new Failure(403, "team_role_forbidden");
                }
                return attachment(calendar.attachments, method, path.get(3), body);
            default:
                throw new Failure(404, "not_found");
        }
    }

    private JsonObject calendarJson(final TeamCalendar calendar, final Account viewer) {
        final Member self = calendar.members.get(viewer.id);
        final Account owner = accounts.get(calendar.ownerId);
        final JsonObject item = new JsonObject();
        item.addProperty("id", calendar.id);
        item.addProperty("kind", calendar.kind);
        item.addProperty("owner_id", calendar.ownerId);
        item.addProperty("owner_name", owner.displayName);
        item.addProperty("owner_email", owner.email);
        item.addProperty("owner_fingerprint", owner.identity == null ? "" : fingerprint(owner.identity));
        item.addProperty("role", self.role);
        item.addProperty("key_epoch", calendar.keyEpoch);
        item.addProperty("revision", calendar.revision);
        item.addProperty("rotation_required", calendar.rotationRequired);
        item.addProperty("buffer_revision", calendar.bufferRevision);
        item.add("shared_buffers", calendar.sharedBuffers == null ? JsonNull.INSTANCE : calendar.sharedBuffers);
        // The caller's buffers: its own as a member, else the calendar's shared ones (a publication's).
        final JsonObject mine = self.buffers != null ? self.buffers : calendar.sharedBuffers;
        item.add("my_buffers", mine == null ? JsonNull.INSTANCE : mine);
        item.addProperty("name_metadata", calendar.nameMetadata);
        item.addProperty("name_epoch", calendar.nameEpoch);
        if (calendar.protectedMetadata == null) {
            item.add("protected_metadata", JsonNull.INSTANCE);
        } else {
            final JsonObject metadata = calendar.protectedMetadata.deepCopy();
            if (self.role.equals("busy")) {
                metadata.add("details", JsonNull.INSTANCE);
            }
            item.add("protected_metadata", metadata);
        }
        final JsonObject keys = new JsonObject();
        self.keys.forEach(keys::add);
        item.add("keys", keys);
        final JsonArray members = new JsonArray();
        calendar.members.forEach((id, member) -> members.add(memberJson(id, member)));
        item.add("members", members);
        item.addProperty("shared", calendar.members.size() > 1);
        item.addProperty("original_source", calendar.originalSource);
        return item;
    }

    private JsonObject memberJson(final String id, final Member member) {
        final Account account = accounts.get(id);
        final JsonObject item = new JsonObject();
        item.addProperty("account_id", id);
        item.addProperty("name", account == null ? "" : account.displayName);
        item.addProperty("email", account == null ? "" : account.email);
        item.addProperty("role", member.role);
        item.add("buffers", member.buffers == null ? JsonNull.INSTANCE : member.buffers);
        return item;
    }

    private JsonObject sharing(final TeamCalendar calendar) {
        final JsonArray members = new JsonArray();
        calendar.members.forEach((id, member) -> {
            if (!member.role.equals("owner")) {
                members.add(memberJson(id, member));
            }
        });
        final JsonObject reply = new JsonObject();
        reply.add("members", members);
        reply.addProperty("rotation_required", calendar.rotationRequired);
        reply.add("shared_buffers", calendar.sharedBuffers == null ? JsonNull.INSTANCE : calendar.sharedBuffers);
        reply.addProperty("shared_buffer_revision", calendar.bufferRevision);
        return reply;
    }

    private static void requireOwner(final TeamCalendar calendar, final Account account) {
        if (!calendar.ownerId.equals(account.id)) {
            throw new Failure(403, "team_owner_required");
        }
    }

    /** Keys arrive as {epoch: {busy, details?}}; the current epoch must be among them. */
    private static void mergeKeys(final Member member, final JsonObject keys, final long currentEpoch) {
        if (keys == null || !keys.has(Long.toString(currentEpoch))) {
            throw new Failure(400, "keys_missing");
        }
        for (final Map.Entry<String, JsonElement> entry : keys.entrySet()) {
            final JsonObject pair = entry.getValue().getAsJsonObject();
            if (member.role.equals("busy")) {
                pair.remove("details");
            }
            member.keys.put(entry.getKey(), pair);
        }
    }

    private JsonElement calendarRecords(final TeamCalendar calendar, final Member self, final Map<String, String> query) {
        final long after = Long.parseLong(query.getOrDefault("after", "0"));
        final int limit = Math.max(1, Math.min(500, Integer.parseInt(query.getOrDefault("limit", "100"))));
        final List<JsonObject> newer = calendar.records.values().stream()
                .filter(record -> record.get("revision").getAsLong() > after)
                .sorted(Comparator.comparingLong(record -> record.get("revision").getAsLong()))
                .toList();
        final JsonArray page = new JsonArray();
        long last = after;
        for (final JsonObject record : newer.stream().limit(limit).toList()) {
            final JsonObject copy = record.deepCopy();
            if (self.role.equals("busy")) {
                copy.add("details", JsonNull.INSTANCE);
            }
            page.add(copy);
            last = record.get("revision").getAsLong();
        }
        final JsonObject reply = new JsonObject();
        reply.add("records", page);
        reply.addProperty("has_more", newer.size() > limit);
        reply.addProperty("next_after", last);
        return reply;
    }

    private JsonElement writeRecord(
            final Account account, final TeamCalendar calendar, final Member self, final String recordId,
            final JsonObject body) {
        if (!self.role.equals("owner") && !self.role.equals("editor")) {
            throw new Failure(403, "team_role_forbidden");
        }
        if (body.has("publication_buffers") && body.get("publication_buffers").getAsBoolean()
                && (!calendar.kind.equals("publication") || !calendar.ownerId.equals(account.id))) {
            throw new Failure(403, "team_owner_required");
        }
        if (body.get("key_epoch").getAsLong() != calendar.keyEpoch) {
            throw new Failure(409, "team_key_epoch_changed");
        }
        final JsonObject current = calendar.records.get(recordId);
        if (body.get("expected_revision").getAsLong() != (current == null ? 0L : current.get("revision").getAsLong())) {
            throw new Failure(409, "team_record_conflict");
        }
        final long revision = storeRecord(calendar, recordId, body);
        return revisionReply(revision);
    }

    private static long storeRecord(final TeamCalendar calendar, final String recordId, final JsonObject row) {
        final long revision = ++calendar.revision;
        final JsonObject record = new JsonObject();
        record.addProperty("id", recordId);
        record.addProperty("revision", revision);
        record.addProperty("key_epoch", calendar.keyEpoch);
        record.addProperty("format_version", row.has("format_version") ? row.get("format_version").getAsInt() : 1);
        final boolean deleted = row.has("deleted") && row.get("deleted").getAsBoolean();
        record.addProperty("deleted", deleted);
        record.addProperty("busy", deleted ? null : optText(row, "busy"));
        record.addProperty("details", deleted ? null : optText(row, "details"));
        calendar.records.put(recordId, record);
        return revision;
    }

    private JsonElement addMember(final TeamCalendar calendar, final JsonObject body) {
        final String userId = text(body, "user_id");
        final String role = text(body, "role");
        if (!MEMBER_ROLES.contains(role)) {
            throw new Failure(400, "invalid_role");
        }
        if (!accounts.containsKey(userId)) {
            throw new Failure(404, "account_not_found");
        }
        if (calendar.members.containsKey(userId)) {
            throw new Failure(409, "member_exists");
        }
        final Member member = new Member();
        member.role = role;
        member.buffers = body.has("buffers") ? body.getAsJsonObject("buffers") : null;
        mergeKeys(member, body.getAsJsonObject("keys"), calendar.keyEpoch);
        calendar.members.put(userId, member);
        return sharing(calendar);
    }

    /** A null role removes the member; removing or lowering a member asks for a key rotation. */
    private JsonElement changeMember(final TeamCalendar calendar, final String recipient, final JsonObject body) {
        String memberId = null;
        for (final String id : calendar.members.keySet()) {
            final Account account = accounts.get(id);
            if (id.equals(recipient) || (account != null && account.email.equalsIgnoreCase(recipient.trim()))) {
                memberId = id;
            }
        }
        if (memberId == null || memberId.equals(calendar.ownerId)) {
            throw new Failure(404, "member_not_found");
        }
        final Member member = calendar.members.get(memberId);
        if (!member.role.equals(optText(body, "expected_role"))) {
            throw new Failure(409, "member_conflict");
        }
        final String role = optText(body, "role");
        if (role == null) {
            calendar.members.remove(memberId);
            calendar.rotationRequired = true;
            return sharing(calendar);
        }
        if (!MEMBER_ROLES.contains(role)) {
            throw new Failure(400, "invalid_role");
        }
        final boolean lowered = role.equals("busy") && !member.role.equals("busy");
        final boolean raised = member.role.equals("busy") && !role.equals("busy");
        if (raised && (!body.has("keys") || body.get("keys").isJsonNull())) {
            throw new Failure(400, "keys_missing");
        }
        member.role = role;
        if (body.has("keys") && !body.get("keys").isJsonNull()) {
            mergeKeys(member, body.getAsJsonObject("keys"), calendar.keyEpoch);
        }
        if (lowered) {
            member.keys.values().forEach(pair -> pair.remove("details"));
            calendar.rotationRequired = true;
        }
        if (body.has("buffers") && !body.get("buffers").isJsonNull()) {
            member.buffers = body.getAsJsonObject("buffers");
        }
        return sharing(calendar);
    }

    /** New key epoch: keys for every member and every record encrypted again. */
    private JsonElement rotate(final TeamCalendar calendar, final JsonObject body) {
        if (body.get("expected_key_epoch").getAsLong() != calendar.keyEpoch) {
            throw new Failure(409, "team_key_epoch_changed");
        }
        final long epoch = body.get("key_epoch").getAsLong();
        if (epoch != calendar.keyEpoch + 1) {
            throw new Failure(400, "invalid_key_epoch");
        }
        final JsonObject keys = body.getAsJsonObject("keys");
        for (final String id : calendar.members.keySet()) {
            if (!keys.has(id) || !keys.getAsJsonObject(id).has(Long.toString(epoch))) {
                throw new Failure(400, "keys_missing");
            }
        }
        final Map<String, JsonObject> rows = new HashMap<>();
        for (final JsonElement element : body.getAsJsonArray("records")) {
            rows.put(text(element.getAsJsonObject(), "id"), element.getAsJsonObject());
        }
        for (final JsonObject record : calendar.records.values()) {
            final JsonObject row = rows.get(text(record, "id"));
            if (row == null || row.get("expected_revision").getAsLong() != record.get("revision").getAsLong()) {
                throw new Failure(409, "team_record_conflict");
            }
        }
        calendar.keyEpoch = epoch;
        calendar.members.forEach((id, member) -> mergeKeys(member, keys.getAsJsonObject(id), epoch));
        for (final JsonObject record : new ArrayList<>(calendar.records.values())) {
            final JsonObject row = rows.get(text(record, "id")).deepCopy();
            row.addProperty("deleted", record.get("deleted").getAsBoolean());
            row.addProperty("format_version", record.get("format_version").getAsInt());
            storeRecord(calendar, text(record, "id"), row);
        }
        calendar.nameMetadata = text(body, "name_metadata");
        calendar.nameEpoch = epoch;
        if (body.has("protected_metadata") && !body.get("protected_metadata").isJsonNull()) {
            final JsonObject metadata = body.getAsJsonObject("protected_metadata");
            metadata.addProperty("revision", calendar.protectedMetadata.get("revision").getAsLong());
            calendar.protectedMetadata = metadata;
        }
        calendar.rotationRequired = false;
        return sharing(calendar);
    }

    /** Replaces all records of a publication while revision and digest are the expected ones. */
    private JsonElement publish(final Account account, final TeamCalendar calendar, final JsonObject body) {
        if (!calendar.kind.equals("publication")) {
            throw new Failure(409, "not_a_publication");
        }
        if (body.get("expected_revision").getAsLong() != calendar.publicationRevision
                || !optText(body, "expected_digest").equals(calendar.publicationDigest)) {
            throw new Failure(409, "publication_conflict");
        }
        if (body.get("key_epoch").getAsLong() != calendar.keyEpoch) {
            throw new Failure(409, "team_key_epoch_changed");
        }
        final Map<String, JsonObject> rows = new LinkedHashMap<>();
        for (final JsonElement element : body.getAsJsonArray("records")) {
            rows.put(text(element.getAsJsonObject(), "id"), element.getAsJsonObject());
        }
        for (final JsonObject record : new ArrayList<>(calendar.records.values())) {
            if (!rows.containsKey(text(record, "id")) && !record.get("deleted").getAsBoolean()) {
                final JsonObject deletion = new JsonObject();
                deletion.addProperty("deleted", true);
                storeRecord(calendar, text(record, "id"), deletion);
            }
        }
        rows.forEach((id, row) -> storeRecord(calendar, id, row));
        calendar.nameMetadata = text(body, "name_metadata");
        calendar.nameEpoch = calendar.keyEpoch;
        calendar.publicationRevision++;
        calendar.publicationDigest = text(body, "digest");
        return calendarJson(calendar, account);
    }

    /**
     * Applies a team change body (from encryptTeamOriginalChanges / encryptHostedDavTeamChanges):
     * metadata first, then every row, each under a new calendar revision.
     */
    private JsonObject teamWrite(final Account account, final JsonObject team) {
        final TeamCalendar calendar = calendars.get(text(team, "calendar_id"));
        if (calendar == null || !calendar.members.containsKey(account.id)) {
            throw new Failure(404, "calendar_not_found");
        }
        final String role = calendar.members.get(account.id).role;
        if (!role.equals("owner") && !role.equals("editor")) {
            throw new Failure(403, "team_role_forbidden");
        }
        if (team.get("key_epoch").getAsLong() != calendar.keyEpoch) {
            throw new Failure(409, "team_key_epoch_changed");
        }
        if (team.get("expected_revision").getAsLong() != calendar.revision) {
            throw new Failure(409, "team_revision_conflict");
        }
        if (team.get("expected_buffer_revision").getAsLong() != calendar.bufferRevision) {
            throw new Failure(409, "buffer_conflict");
        }
        final long metadataRevision = calendar.protectedMetadata == null ? 0L
                : calendar.protectedMetadata.get("revision").getAsLong();
        if (team.get("expected_metadata_revision").getAsLong() != metadataRevision) {
            throw new Failure(409, "team_metadata_conflict");
        }
        final List<JsonObject> rows = new ArrayList<>();
        team.getAsJsonArray("changes").forEach(row -> rows.add(row.getAsJsonObject()));
        final JsonObject source = team.has("source") && !team.get("source").isJsonNull()
                ? team.getAsJsonObject("source") : null;
        if (source != null) {
            rows.add(source);
        }
        final java.util.Set<String> ids = new java.util.HashSet<>();
        for (final JsonObject row : rows) {
            final JsonObject current = calendar.records.get(text(row, "id"));
            if (!ids.add(text(row, "id"))
                    || row.get("expected_revision").getAsLong() != (current == null ? 0L : current.get("revision").getAsLong())
                    || row.get("key_epoch").getAsLong() != calendar.keyEpoch) {
                throw new Failure(409, "team_record_conflict");
            }
        }
        long newMetadataRevision = metadataRevision;
        if (team.has("metadata") && !team.get("metadata").isJsonNull()) {
            final JsonObject metadata = team.getAsJsonObject("metadata").deepCopy();
            newMetadataRevision = ++calendar.revision;
            metadata.remove("expected_revision");
            metadata.addProperty("revision", newMetadataRevision);
            metadata.addProperty("key_epoch", calendar.keyEpoch);
            calendar.protectedMetadata = metadata;
        }
        final JsonArray applied = new JsonArray();
        for (final JsonObject row : rows) {
            final JsonObject item = new JsonObject();
            item.addProperty("id", text(row, "id"));
            item.addProperty("revision", storeRecord(calendar, text(row, "id"), row));
            applied.add(item);
        }
        if (source != null) {
            calendar.originalSource = text(source, "id");
        }
        final JsonObject reply = new JsonObject();
        reply.addProperty("team_calendar_id", calendar.id);
        reply.addProperty("team_key_epoch", calendar.keyEpoch);
        reply.addProperty("team_revision", calendar.revision);
        reply.addProperty("team_metadata_revision", newMetadataRevision);
        reply.add("applied", applied);
        reply.addProperty("replayed", false);
        final JsonObject result = new JsonObject();
        result.add("reply", reply);
        return result;
    }

    // ------------------------------------------------------------------ hosted DAV

    private boolean davAvailable(final Account account, final JsonObject collection) {
        return account.plan.equals("abo") || (account.plan.equals("plus") && collection.get("retained").getAsBoolean());
    }

    private JsonElement davAccess(final Account account) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("account_plan", account.plan);
        final JsonArray credentials = new JsonArray();
        for (final Credential credential : account.credentials.values()) {
            final JsonObject item = new JsonObject();
            item.addProperty("id", credential.id);
            item.addProperty("label", credential.label);
            item.addProperty("revoked_at", credential.revokedAt);
            final JsonArray scopes = new JsonArray();
            for (final JsonElement element : credential.scopes) {
                final JsonObject granted = element.getAsJsonObject();
                final JsonObject collection = account.inventory.collections.get(text(granted, "collection_id"));
                final JsonObject scope = new JsonObject();
                scope.addProperty("collection_id", text(granted, "collection_id"));
                scope.addProperty("kind", collection == null ? "unknown" : text(collection, "kind"));
                scope.addProperty("display_name", collection == null ? null : optText(collection, "display_name"));
                scope.addProperty("can_write", granted.get("can_write").getAsBoolean());
                scope.addProperty("available", collection != null && !collection.get("deleted").getAsBoolean()
                        && collection.get("dav_enabled").getAsBoolean() && davAvailable(account, collection));
                // The stand-in serves no CalDAV/CardDAV of its own, so no scope has an address.
                scope.add("url", JsonNull.INSTANCE);
                scopes.add(scope);
            }
            item.add("scopes", scopes);
            credentials.add(item);
        }
        reply.add("credentials", credentials);
        return reply;
    }

    private JsonElement davAccessAction(final Account account, final JsonObject body) {
        switch (text(body, "action")) {
            case "selection": {
                final JsonObject collection = davCollection(account, text(body, "collection_id"));
                if (!davAvailable(account, collection)) {
                    throw new Failure(403, "plan_required");
                }
                if (body.get("expected_revision").getAsLong() != collection.get("revision").getAsLong()) {
                    throw new Failure(409, "selection_conflict");
                }
                collection.addProperty("dav_enabled", body.get("selected").getAsBoolean());
                collection.addProperty("display_name", text(body, "display_name"));
                collection.addProperty("revision", collection.get("revision").getAsLong() + 1);
                account.inventory.dav.computeIfAbsent(text(collection, "id"), id -> new DavCollection());
                final JsonObject reply = new JsonObject();
                reply.addProperty("id", text(collection, "id"));
                reply.addProperty("revision", collection.get("revision").getAsLong());
                reply.addProperty("selected", collection.get("dav_enabled").getAsBoolean());
                reply.addProperty("key_epoch", collection.get("key_epoch").getAsLong());
                return reply;
            }
            case "create_credential": {
                final Credential credential = new Credential();
                credential.id = UUID.randomUUID().toString();
                credential.label = text(body, "label");
                credential.scopes = body.getAsJsonArray("scopes");
                for (final JsonElement scope : credential.scopes) {
                    davCollection(account, text(scope.getAsJsonObject(), "collection_id"));
                }
                credential.username = "morga-" + token().substring(0, 12).toLowerCase(Locale.ROOT);
                final String password = token();
                credential.passwordHash = hash(password, credential.username.getBytes(StandardCharsets.UTF_8));
                account.credentials.put(credential.id, credential);
                final JsonObject reply = new JsonObject();
                reply.addProperty("username", credential.username);
                reply.addProperty("password", password);
                return reply;
            }
            case "revoke_credential": {
                final Credential credential = account.credentials.get(text(body, "credential_id"));
                if (credential == null) {
                    throw new Failure(404, "credential_not_found");
                }
                if (credential.revokedAt == null) {
                    credential.revokedAt = Instant.now().toString();
                }
                final JsonObject reply = new JsonObject();
                reply.addProperty("revoked", true);
                return reply;
            }
            default:
                throw new Failure(400, "unknown_action");
        }
    }

    private static JsonObject davCollection(final Account account, final String id) {
        final JsonObject collection = account.inventory.collections.get(id);
        if (collection == null || collection.get("deleted").getAsBoolean()) {
            throw new Failure(404, "collection_not_found");
        }
        return collection;
    }

    /** The collection's hosted-DAV state, for a selected collection at its current key epoch. */
    private DavCollection davState(final Account account, final String id, final long epoch) {
        final JsonObject collection = davCollection(account, id);
        if (!collection.get("dav_enabled").getAsBoolean() || !davAvailable(account, collection)) {
            throw new Failure(403, "dav_not_selected");
        }
        if (collection.get("key_epoch").getAsLong() != epoch) {
            throw new Failure(409, "epoch_mismatch");
        }
        return account.inventory.dav.computeIfAbsent(id, key -> new DavCollection());
    }

    private JsonElement davSyncView(final Account account, final Map<String, String> query) {
        final String view = query.getOrDefault("view", "");
        final String collectionId = query.get("collection_id");
        final long epoch = Long.parseLong(query.getOrDefault("epoch", "0"));
        if (view.equals("operation")) {
            return operationStatus(account, query.get("operation_id"), epoch, false);
        }
        final DavCollection dav = davState(account, collectionId, epoch);
        final JsonObject reply = new JsonObject();
        reply.addProperty("epoch", epoch);
        switch (view) {
            case "unlock", "team_unlock": {
                if (account.vault == null) {
                    throw new Failure(404, "vault_not_found");
                }
                reply.addProperty("collection_id", collectionId);
                reply.addProperty("vault_id", text(account.vault.getAsJsonObject("cipher"), "vault_id"));
                final JsonArray wrappings = new JsonArray();
                for (final JsonElement element : account.vault.getAsJsonArray("key_wrappings")) {
                    final JsonObject stored = element.getAsJsonObject();
                    final JsonObject item = new JsonObject();
                    for (final String field : List.of("id", "type", "kdf_algorithm", "kdf_salt", "wrap_algorithm",
                            "wrap_nonce", "wrapped_key")) {
                        item.add(field, stored.get(field));
                    }
                    item.add("device_id", stored.has("device_id") ? stored.get("device_id") : JsonNull.INSTANCE);
                    final JsonObject kdf = new JsonObject();
                    kdf.add("iterations", stored.get("kdf_iterations"));
                    kdf.add("key_length", stored.get("kdf_key_length"));
                    item.add("kdf_parameters", kdf);
                    wrappings.add(item);
                }
                reply.add("key_wrappings", wrappings);
                return reply;
            }
            case "current": {
                requireSnapshot(account, dav, query);
                final String afterUri = query.getOrDefault("after_uri", "");
                final int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
                final JsonArray resources = new JsonArray();
                String last = afterUri;
                boolean more = false;
                for (final JsonObject resource : dav.resources.tailMap(afterUri, false).values()) {
                    if (resources.size() == limit) {
                        more = true;
                        break;
                    }
                    resources.add(resourceState(account, resource));
                    last = text(resource, "uri");
                }
                reply.addProperty("current_revision", dav.davRevision);
                reply.addProperty("sync_revision", account.syncRevision);
                reply.add("resources", resources);
                reply.addProperty("has_more", more);
                reply.addProperty("next_after", last);
                return reply;
            }
            case "departures": {
                final long after = Long.parseLong(query.getOrDefault("after", "0"));
                final int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                final long expected = Long.parseLong(query.getOrDefault("expected_sync_revision", "-1"));
                if (expected != account.syncRevision) {
                    throw new Failure(409, "snapshot_changed");
                }
                final List<JsonObject> rows = dav.departures.values().stream()
                        .filter(row -> row.get("revision").getAsLong() > after)
                        .sorted(Comparator.comparingLong(row -> row.get("revision").getAsLong())).toList();
                final JsonArray page = new JsonArray();
                long last = after;
                for (final JsonObject row : rows.stream().limit(limit).toList()) {
                    page.add(row);
                    last = row.get("revision").getAsLong();
                }
                reply.addProperty("sync_revision", account.syncRevision);
                reply.add("departures", page);
                reply.addProperty("has_more", rows.size() > limit);
                reply.addProperty("next_after", last);
                return reply;
            }
            case "pending": {
                // Only third-party DAV clients create pending changes, and this stand-in serves none.
                reply.addProperty("current_revision", dav.davRevision);
                reply.add("changes", new JsonArray());
                reply.addProperty("has_more", false);
                reply.addProperty("next_after", Long.parseLong(query.getOrDefault("after", "0")));
                return reply;
            }
            case "resource": {
                final JsonObject resource = dav.resources.get(query.get("uri"));
                if (resource == null) {
                    throw new Failure(404, "resource_not_found");
                }
                if (resource.get("revision").getAsLong() != Long.parseLong(query.getOrDefault("expected_dav_revision", "0"))) {
                    throw new Failure(409, "dav_conflict");
                }
                reply.addProperty("uri", text(resource, "uri"));
                reply.addProperty("revision", resource.get("revision").getAsLong());
                reply.addProperty("deleted", resource.get("deleted").getAsBoolean());
                reply.add("etag", resource.get("etag"));
                reply.add("resource_base64", resource.get("resource_base64"));
                return reply;
            }
            default:
                throw new Failure(400, "unknown_view");
        }
    }

    private void requireSnapshot(final Account account, final DavCollection dav, final Map<String, String> query) {
        if (query.containsKey("expected_dav_revision")
                && (Long.parseLong(query.get("expected_dav_revision")) != dav.davRevision
                || Long.parseLong(query.get("expected_sync_revision")) != account.syncRevision)) {
            throw new Failure(409, "snapshot_changed");
        }
    }

    private JsonObject resourceState(final Account account, final JsonObject resource) {
        final JsonObject item = new JsonObject();
        item.addProperty("uri", text(resource, "uri"));
        item.addProperty("revision", resource.get("revision").getAsLong());
        item.addProperty("deleted", resource.get("deleted").getAsBoolean());
        item.add("etag", resource.get("etag"));
        item.add("content_hash", resource.get("content_hash"));
        item.addProperty("pending", false);
        final JsonArray records = new JsonArray();
        for (final JsonElement element : resource.getAsJsonArray("bindings")) {
            final JsonObject binding = element.getAsJsonObject().deepCopy();
            final JsonObject record = account.records.get(recordKey(text(binding, "type"), text(binding, "id")));
            binding.addProperty("current_revision", record == null ? binding.get("bound_revision").getAsLong()
                    : record.get("revision").getAsLong());
            binding.addProperty("deleted", record == null || record.get("deleted").getAsBoolean());
            if (record != null) {
                binding.add("format_version", record.get("format_version"));
            }
            records.add(binding);
        }
        item.add("records", records);
        return item;
    }

    /**
     * publish / receive / empty_source carry encrypted sync records for one DAV resource;
     * team_publish / team_receive / team_source carry a team change body; cancel and
     * retired_operation settle an operation the client could not confirm.
     */
    private JsonElement davSyncAction(final Account account, final JsonObject body) {
        final String action = text(body, "action");
        final String operation = text(body, "operation_id");
        final long epoch = body.get("epoch").getAsLong();
        if (action.equals("cancel") || action.equals("retired_operation")) {
            if (action.equals("retired_operation")) {
                final JsonObject collection = davCollection(account, text(body, "collection_id"));
                if (collection.get("key_epoch").getAsLong() <= epoch) {
                    throw new Failure(409, "epoch_open");
                }
            } else if (!account.davOperations.containsKey(operation)) {
                account.cancelledOperations.put(operation, optText(body, "client_fingerprint"));
            }
            return operationStatus(account, operation, epoch, action.equals("retired_operation"));
        }
        final JsonObject known = account.davOperations.get(operation);
        if (known != null) {
            final String fingerprint = optText(body, "client_fingerprint");
            if (fingerprint != null && !fingerprint.equals(optText(known, "client_fingerprint"))) {
                throw new Failure(409, "operation_conflict");
            }
            final JsonObject replay = known.getAsJsonObject("result").deepCopy();
            replay.addProperty("replayed", true);
            return replay;
        }
        if (account.cancelledOperations.containsKey(operation)) {
            throw new Failure(409, "operation_cancelled");
        }
        final DavCollection dav = davState(account, text(body, "collection_id"), epoch);
        final String uri = text(body, "uri");
        final long expectedDav = body.get("expected_dav_revision").getAsLong();
        final JsonObject resource = dav.resources.get(uri);
        final long resourceRevision = resource == null ? 0L : resource.get("revision").getAsLong();
        final JsonObject result;
        switch (action) {
            case "publish", "team_publish" -> {
                if (expectedDav != resourceRevision) {
                    throw new Failure(409, "dav_conflict");
                }
                result = action.equals("publish") ? personalOperation(account, dav, body)
                        : teamWrite(account, body.getAsJsonObject("team")).getAsJsonObject("reply");
                final long revision = ++dav.davRevision;
                storeResource(dav, uri, revision, body, result, action.equals("publish"));
                result.addProperty("revision", revision);
            }
            case "receive", "team_receive" -> {
                if (resource == null || expectedDav != resourceRevision) {
                    throw new Failure(409, "dav_conflict");
                }
                result = action.equals("receive") ? personalOperation(account, dav, body)
                        : teamWrite(account, body.getAsJsonObject("team")).getAsJsonObject("reply");
                rebind(resource, result, action.equals("receive"));
                result.addProperty("dav_revision", expectedDav);
            }
            case "empty_source" -> {
                if (expectedDav != 0L) {
                    throw new Failure(409, "dav_conflict");
                }
                result = personalOperation(account, dav, body);
                result.addProperty("revision", 0L);
            }
            case "team_source" -> {
                result = teamWrite(account, body.getAsJsonObject("team")).getAsJsonObject("reply");
                result.addProperty("revision", Math.max(1L, resourceRevision));
            }
            default -> throw new Failure(400, "unknown_action");
        }
        result.addProperty("replayed", false);
        final JsonObject stored = new JsonObject();
        stored.add("result", result.deepCopy());
        stored.addProperty("client_fingerprint", optText(body, "client_fingerprint"));
        stored.addProperty("epoch", epoch);
        account.davOperations.put(operation, stored);
        return result;
    }

    /**
     * Sync records ("changes") of one resource; they must belong to the collection and fit
     * expected_sync_revision. A publish names the records its resource stands for in "records".
     */
    private JsonObject personalOperation(final Account account, final DavCollection dav, final JsonObject body) {
        final String collection = text(body, "collection_id");
        final long expectedSync = body.get("expected_sync_revision").getAsLong();
        if (expectedSync > account.syncRevision) {
            throw new Failure(409, "sync_conflict");
        }
        final JsonArray changes = body.has("changes") ? body.getAsJsonArray("changes") : new JsonArray();
        for (final JsonElement element : changes) {
            final JsonObject change = element.getAsJsonObject();
            if (!collection.equals(optText(change, "collection_id"))
                    || change.get("expected_revision").getAsLong() > expectedSync) {
                throw new Failure(400, "record_outside_collection");
            }
        }
        for (final JsonElement file : body.has("files") ? body.getAsJsonArray("files") : new JsonArray()) {
            if (!dav.files.containsKey(file.getAsString())) {
                throw new Failure(409, "file_not_found");
            }
        }
        if (changes.isEmpty()) {
            final JsonObject reply = new JsonObject();
            reply.add("applied", new JsonArray());
            reply.addProperty("current_revision", account.syncRevision);
            return reply;
        }
        final JsonObject reply = pushRecords(account, changes, null);
        final JsonArray applied = new JsonArray();
        for (final JsonElement element : reply.getAsJsonArray("applied")) {
            final JsonObject row = new JsonObject();
            row.add("type", element.getAsJsonObject().get("type"));
            row.add("id", element.getAsJsonObject().get("id"));
            row.add("revision", element.getAsJsonObject().get("revision"));
            applied.add(row);
        }
        reply.add("applied", applied);
        return reply;
    }

    private static void storeResource(
            final DavCollection dav, final String uri, final long revision, final JsonObject body,
            final JsonObject result, final boolean personal) {
        final JsonObject resource = new JsonObject();
        resource.addProperty("uri", uri);
        resource.addProperty("revision", revision);
        final boolean deleted = body.has("deleted") && body.get("deleted").getAsBoolean();
        resource.addProperty("deleted", deleted);
        final String content = deleted ? null : optText(body, "resource_base64");
        resource.addProperty("resource_base64", content);
        resource.addProperty("etag", content == null ? null : "\"" + sha256Hex(content).substring(0, 32) + "\"");
        // The hash of the resource text, as the client's plaintextHash (Base64 of SHA-256).
        resource.addProperty("content_hash", content == null ? null : Base64.getEncoder().encodeToString(
                sha256(Base64.getDecoder().decode(content))));
        resource.add("bindings", new JsonArray());
        // A publish binds the records it names, at the revision a change in it was applied at.
        final JsonObject named = result.deepCopy();
        if (personal && body.has("records")) {
            final Map<String, JsonElement> applied = new HashMap<>();
            for (final JsonElement element : result.getAsJsonArray("applied")) {
                applied.put(recordKey(text(element.getAsJsonObject(), "type"), text(element.getAsJsonObject(), "id")),
                        element.getAsJsonObject().get("revision"));
            }
            final JsonArray rows = new JsonArray();
            for (final JsonElement element : body.getAsJsonArray("records")) {
                final JsonObject row = element.getAsJsonObject().deepCopy();
                final JsonElement appliedRevision = applied.get(recordKey(text(row, "type"), text(row, "id")));
                if (appliedRevision != null) {
                    row.add("revision", appliedRevision);
                }
                rows.add(row);
            }
            named.add("applied", rows);
        }
        rebind(resource, named, personal);
        dav.resources.put(uri, resource);
        for (final JsonElement file : body.has("files") ? body.getAsJsonArray("files") : new JsonArray()) {
            dav.fileUris.computeIfAbsent(file.getAsString(), id -> new ArrayList<>()).add(uri);
        }
    }

    private static void rebind(final JsonObject resource, final JsonObject result, final boolean personal) {
        if (!personal) {
            return;
        }
        final JsonArray bindings = new JsonArray();
        for (final JsonElement element : result.getAsJsonArray("applied")) {
            final JsonObject applied = element.getAsJsonObject();
            final JsonObject binding = new JsonObject();
            binding.add("type", applied.get("type"));
            binding.add("id", applied.get("id"));
            binding.add("bound_revision", applied.get("revision"));
            binding.add("resource_revision", resource.get("revision"));
            binding.addProperty("format_version", 1);
            bindings.add(binding);
        }
        if (!bindings.isEmpty()) {
            resource.add("bindings", bindings);
        }
    }

    private JsonElement operationStatus(final Account account, final String operation, final long epoch,
            final boolean retired) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("operation_id", operation);
        reply.addProperty("epoch", epoch);
        if (retired) {
            reply.addProperty("epoch_closed", true);
        }
        final JsonObject known = account.davOperations.get(operation);
        if (known != null) {
            reply.addProperty("status", "committed");
            reply.add("result", known.getAsJsonObject("result"));
            reply.add("client_fingerprint", known.get("client_fingerprint"));
        } else if (account.cancelledOperations.containsKey(operation)) {
            reply.addProperty("status", "cancelled");
            reply.addProperty("client_fingerprint", account.cancelledOperations.get(operation));
        } else {
            reply.addProperty("status", retired ? "unresolved" : "missing");
            reply.add("client_fingerprint", JsonNull.INSTANCE);
        }
        return reply;
    }

    private JsonElement davRecords(final Account account, final Map<String, String> query) {
        final String collection = query.get("collection_id");
        final long epoch = Long.parseLong(query.getOrDefault("epoch", "0"));
        final DavCollection dav = davState(account, collection, epoch);
        final long after = Long.parseLong(query.getOrDefault("after", "0"));
        final int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        if (query.containsKey("expected_sync_revision")
                && Long.parseLong(query.get("expected_sync_revision")) != account.syncRevision) {
            throw new Failure(409, "snapshot_changed");
        }
        final List<JsonObject> rows = account.records.values().stream()
                .filter(record -> collection.equals(optText(record, "collection_id")))
                .filter(record -> record.get("revision").getAsLong() > after)
                .sorted(Comparator.comparingLong(record -> record.get("revision").getAsLong())).toList();
        final JsonArray page = new JsonArray();
        long last = after;
        for (final JsonObject record : rows.stream().limit(limit).toList()) {
            page.add(publicRecord(record));
            last = record.get("revision").getAsLong();
        }
        final JsonObject reply = new JsonObject();
        reply.addProperty("epoch", epoch);
        reply.addProperty("dav_revision", dav.davRevision);
        reply.addProperty("sync_revision", account.syncRevision);
        reply.add("records", page);
        reply.addProperty("has_more", rows.size() > limit);
        reply.addProperty("next_after", last);
        reply.addProperty("relocation_tracking", true);
        return reply;
    }

    /** Files of a DAV collection; writing needs an operation on a resource uri. */
    private JsonElement davFile(final Account account, final Map<String, String> query, final JsonObject body) {
        final DavCollection dav = davState(account, query.get("collection_id"),
                Long.parseLong(query.getOrDefault("epoch", "0")));
        final String id = query.get("id");
        final String uri = query.get("uri");
        if (body == null) {
            final JsonObject file = dav.files.get(id);
            if (file == null) {
                throw new Failure(404, "file_not_found");
            }
            if (uri != null && !dav.fileUris.getOrDefault(id, List.of()).contains(uri)) {
                throw new Failure(403, "dav_file_scope");
            }
            return file;
        }
        if (uri == null || !query.containsKey("operation_id")) {
            throw new Failure(403, "dav_file_scope");
        }
        attachment(dav.files, "PUT", id, body);
        dav.fileUris.computeIfAbsent(id, key -> new ArrayList<>()).add(uri);
        return null;
    }

    private JsonElement davTeam(final Account account, final Map<String, String> query) {
        final long epoch = Long.parseLong(query.getOrDefault("epoch", "0"));
        davState(account, query.get("collection_id"), epoch);
        final TeamCalendar calendar = calendars.get(query.get("team_id"));
        if (calendar == null || !calendar.members.containsKey(account.id)) {
            throw new Failure(404, "calendar_not_found");
        }
        final JsonObject reply = new JsonObject();
        reply.addProperty("collection_id", query.get("collection_id"));
        reply.addProperty("epoch", epoch);
        reply.add("calendar", calendarJson(calendar, account));
        return reply;
    }

    private JsonElement davTeamFile(final Account account, final Map<String, String> query, final JsonObject body) {
        davState(account, query.get("collection_id"), Long.parseLong(query.getOrDefault("epoch", "0")));
        final TeamCalendar calendar = calendars.get(query.get("team_id"));
        if (calendar == null || !calendar.members.containsKey(account.id)) {
            throw new Failure(404, "calendar_not_found");
        }
        if (body == null) {
            return attachment(calendar.files, "GET", query.get("id"), null);
        }
        if (Long.parseLong(query.getOrDefault("team_epoch", "0")) != calendar.keyEpoch) {
            throw new Failure(409, "team_key_epoch_changed");
        }
        final String role = calendar.members.get(account.id).role;
        if (!role.equals("owner") && !role.equals("editor")) {
            throw new Failure(403, "team_role_forbidden");
        }
        return attachment(calendar.files, "PUT", text(body, "vault_id"), body);
    }

    // ------------------------------------------------------------------ helpers

    private Account accountByEmailOrNull(final String email) {
        for (final Account account : accounts.values()) {
            if (account.email.equalsIgnoreCase(email.trim())) {
                return account;
            }
        }
        return null;
    }

    private Account accountByEmail(final String email) {
        final Account account = accountByEmailOrNull(email);
        if (account == null) {
            throw new IllegalArgumentException("Kein Konto " + email);
        }
        return account;
    }

    private static String recordKey(final String type, final String id) {
        return type + "\u0000" + id;
    }

    private static JsonObject revisionReply(final long revision) {
        final JsonObject reply = new JsonObject();
        reply.addProperty("revision", revision);
        return reply;
    }

    private static String bearer(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static Map<String, String> query(final String raw) {
        final Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (final String pair : raw.split("&")) {
            final int eq = pair.indexOf('=');
            final String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String text(final JsonObject item, final String field) {
        final JsonElement value = item.get(field);
        if (value == null || value.isJsonNull()) {
            throw new Failure(400, "missing_" + field);
        }
        return value.getAsString();
    }

    private static String optText(final JsonObject item, final String field) {
        final JsonElement value = item.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] hash(final String password, final byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).getEncoded();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static byte[] sha256(final byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String sha256Hex(final String value) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (final byte current : digest) {
                hex.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static String token() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random(32));
    }

    private static byte[] random(final int length) {
        final byte[] value = new byte[length];
        RANDOM.nextBytes(value);
        return value;
    }
}
