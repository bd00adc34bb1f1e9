/*
 * Blocking HTTP client for the cloud calendar service, built on OkHttp and Gson. Every call goes
 * through send, which attaches the bearer token, turns non-2xx replies into HttpException and
 * returns the body text; object, text, number and the other readers map that JSON to records and
 * throw IOException when a required field is missing. The team calendar methods do their
 * encryption on the client. identity finds or creates the user's key pair, keys unwraps the
 * per-epoch busy and details keys the server holds for the caller, and records, names and metadata
 * are sealed and opened under those keys with labels built by the *Aad helpers. Trust in other
 * users rests on fingerprints stored through verifyContact and rechecked by contacts under a MAC
 * derived from the vault key.
 */
package de.teltedex.caldavmail.protocol;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP client of the MOrga cloud service. All paths are relative to the base URL (e.g.
 * {@code https://calendar.example/api/v1/}); the access token goes in
 * {@code Authorization: Bearer <token>}; bodies are JSON; an error reply is
 * {@code {"error":"<code>"}} with a 4xx/5xx status and becomes {@link HttpException}.
 *
 * <pre>
 * POST   auth/login                      {email,password,device_name,platform,app_version,device_id?} -> session
 * POST   auth/refresh                    {refresh_token,next_refresh_token?} -> tokens
 * POST   auth/logout                     {refresh_token}
 * POST   account/delete                  {password} -> {deleted}
 * GET    account/membership              -> {plan,role,user_id}
 * GET    account/devices                 -> {device_ids:[]}
 * GET    translations                    -> translation snapshot (no session)
 * GET    admin/translations              -> translation snapshot
 * PUT    admin/translations              {revision,key,values|null} -> translation snapshot
 * GET    admin/accounts                  -> {accounts:[{id,email,display_name,role,plan,verified_active}]}
 * PATCH  admin/accounts/{id}             {role,new_role?,plan,new_plan?} -> account
 * GET    vault                           -> vault (404 vault_not_found: none yet)
 * POST   vault                           {cipher,key_wrapping} -> {revision}
 * PUT    vault                           {expected_revision,cipher} -> {revision}
 * GET    sync/records?since=&limit=      -> {records,current_revision,has_more,calendar_atomic_upload}
 * POST   sync/records                    {changes} -> {applied,current_revision}
 * POST   sync/calendar                   {expected_calendar_revision,changes} -> {applied,current_revision}
 * POST   sync/file-references            {collection_id,records}
 * HEAD|GET|PUT attachments/{id}          cipher
 * GET|PUT team-calendars/{cid}/attachments/{id}   cipher
 * GET    inventory                       -> inventory snapshot (404 feature_unavailable: none)
 * POST   inventory/collections           submission -> receipt (register)
 * PUT    inventory                       submission -> receipt (full)
 * POST   inventory/teams                 {expected_record_revision,expected_generation,operation_id} -> receipt
 * GET|PUT team-identity                  own identity {public_key,private_key (sealed)}
 * GET    team-identities?email=|code=|user_id=   -> {user_id,email,name,public_key}
 * GET|PUT team-contacts                  verified contacts {contacts:{email:{fingerprint,mac}}}
 * GET    team-calendars[?owned=1]        -> {calendars:[calendar]}
 * POST   team-calendars                  {id,kind,key_epoch,keys,name_metadata} -> calendar
 * GET    team-calendars/{id}             -> calendar (with the caller's wrapped keys)
 * GET    team-calendars/{id}/records?after=&limit=   -> {records,has_more,next_after}
 * PUT    team-calendars/{id}/records/{rid}           {expected_revision,key_epoch,busy,details,deleted,format_version,publication_buffers} -> {revision}
 * GET    team-calendars/{id}/sharing     -> sharing
 * POST   team-calendars/{id}/members     {user_id,role,buffers,keys} -> sharing
 * PATCH  team-calendars/{id}/members/{account id or e-mail}  {expected_role,role|null,buffers,keys} -> sharing
 * PUT    team-calendars/{id}/shared-buffers          {expected_revision,buffers} -> sharing
 * POST   team-calendars/{id}/rotate      {expected_key_epoch,key_epoch,keys,records,name_metadata,protected_metadata} -> sharing
 * GET    team-calendars/{id}/publication -> {revision,digest} (404: never published)
 * PUT    team-calendars/{id}/publication {expected_revision,expected_digest,digest,name_metadata,records} -> calendar
 * POST   team-originals                  team change body (see encryptTeamOriginalChanges) -> receipt
 * GET|POST dav-access.php, dav-sync.php  hosted DAV, wire format fixed by domain/MorgaHostedDav*.kt
 * GET    dav/records?collection_id=&epoch=&after=&limit=&expected_sync_revision=  -> record page
 * GET|PUT dav/files?{query}              cipher
 * GET    dav/team?collection_id=&epoch=&team_id=     -> {collection_id,epoch,calendar}
 * GET|PUT dav/team-files?collection_id=&epoch=&team_id=&id=|team_epoch=   cipher
 * </pre>
 */
public final class MorgaCloudClient {
    /**
     * Request bodies are always sent as UTF-8 JSON with this type.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Shared across instances; used only for proposed refresh tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Page size this class uses when it lists team records itself, in readTeamCalendars and
     * rotateTeamCalendarKeys.
     */
    private static final int RECORD_PAGE = 200;

    private final HttpUrl base;
    private final OkHttpClient http;

    public MorgaCloudClient() {
        // Points at the built-in production base URL.
        this("https://calendar.example/api/v1");
    }

    public MorgaCloudClient(final String baseUrl) {
        // The base always ends in "/" before path segments are added to it; HttpUrl.get throws
        // IllegalArgumentException for a malformed URL.
        final String text = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.base = HttpUrl.get(text);
        // Redirects are not followed: a 3xx reply is not successful, so send turns it into an
        // HttpException instead of resending the token and body to another location. Timeouts are
        // 10 s to connect, 30 s per read and 60 s for the whole call.
        this.http = new OkHttpClient.Builder()
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(30))
                .callTimeout(Duration.ofSeconds(60))
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    /** A non-2xx reply; errorCode is the reply's "error" field, or "" when there is none. */
    public static final class HttpException extends IOException {
        private final int status;
        private final String errorCode;

        /**
         * Status 404 with code "vault_not_found" gives the message suffix "HTTP 404
         * (vault_not_found)"; with an empty code only "HTTP 404".
         */
        public HttpException(final int status, final String errorCode) {
            super("MOrga-Cloud antwortet mit HTTP " + status + (errorCode.isEmpty() ? "" : " (" + errorCode + ")"));
            this.status = status;
            this.errorCode = errorCode;
        }

        public int getStatus() { return status; }
        public String getErrorCode() { return errorCode; }
    }

    /** The refresh request never reached the server, so the old refresh token is still valid. */
    public static final class RefreshNotSentException extends IOException {
        /**
         * Thrown only by refreshPrepared, for failures that happen before a connection exists.
         */
        public RefreshNotSentException(final IOException cause) {
            super("Die Sitzungserneuerung wurde nicht gesendet.", cause);
        }
    }

    public record Language(String code, String label, String flag, String direction) { }

    /**
     * Built by translations, with empty maps for missing overrides, catalogs or packs.
     */
    public record TranslationSnapshot(
            long revision, Map<String, Map<String, String>> overrides,
            Map<String, Map<String, String>> catalogs, List<Language> languages,
            Map<String, Map<String, String>> packs) { }

    public record AdminAccount(
            String id, String email, String displayName, String role, String plan, boolean verifiedActive) { }

    public record AccountMembership(String plan, String role) { }

    public record TeamCalendar(String calendarId, String name, boolean shared, String kind) { }

    public record TeamMetadata(String name, boolean separate, String sourceOrigin) { }

    public record PublicationState(long revision, String digest) { }

    public record PublicationEvent(String id, String busy, String details) { }

    /**
     * buffers is never null here: sharing puts 0/0 in place of missing member buffers.
     */
    public record Member(String accountId, String name, String email, String role, TeamCalendarCrypto.ShareBuffers buffers) { }

    public record TeamCalendarSharing(
            List<Member> members, boolean rotationRequired,
            TeamCalendarCrypto.ShareBuffers sharedBuffers, long sharedBufferRevision) { }

    public record TeamCalendarContact(String status, String replacementFingerprint) { }

    /**
     * plaintext is the details text, or the busy text for busy-role readers and records without
     * details.
     */
    public record FeedRecord(String id, long revision, String plaintext, int formatVersion) { }

    public record TeamOriginalMetadata(long revision, long keyEpoch, String busy, String details) { }

    public record TeamOriginalMetadataChange(long revision, String busy, String details) { }

    /**
     * unverified is true when the owner is someone else whose stored fingerprint differs from the
     * one the calendar names. originalSource is null unless includesEvents.
     */
    public record TeamCalendarFeed(
            String id, String role, String name, boolean unverified, List<FeedRecord> records,
            String kind, String ownerId, TeamCalendarCrypto.ShareBuffers buffers, boolean separate,
            String ownerName, String sourceOrigin, String originalSource, boolean includesEvents,
            TeamOriginalMetadata protectedMetadata, long revision) { }

    /** revision is the record's expected (current) revision, 0 for a new record. */
    public record HostedDavTeamPlainChange(
            String id, long revision, int formatVersion, boolean deleted, String busy, String details) { }

    /**
     * busy and details hold decrypted text; details is null when the caller holds no details key
     * for the record's epoch.
     */
    public record HostedDavTeamRecord(
            String id, long revision, long keyEpoch, int formatVersion, boolean deleted, String busy, String details) { }

    public record HostedDavTeamFeed(
            String collectionId, long davEpoch, String teamId, long revision, long keyEpoch,
            boolean rotationRequired, long bufferRevision, TeamCalendarCrypto.ShareBuffers busyBuffers,
            TeamCalendarCrypto.ShareBuffers detailsBuffers, List<HostedDavTeamRecord> records,
            TeamOriginalMetadata metadata) { }

    public record TeamOriginalSnapshot(
            String teamId, String ownerId, String role, long revision, long keyEpoch,
            boolean rotationRequired, long bufferRevision, TeamCalendarCrypto.ShareBuffers busyBuffers,
            TeamCalendarCrypto.ShareBuffers detailsBuffers, List<HostedDavTeamRecord> records,
            TeamOriginalMetadata metadata) { }

    // ---------------------------------------------------------------- session

    /** A fresh refresh token the client proposes for its next refresh (see refreshPrepared). */
    public static String prepareRefreshToken() {
        // 32 random bytes, base64url without padding, give a 43-character token.
        final byte[] value = new byte[32];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    public MorgaCloudSessionData login(
            final String email, final String password, final String deviceName, final String platform,
            final String appVersion, final String existingDeviceId) throws IOException {
        // device_id is left out when null; the reply must carry every field read below, or
        // text/number throw IOException.
        final JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("device_name", deviceName);
        body.addProperty("platform", platform);
        body.addProperty("app_version", appVersion);
        if (existingDeviceId != null) {
            body.addProperty("device_id", existingDeviceId);
        }
        final JsonObject reply = object(send("POST", path("auth/login"), null, body));
        return new MorgaCloudSessionData(
                text(reply, "user_id"), text(reply, "email"), text(reply, "display_name"),
                text(reply, "device_id"), text(reply, "access_token"), text(reply, "refresh_token"),
                number(reply, "access_expires_at"), number(reply, "refresh_expires_at"),
                text(reply, "account_plan"));
    }

    public MorgaCloudTokensData refresh(final String refreshToken) throws IOException {
        // Without a prepared token the server chooses the next refresh token.
        return refreshPrepared(refreshToken, null);
    }

    /**
     * Refresh that asks the server to take preparedRefreshToken as the next refresh token, so a
     * lost reply can be repeated with the same pair.
     */
    public MorgaCloudTokensData refreshPrepared(final String refreshToken, final String preparedRefreshToken)
            throws IOException {
        final JsonObject body = new JsonObject();
        body.addProperty("refresh_token", refreshToken);
        if (preparedRefreshToken != null) {
            body.addProperty("next_refresh_token", preparedRefreshToken);
        }
        final String raw;
        // Only failures to reach the host are mapped to RefreshNotSentException. A timeout or
        // other IOException after the request may have gone out, and any HttpException, propagate
        // unchanged, since the old token may then already be spent.
        try {
            raw = send("POST", path("auth/refresh"), null, body);
        } catch (ConnectException | UnknownHostException | NoRouteToHostException notSent) {
            throw new RefreshNotSentException(notSent);
        }
        final JsonObject reply = object(raw);
        return new MorgaCloudTokensData(text(reply, "access_token"), text(reply, "refresh_token"),
                number(reply, "access_expires_at"), number(reply, "refresh_expires_at"));
    }

    public void logout(final String accessToken, final String refreshToken) throws IOException {
        final JsonObject body = new JsonObject();
        // The access token authorizes the call; the refresh token in the body names the session
        // being ended.
        body.addProperty("refresh_token", refreshToken);
        send("POST", path("auth/logout"), accessToken, body);
    }

    public boolean deleteAccount(final String accessToken, final String password) throws IOException {
        final JsonObject body = new JsonObject();
        body.addProperty("password", password);
        // The result is the reply's "deleted" flag.
        return object(send("POST", path("account/delete"), accessToken, body)).get("deleted").getAsBoolean();
    }

    public AccountMembership getAccountMembership(final String accessToken, final String userId) throws IOException {
        // The reply's user_id must equal the expected one; a membership of another account is
        // refused, and a missing role becomes "".
        final JsonObject reply = object(send("GET", path("account/membership"), accessToken, null));
        if (!userId.equals(text(reply, "user_id"))) {
            throw new IOException("Die Mitgliedschaft gehört zu einem anderen Konto.");
        }
        return new AccountMembership(text(reply, "plan"), optText(reply, "role", ""));
    }

    public List<String> listDeviceIds(final String accessToken) throws IOException {
        final List<String> ids = new ArrayList<>();
        // The reply must contain a "device_ids" array of strings.
        for (final JsonElement id : object(send("GET", path("account/devices"), accessToken, null))
                .getAsJsonArray("device_ids")) {
            ids.add(id.getAsString());
        }
        return ids;
    }

    // ---------------------------------------------------------------- translations and admin

    public TranslationSnapshot publicTranslations() throws IOException {
        // Sent without a token, since a null access token leaves out the Authorization header.
        return translations(object(send("GET", path("translations"), null, null)));
    }

    public TranslationSnapshot adminTranslations(final String accessToken) throws IOException {
        return translations(object(send("GET", path("admin/translations"), accessToken, null)));
    }

    /** values null removes the override of key. */
    public TranslationSnapshot updateTranslation(
            final String accessToken, final long revision, final String key, final Map<String, String> values)
            throws IOException {
        // A null values map is sent as JSON null rather than left out.
        final JsonObject body = new JsonObject();
        body.addProperty("revision", revision);
        body.addProperty("key", key);
        body.add("values", values == null ? JsonNull.INSTANCE : stringMap(values));
        return translations(object(send("PUT", path("admin/translations"), accessToken, body)));
    }

    public List<AdminAccount> listAdminAccounts(final String accessToken) throws IOException {
        final List<AdminAccount> accounts = new ArrayList<>();
        for (final JsonElement item : object(send("GET", path("admin/accounts"), accessToken, null))
                .getAsJsonArray("accounts")) {
            accounts.add(adminAccount(item.getAsJsonObject()));
        }
        return accounts;
    }

    /** role and plan are the values last seen; a null newRole or newPlan leaves that field. */
    public AdminAccount updateAdminAccount(
            final String accessToken, final String id, final String role, final String newRole,
            final String plan, final String newPlan) throws IOException {
        // role and plan are always sent with the values last seen; new_role and new_plan are left
        // out when null.
        final JsonObject body = new JsonObject();
        body.addProperty("role", role);
        body.addProperty("plan", plan);
        if (newRole != null) {
            body.addProperty("new_role", newRole);
        }
        if (newPlan != null) {
            body.addProperty("new_plan", newPlan);
        }
        return adminAccount(object(send("PATCH", path("admin/accounts", id), accessToken, body)));
    }

    // ---------------------------------------------------------------- vault and sync

    /** Null when the account has no vault yet. */
    public MorgaCloudVaultData getVault(final String accessToken) throws IOException {
        final JsonObject reply;
        // Only 404 with error code vault_not_found means no vault; any other 404 or failure
        // propagates.
        try {
            reply = object(send("GET", path("vault"), accessToken, null));
        } catch (HttpException failure) {
            if (failure.getStatus() == 404 && "vault_not_found".equals(failure.getErrorCode())) {
                return null;
            }
            throw failure;
        }
        final List<MorgaVaultKeyWrappingData> wrappings = new ArrayList<>();
        // The reply must contain a key_wrappings array; updated_at defaults to "".
        for (final JsonElement item : reply.getAsJsonArray("key_wrappings")) {
            wrappings.add(wrapping(item.getAsJsonObject()));
        }
        return new MorgaCloudVaultData(cipher(reply.getAsJsonObject("cipher")), number(reply, "revision"),
                optText(reply, "updated_at", ""), wrappings);
    }

    public long createVault(final String accessToken, final MorgaPreparedVaultData prepared) throws IOException {
        final JsonObject body = new JsonObject();
        // The cipher and the first key wrapping are both taken from the prepared vault.
        body.add("cipher", json(prepared.getCipher()));
        body.add("key_wrapping", json(prepared.getKeyWrapping()));
        return number(object(send("POST", path("vault"), accessToken, body)), "revision");
    }

    public long updateVault(final String accessToken, final long expectedRevision, final MorgaVaultCipherData cipher)
            throws IOException {
        final JsonObject body = new JsonObject();
        // expected_revision is the revision the caller based the cipher on; the result is the
        // revision from the reply.
        body.addProperty("expected_revision", expectedRevision);
        body.add("cipher", json(cipher));
        return number(object(send("PUT", path("vault"), accessToken, body)), "revision");
    }

    public MorgaSyncBatchData getSyncRecords(final String accessToken, final long sinceRevision, final int limit)
            throws IOException {
        // since and limit go into the query. calendar_atomic_upload is false when the reply lacks
        // it.
        final HttpUrl url = path("sync/records").newBuilder()
                .addQueryParameter("since", Long.toString(sinceRevision))
                .addQueryParameter("limit", Integer.toString(limit)).build();
        final JsonObject reply = object(send("GET", url, accessToken, null));
        return new MorgaSyncBatchData(records(reply.getAsJsonArray("records")), number(reply, "current_revision"),
                reply.get("has_more").getAsBoolean(), optFlag(reply, "calendar_atomic_upload"));
    }

    public MorgaSyncApplyData pushSyncRecords(final String accessToken, final List<MorgaSyncChangeData> changes)
            throws IOException {
        final JsonObject body = new JsonObject();
        // Each change is converted by changes(), so a null cipher goes out as JSON null.
        body.add("changes", changes(changes));
        return applied(object(send("POST", path("sync/records"), accessToken, body)));
    }

    /** Applies all changes or none, and only while the calendar revision is still the expected one. */
    public MorgaSyncApplyData pushCalendarSyncRecords(
            final String accessToken, final long expectedCalendarRevision, final List<MorgaSyncChangeData> changes)
            throws IOException {
        final JsonObject body = new JsonObject();
        // The same change format as pushSyncRecords, sent to sync/calendar with the expected
        // calendar revision.
        body.addProperty("expected_calendar_revision", expectedCalendarRevision);
        body.add("changes", changes(changes));
        return applied(object(send("POST", path("sync/calendar"), accessToken, body)));
    }

    public void registerCalendarFileReferences(
            final String accessToken, final String collectionId, final List<MorgaSyncChangeData> records)
            throws IOException {
        final JsonObject body = new JsonObject();
        // The records are encoded like sync changes; the reply body is not read.
        body.addProperty("collection_id", collectionId);
        body.add("records", changes(records));
        send("POST", path("sync/file-references"), accessToken, body);
    }

    // ---------------------------------------------------------------- attachments

    public boolean hasCalendarAttachment(final String accessToken, final String id) throws IOException {
        // HEAD replies have no body, so any 404 counts as absent whatever its error code; other
        // failures propagate.
        try {
            send("HEAD", path("attachments", id), accessToken, null);
            return true;
        } catch (HttpException failure) {
            if (failure.getStatus() == 404) {
                return false;
            }
            throw failure;
        }
    }

    public void putCalendarAttachment(final String accessToken, final String id, final MorgaVaultCipherData cipher)
            throws IOException {
        // The cipher JSON is the whole request body.
        send("PUT", path("attachments", id), accessToken, json(cipher));
    }

    public MorgaVaultCipherData getCalendarAttachment(final String accessToken, final String id) throws IOException {
        return cipher(object(send("GET", path("attachments", id), accessToken, null)));
    }

    /** Stored under the cipher's vault id, which is the attachment's id. */
    public void putTeamCalendarAttachment(
            final String accessToken, final String calendarId, final MorgaVaultCipherData cipher) throws IOException {
        // The path id is taken from cipher.getVaultId(), so the caller cannot store a cipher under
        // another id.
        send("PUT", path("team-calendars", calendarId, "attachments", cipher.getVaultId()), accessToken, json(cipher));
    }

    public MorgaVaultCipherData getTeamCalendarAttachment(
            final String accessToken, final String calendarId, final String id) throws IOException {
        return cipher(object(send("GET", path("team-calendars", calendarId, "attachments", id), accessToken, null)));
    }

    // ---------------------------------------------------------------- inventory

    public MorgaOwnedInventoryData.Snapshot getOwnedInventory(final String accessToken) throws IOException {
        // dav_enabled, deleted and retained default to false; team_calendar_id and display_name to
        // null.
        final JsonObject reply = object(send("GET", path("inventory"), accessToken, null));
        final List<MorgaOwnedInventoryData.Collection> collections = new ArrayList<>();
        for (final JsonElement element : reply.getAsJsonArray("collections")) {
            final JsonObject item = element.getAsJsonObject();
            collections.add(new MorgaOwnedInventoryData.Collection(
                    text(item, "id"), text(item, "kind"), text(item, "origin"), number(item, "revision"),
                    optFlag(item, "deleted"), number(item, "key_epoch"), optFlag(item, "dav_enabled"),
                    optText(item, "team_calendar_id", null), optText(item, "display_name", null),
                    optFlag(item, "retained")));
        }
        final List<String> required = new ArrayList<>();
        for (final JsonElement id : reply.getAsJsonArray("required_team_calendars")) {
            required.add(id.getAsString());
        }
        // A missing or null inventory_revision becomes a null Long instead of failing like the
        // required fields.
        final JsonElement inventoryRevision = reply.get("inventory_revision");
        return new MorgaOwnedInventoryData.Snapshot(
                (int) number(reply, "version"),
                inventoryRevision == null || inventoryRevision.isJsonNull() ? null : inventoryRevision.getAsLong(),
                number(reply, "generation"), number(reply, "record_revision"), collections, required);
    }

    public MorgaOwnedInventoryData.Receipt registerOwnedCollections(
            final String accessToken, final MorgaOwnedInventoryData.Submission submission) throws IOException {
        // The submission is encoded by json(Submission) and the reply read by receipt().
        return receipt(object(send("POST", path("inventory/collections"), accessToken, json(submission))));
    }

    public MorgaOwnedInventoryData.Receipt putOwnedInventory(
            final String accessToken, final MorgaOwnedInventoryData.Submission submission) throws IOException {
        // Same body and receipt as registerOwnedCollections, sent as PUT inventory.
        return receipt(object(send("PUT", path("inventory"), accessToken, json(submission))));
    }

    public MorgaOwnedInventoryData.Receipt refreshOwnedTeamInventory(
            final String accessToken, final long expectedRecordRevision, final long expectedGeneration,
            final String operationId) throws IOException {
        // expected_record_revision and expected_generation are the values last read from
        // getOwnedInventory, and operation_id names the operation.
        final JsonObject body = new JsonObject();
        body.addProperty("expected_record_revision", expectedRecordRevision);
        body.addProperty("expected_generation", expectedGeneration);
        body.addProperty("operation_id", operationId);
        return receipt(object(send("POST", path("inventory/teams"), accessToken, body)));
    }

    // ---------------------------------------------------------------- hosted DAV

    /**
     * Sends one dav-access.php / dav-sync.php request and returns the raw JSON reply. The changes
     * travel inside the body as "changes" (a publish names its bound records in "records").
     */
    public String hostedDavRequest(
            final String accessToken, final String method, final String endpoint, final Map<String, String> query,
            final String body, final List<MorgaSyncChangeData> changes) throws IOException {
        // endpoint is appended with addPathSegments, so a value such as "dav-sync.php" or one
        // containing "/" is split into segments. Query parameters follow the map's iteration
        // order.
        final HttpUrl.Builder url = base.newBuilder().addPathSegments(endpoint);
        for (final Map.Entry<String, String> entry : query.entrySet()) {
            url.addQueryParameter(entry.getKey(), entry.getValue());
        }
        JsonObject payload = null;
        if (body != null) {
            // body must be a JSON object, or object() throws IOException.
            payload = object(body);
        }
        if (changes != null) {
            if (payload == null) {
                payload = new JsonObject();
            }
            // changes replaces any "changes" already in the body. With neither body nor changes,
            // the request is sent without a body.
            payload.add("changes", changes(changes));
        }
        return send(method, url.build(), accessToken, payload);
    }

    public MorgaHostedDavRecordPageData getHostedDavRecords(
            final String accessToken, final String collectionId, final long epoch, final long after,
            final int limit, final Long expectedSyncRevision) throws IOException {
        // expected_sync_revision is added only when given.
        final HttpUrl.Builder url = path("dav/records").newBuilder()
                .addQueryParameter("collection_id", collectionId)
                .addQueryParameter("epoch", Long.toString(epoch))
                .addQueryParameter("after", Long.toString(after))
                .addQueryParameter("limit", Integer.toString(limit));
        if (expectedSyncRevision != null) {
            url.addQueryParameter("expected_sync_revision", expectedSyncRevision.toString());
        }
        final JsonObject reply = object(send("GET", url.build(), accessToken, null));
        // relocation_tracking is false when the reply lacks it; every other field is required.
        return new MorgaHostedDavRecordPageData(number(reply, "epoch"), number(reply, "dav_revision"),
                number(reply, "sync_revision"), records(reply.getAsJsonArray("records")),
                reply.get("has_more").getAsBoolean(), number(reply, "next_after"),
                optFlag(reply, "relocation_tracking"));
    }

    public MorgaVaultCipherData getHostedDavFile(final String accessToken, final Map<String, String> query)
            throws IOException {
        // The caller's query map names the file; the reply is the cipher object.
        return cipher(object(send("GET", withQuery(path("dav/files"), query), accessToken, null)));
    }

    public void putHostedDavFile(
            final String accessToken, final Map<String, String> query, final MorgaVaultCipherData cipher)
            throws IOException {
        send("PUT", withQuery(path("dav/files"), query), accessToken, json(cipher));
    }

    public MorgaVaultCipherData getHostedDavTeamFile(
            final String accessToken, final String collectionId, final long epoch, final String teamId,
            final String id) throws IOException {
        // A LinkedHashMap keeps the query parameters in this order.
        final Map<String, String> query = new LinkedHashMap<>();
        query.put("collection_id", collectionId);
        query.put("epoch", Long.toString(epoch));
        query.put("team_id", teamId);
        query.put("id", id);
        return cipher(object(send("GET", withQuery(path("dav/team-files"), query), accessToken, null)));
    }

    public void putHostedDavTeamFile(
            final String accessToken, final String collectionId, final long epoch, final String teamId,
            final long teamEpoch, final MorgaVaultCipherData cipher) throws IOException {
        // Writes name the team epoch instead of a file id.
        final Map<String, String> query = new LinkedHashMap<>();
        query.put("collection_id", collectionId);
        query.put("epoch", Long.toString(epoch));
        query.put("team_id", teamId);
        query.put("team_epoch", Long.toString(teamEpoch));
        send("PUT", withQuery(path("dav/team-files"), query), accessToken, json(cipher));
    }

    /** Reads a team calendar bound to a hosted DAV collection, records in pages of pageSize. */
    public HostedDavTeamFeed readHostedDavTeam(
            final String accessToken, final String userId, final String key, final String collectionId,
            final long epoch, final String teamId, final int pageSize) throws IOException, GeneralSecurityException {
        final Map<String, String> query = new LinkedHashMap<>();
        query.put("collection_id", collectionId);
        query.put("epoch", Long.toString(epoch));
        query.put("team_id", teamId);
        // Calendar, keys and records all come from this one reply plus the record pages that
        // follow.
        final JsonObject reply = object(send("GET", withQuery(path("dav/team"), query), accessToken, null));
        // A reply for another collection or epoch is refused before anything is decrypted.
        if (!collectionId.equals(text(reply, "collection_id")) || number(reply, "epoch") != epoch) {
            throw new IOException("Die DAV-Teamantwort passt nicht zur Sammlung.");
        }
        final JsonObject calendar = reply.getAsJsonObject("calendar");
        // keys() fetches or creates the caller's identity first, so this call can issue a PUT
        // team-identity.
        final Keys keys = keys(accessToken, userId, key, calendar);
        final TeamCalendarCrypto.ShareBuffers buffers = buffers(calendar.get("shared_buffers"));
        // The one shared_buffers value fills both the busy and the details buffer fields.
        return new HostedDavTeamFeed(collectionId, epoch, text(calendar, "id"), number(calendar, "revision"),
                number(calendar, "key_epoch"), optFlag(calendar, "rotation_required"),
                number(calendar, "buffer_revision"), buffers, buffers,
                teamRecords(accessToken, calendar, keys, pageSize), protectedMetadata(calendar, keys));
    }

    /**
     * Encrypts team record changes for the "team" field of a dav-sync.php team operation. The
     * result is a JSON object: calendar_id, expected_revision, key_epoch, expected_buffer_revision,
     * expected_metadata_revision, metadata?, changes[], source? (the calendar's own record).
     */
    public String encryptHostedDavTeamChanges(
            final String accessToken, final String userId, final String key, final String collectionId,
            final long davEpoch, final String teamId, final long revision, final long keyEpoch,
            final long bufferRevision, final List<HostedDavTeamPlainChange> changes,
            final HostedDavTeamPlainChange source, final long metadataRevision,
            final TeamOriginalMetadataChange metadata) throws IOException, GeneralSecurityException {
        // teamChanges fetches the calendar again to unwrap keys, then seals everything under
        // keyEpoch.
        final JsonObject body = teamChanges(accessToken, userId, key, teamId, revision, keyEpoch, bufferRevision,
                changes, source, metadataRevision, metadata);
        body.addProperty("collection_id", collectionId);
        body.addProperty("dav_epoch", davEpoch);
        return body.toString();
    }

    // ---------------------------------------------------------------- team originals

    public TeamOriginalSnapshot readTeamOriginals(
            final String accessToken, final String userId, final String key, final String teamId, final int pageSize)
            throws IOException, GeneralSecurityException {
        // Same reading as readHostedDavTeam, from team-calendars/{teamId} instead of the DAV
        // endpoint.
        final JsonObject calendar = calendar(accessToken, teamId);
        final Keys keys = keys(accessToken, userId, key, calendar);
        final TeamCalendarCrypto.ShareBuffers buffers = buffers(calendar.get("shared_buffers"));
        return new TeamOriginalSnapshot(teamId, text(calendar, "owner_id"), text(calendar, "role"),
                number(calendar, "revision"), number(calendar, "key_epoch"), optFlag(calendar, "rotation_required"),
                number(calendar, "buffer_revision"), buffers, buffers,
                teamRecords(accessToken, calendar, keys, pageSize), protectedMetadata(calendar, keys));
    }

    /** Same body as encryptHostedDavTeamChanges, for writeTeamOriginalChanges. */
    public String encryptTeamOriginalChanges(
            final String accessToken, final String userId, final String key, final TeamOriginalSnapshot snapshot,
            final List<HostedDavTeamPlainChange> changes, final HostedDavTeamPlainChange source,
            final TeamOriginalMetadataChange metadata) throws IOException, GeneralSecurityException {
        // The expected revisions come from the snapshot, and the expected metadata revision is 0
        // when the snapshot has no protected metadata.
        return teamChanges(accessToken, userId, key, snapshot.teamId(), snapshot.revision(), snapshot.keyEpoch(),
                snapshot.bufferRevision(), changes, source,
                snapshot.metadata() == null ? 0L : snapshot.metadata().revision(), metadata).toString();
    }

    /**
     * Sends a body from encryptTeamOriginalChanges; returns the raw receipt {team_calendar_id,
     * team_key_epoch, team_revision, team_metadata_revision, applied[{id,revision}], replayed}.
     */
    public String writeTeamOriginalChanges(final String accessToken, final String body) throws IOException {
        // The body is parsed back into JSON, so a string that is not a JSON object fails with
        // IOException before sending.
        return send("POST", path("team-originals"), accessToken, object(body));
    }

    // ---------------------------------------------------------------- team identity and contacts

    /** Creates the identity key pair on first use; returns its fingerprint, the code peers confirm. */
    public String enableTeamCalendarIdentity(final String accessToken, final String userId, final String vaultKey)
            throws IOException, GeneralSecurityException {
        // identity() creates and uploads the key pair on a 404, so the first call has that side
        // effect.
        return TeamCalendarCrypto.fingerprint(identity(accessToken, userId, vaultKey).publicKey());
    }

    /** Confirms a peer by the code they read out; calendarId names the calendar that asked for it. */
    public void confirmTeamCalendarPeer(
            final String accessToken, final String userId, final String vaultKey, final String code,
            final String calendarId) throws IOException, GeneralSecurityException {
        // The lookup uses the code without spaces and hyphens, lowercased. The returned key's
        // fingerprint is still checked against the code, so a reply for some other key is
        // rejected.
        final JsonObject peer = lookupIdentity(accessToken, "code", code.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT));
        if (peer == null) {
            throw new GeneralSecurityException("Zu diesem Code gibt es kein Konto.");
        }
        final String fingerprint = TeamCalendarCrypto.fingerprint(text(peer, "public_key"));
        if (!TeamCalendarCrypto.sameFingerprint(fingerprint, code)) {
            throw new GeneralSecurityException("Der Code passt nicht zum Schlüssel des Kontakts.");
        }
        // The contact is stored under the e-mail from the identity reply.
        verifyContact(accessToken, userId, vaultKey, text(peer, "email"), fingerprint, calendarId);
    }

    public TeamCalendarContact teamCalendarContact(
            final String accessToken, final String userId, final String key, final String email)
            throws IOException, GeneralSecurityException {
        // unavailable when no identity exists for the address. On first contact the current key is
        // stored as verified. Afterwards a differing key gives "changed" with the new fingerprint,
        // so the caller can offer it to shareTeamCalendarByAddress.
        final JsonObject peer = lookupIdentity(accessToken, "email", email.trim());
        if (peer == null) {
            return new TeamCalendarContact("unavailable", "");
        }
        final String current = TeamCalendarCrypto.fingerprint(text(peer, "public_key"));
        // contacts() is read fresh on each call and keeps only entries whose MAC checks out.
        final String verified = contacts(accessToken, userId, key).get(normal(email));
        if (verified == null) {
            // A contact met for the first time is trusted with its current key; a later change of
            // that key shows as "changed".
            verifyContact(accessToken, userId, key, email, current, null);
            return new TeamCalendarContact("verified", "");
        }
        return TeamCalendarCrypto.sameFingerprint(verified, current)
                ? new TeamCalendarContact("verified", "")
                : new TeamCalendarContact("changed", current);
    }

    /** "available" when the address has a team calendar identity, else "unavailable". */
    public String teamCalendarContactStatus(final String accessToken, final String email) throws IOException {
        // Only checks whether an identity exists; no fingerprint is compared.
        return lookupIdentity(accessToken, "email", email.trim()) == null ? "unavailable" : "available";
    }

    public boolean isVerifiedTeamCalendarContact(
            final String accessToken, final String userId, final String key, final String email)
            throws IOException, GeneralSecurityException {
        // A first contact also counts as verified, since teamCalendarContact stores it on the
        // spot.
        return "verified".equals(teamCalendarContact(accessToken, userId, key, email).status());
    }

    // ---------------------------------------------------------------- team calendars

    public TeamCalendar createTeamCalendar(
            final String accessToken, final String userId, final String vaultKey, final String id, final String name)
            throws IOException, GeneralSecurityException {
        // A new team calendar is never separate and has no source origin.
        final String metadata = encodeMetadata(name, false, "");
        final JsonObject calendar = createCalendar(accessToken, userId, vaultKey, id, "team", metadata);
        // The root record (format 1) carries the metadata; the originals upgrade it to format 2 on
        // their first write.
        writeTeamOriginalChanges(accessToken, teamChanges(accessToken, userId, vaultKey, id, number(calendar, "revision"),
                1L, number(calendar, "buffer_revision"), List.of(),
                new HostedDavTeamPlainChange(id, 0L, 1, false, metadata, metadata), 0L, null).toString());
        // The name returned is the one passed in, not one read back from the server.
        return new TeamCalendar(text(calendar, "id"), name, optFlag(calendar, "shared"), text(calendar, "kind"));
    }

    public List<TeamCalendar> getOwnTeamCalendars(final String accessToken, final String userId, final String vaultKey)
            throws IOException, GeneralSecurityException {
        final List<TeamCalendar> calendars = new ArrayList<>();
        // Only calendars the user owns are asked for with owned=1. Each name is decrypted, so one
        // calendar whose keys cannot be unwrapped fails the whole list.
        for (final JsonElement element : object(send("GET",
                path("team-calendars").newBuilder().addQueryParameter("owned", "1").build(), accessToken, null))
                .getAsJsonArray("calendars")) {
            final JsonObject calendar = element.getAsJsonObject();
            final Keys keys = keys(accessToken, userId, vaultKey, calendar);
            calendars.add(new TeamCalendar(text(calendar, "id"), metadata(calendar, keys).name(),
                    optFlag(calendar, "shared"), text(calendar, "kind")));
        }
        return calendars;
    }

    /**
     * Reads the calendars the user can see (all when ids is null); records are read and decrypted
     * only for the selected ones.
     */
    public List<TeamCalendarFeed> readTeamCalendars(
            final String accessToken, final String userId, final String key, final List<String> ids,
            final List<String> selected) throws IOException, GeneralSecurityException {
        // Reading team calendars gives the user a team identity, so owners can share with them.
        identity(accessToken, userId, key);
        // A mutable copy: owners trusted below are added to it, so later calendars of the same
        // owner are not verified again.
        final Map<String, String> verified = contacts(accessToken, userId, key);
        final List<TeamCalendarFeed> feeds = new ArrayList<>();
        for (final JsonElement element : object(send("GET", path("team-calendars"), accessToken, null))
                .getAsJsonArray("calendars")) {
            final JsonObject calendar = element.getAsJsonObject();
            final String id = text(calendar, "id");
            // ids null keeps every calendar; selected must not be null.
            if (ids != null && !ids.contains(id)) {
                continue;
            }
            final Keys keys = keys(accessToken, userId, key, calendar);
            final TeamMetadata metadata = metadata(calendar, keys);
            final String role = text(calendar, "role");
            final String ownerId = text(calendar, "owner_id");
            final boolean own = userId.equals(ownerId);
            final String ownerEmail = normal(optText(calendar, "owner_email", ""));
            // An owner is trusted on first sight only when the calendar names a non-empty owner
            // fingerprint.
            if (!own && !verified.containsKey(ownerEmail) && !optText(calendar, "owner_fingerprint", "").isEmpty()) {
                // The owner met for the first time is trusted with the key the calendar names.
                verifyContact(accessToken, userId, key, ownerEmail, optText(calendar, "owner_fingerprint", ""), id);
                verified.put(ownerEmail, optText(calendar, "owner_fingerprint", ""));
            }
            // For example, with owner fingerprint A stored earlier and the calendar now naming B,
            // unverified is true. One's own calendars are never unverified.
            final boolean unverified = !own && !TeamCalendarCrypto.sameFingerprint(
                    verified.get(normal(optText(calendar, "owner_email", ""))),
                    optText(calendar, "owner_fingerprint", ""));
            final boolean includesEvents = selected.contains(id);
            final List<FeedRecord> records = new ArrayList<>();
            // The root record (id = calendar id) is the source header, not an event; from format 2
            // on its details are the feed's original source.
            String originalSource = null;
            // Deleted records are skipped. The busy role reads the busy text, and so does any
            // record whose details are null, because no details key exists for its epoch.
            if (includesEvents) {
                for (final HostedDavTeamRecord record : teamRecords(accessToken, calendar, keys, RECORD_PAGE)) {
                    if (record.deleted()) {
                        continue;
                    }
                    if (record.id().equals(id)) {
                        // The busy role never gets the original source, and neither do format 1
                        // root records.
                        originalSource = record.formatVersion() >= 2 && !"busy".equals(role) ? record.details() : null;
                        continue;
                    }
                    final String plaintext = "busy".equals(role) || record.details() == null
                            ? record.busy() : record.details();
                    records.add(new FeedRecord(record.id(), record.revision(), plaintext, record.formatVersion()));
                }
            }
            feeds.add(new TeamCalendarFeed(id, role, metadata.name(), unverified, records, text(calendar, "kind"),
                    ownerId, buffers(calendar.get("my_buffers")), metadata.separate(),
                    optText(calendar, "owner_name", ""), metadata.sourceOrigin(),
                    includesEvents ? originalSource : null, includesEvents,
                    protectedMetadata(calendar, keys), number(calendar, "revision")));
        }
        return feeds;
    }

    /** busy and details both null deletes the record; returns the record's new revision. */
    public long writeTeamCalendarEvent(
            final String accessToken, final String userId, final String key, final String calendarId,
            final String recordId, final long revision, final String busy, final String details)
            throws IOException, GeneralSecurityException {
        // Ordinary event writes are not publication buffer writes.
        return writeTeamCalendarEvent(accessToken, userId, key, calendarId, recordId, revision, busy, details, false);
    }

    /** publicationBuffers marks an owner's write of the time buffers of a publication record. */
    public long writeTeamCalendarEvent(
            final String accessToken, final String userId, final String key, final String calendarId,
            final String recordId, final long revision, final String busy, final String details,
            final boolean publicationBuffers) throws IOException, GeneralSecurityException {
        // The calendar is fetched again, so the record is sealed under the current key epoch; a
        // missing key for it throws from Keys.
        final JsonObject calendar = calendar(accessToken, calendarId);
        final Keys keys = keys(accessToken, userId, key, calendar);
        final long epoch = number(calendar, "key_epoch");
        final JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        body.addProperty("key_epoch", epoch);
        // Writes through this method always use record format 1.
        body.addProperty("format_version", 1);
        body.addProperty("deleted", busy == null && details == null);
        body.addProperty("publication_buffers", publicationBuffers);
        // A null part goes out as JSON null; each sealed part is bound to calendar, record and
        // part name by recordAad.
        body.addProperty("busy", busy == null ? null
                : TeamCalendarCrypto.seal(keys.busy(epoch), busy, recordAad(calendarId, recordId, "busy")));
        body.addProperty("details", details == null ? null
                : TeamCalendarCrypto.seal(keys.details(epoch), details, recordAad(calendarId, recordId, "details")));
        return number(object(send("PUT", path("team-calendars", calendarId, "records", recordId), accessToken, body)),
                "revision");
    }

    public TeamCalendarSharing getTeamCalendarSharing(
            final String accessToken, final String userId, final String key, final String id) throws IOException {
        // The sharing reply is read by sharing(); shared_buffer_revision is required.
        return sharing(object(send("GET", path("team-calendars", id, "sharing"), accessToken, null)));
    }

    public TeamCalendarSharing setPublicationSharedBuffers(
            final String accessToken, final String userId, final String key, final String id, final long expected,
            final TeamCalendarCrypto.ShareBuffers buffers) throws IOException {
        final JsonObject body = new JsonObject();
        // expected is the shared buffer revision last seen.
        body.addProperty("expected_revision", expected);
        body.add("buffers", json(buffers));
        return sharing(object(send("PUT", path("team-calendars", id, "shared-buffers"), accessToken, body)));
    }

    /**
     * Changes a member's role (null role removes the member); expected is the role last seen.
     * Keys the new role needs are wrapped to the member's identity before sending.
     */
    public TeamCalendarSharing setTeamCalendarMember(
            final String accessToken, final String userId, final String key, final String id,
            final String recipient, final String expected, final String role,
            final TeamCalendarCrypto.ShareBuffers buffers) throws IOException, GeneralSecurityException {
        final JsonObject body = new JsonObject();
        // role null is sent as JSON null, which the class doc describes as removing the member.
        body.addProperty("expected_role", expected);
        body.addProperty("role", role);
        if (buffers != null) {
            body.add("buffers", json(buffers));
        }
        // New keys are wrapped only when the role actually changes, because the set of keys a
        // member may hold depends on the role (busy members get no details key).
        if (role != null && !role.equals(expected)) {
            final JsonObject calendar = calendar(accessToken, id);
            String memberId = null;
            for (final JsonElement element : calendar.getAsJsonArray("members")) {
                final JsonObject member = element.getAsJsonObject();
                // The recipient may be an account id or an e-mail compared after trim and
                // lowercasing; if several members match, the last one wins.
                if (recipient.equals(text(member, "account_id"))
                        || normal(recipient).equals(normal(optText(member, "email", "")))) {
                    memberId = text(member, "account_id");
                }
            }
            if (memberId == null) {
                // Both 404 errors are raised here without a request, in the same form as server
                // errors.
                throw new HttpException(404, "member_not_found");
            }
            final JsonObject peer = lookupIdentity(accessToken, "user_id", memberId);
            if (peer == null) {
                throw new HttpException(404, "identity_not_found");
            }
            body.add("keys", wrapKeys(calendar, keys(accessToken, userId, key, calendar),
                    text(peer, "public_key"), role));
        }
        return sharing(object(send("PATCH", path("team-calendars", id, "members", recipient), accessToken, body)));
    }

    /** Shares after checking the code the contact read out against their identity key. */
    public TeamCalendarSharing shareTeamCalendarWithContact(
            final String accessToken, final String userId, final String key, final String id, final String email,
            final String code, final String role, final TeamCalendarCrypto.ShareBuffers buffers)
            throws IOException, GeneralSecurityException {
        // The identity must exist and its fingerprint must equal the code the contact read out
        // before anything is stored or shared.
        final JsonObject peer = requireIdentity(accessToken, email);
        final String fingerprint = TeamCalendarCrypto.fingerprint(text(peer, "public_key"));
        if (!TeamCalendarCrypto.sameFingerprint(fingerprint, code)) {
            throw new GeneralSecurityException("Der Code passt nicht zum Schlüssel des Kontakts.");
        }
        verifyContact(accessToken, userId, key, email, fingerprint, id);
        return addMember(accessToken, userId, key, id, peer, role, buffers);
    }

    /**
     * Shares with a verified address; a non-blank replacementFingerprint accepts the contact's
     * changed key when it is the current one.
     */
    public TeamCalendarSharing shareTeamCalendarByAddress(
            final String accessToken, final String userId, final String key, final String id, final String email,
            final String replacementFingerprint, final String role, final TeamCalendarCrypto.ShareBuffers buffers)
            throws IOException, GeneralSecurityException {
        // verified is null for a contact never stored, which does not match the current
        // fingerprint. Such a contact, or one with a changed key, is shared with only when
        // replacementFingerprint equals the current fingerprint, and that fingerprint is stored
        // first.
        final JsonObject peer = requireIdentity(accessToken, email);
        final String fingerprint = TeamCalendarCrypto.fingerprint(text(peer, "public_key"));
        final String verified = contacts(accessToken, userId, key).get(normal(email));
        if (!TeamCalendarCrypto.sameFingerprint(verified, fingerprint)) {
            if (replacementFingerprint == null || replacementFingerprint.isBlank()
                    || !TeamCalendarCrypto.sameFingerprint(replacementFingerprint, fingerprint)) {
                throw new GeneralSecurityException("Der Kontakt ist nicht bestätigt.");
            }
            verifyContact(accessToken, userId, key, email, fingerprint, id);
        }
        return addMember(accessToken, userId, key, id, peer, role, buffers);
    }

    /**
     * Starts a new key epoch: new keys for every remaining member and all records, the name and the
     * protected metadata encrypted again under them.
     */
    public TeamCalendarSharing rotateTeamCalendarKeys(
            final String accessToken, final String userId, final String key, final String id)
            throws IOException, GeneralSecurityException {
        final JsonObject calendar = calendar(accessToken, id);
        // The old keys are needed to read every record, the name and the metadata before they are
        // sealed again.
        final Keys old = keys(accessToken, userId, key, calendar);
        // The new epoch is the current one plus one; expected_key_epoch below sends the current
        // one back.
        final long epoch = number(calendar, "key_epoch") + 1;
        final Keys fresh = new Keys();
        fresh.busy.put(epoch, TeamCalendarCrypto.newKey());
        fresh.details.put(epoch, TeamCalendarCrypto.newKey());
        final JsonObject memberKeys = new JsonObject();
        for (final JsonElement element : calendar.getAsJsonArray("members")) {
            final JsonObject member = element.getAsJsonObject();
            // Members without a team identity are left out of the key set.
            final JsonObject peer = lookupIdentity(accessToken, "user_id", text(member, "account_id"));
            if (peer != null) {
                // Each member gets the new epoch's keys their role allows; wrapEpoch leaves out
                // the details key for busy members.
                memberKeys.add(text(member, "account_id"),
                        wrapEpoch(id, epoch, fresh, text(peer, "public_key"), text(member, "role")));
            }
        }
        final JsonArray records = new JsonArray();
        // Every record is sent again, deleted ones included, with its current revision as
        // expected_revision.
        for (final HostedDavTeamRecord record : teamRecords(accessToken, calendar, old, RECORD_PAGE)) {
            final JsonObject row = new JsonObject();
            row.addProperty("id", record.id());
            row.addProperty("expected_revision", record.revision());
            row.addProperty("busy", record.busy() == null ? null
                    : TeamCalendarCrypto.seal(fresh.busy(epoch), record.busy(), recordAad(id, record.id(), "busy")));
            row.addProperty("details", record.details() == null ? null
                    : TeamCalendarCrypto.seal(fresh.details(epoch), record.details(), recordAad(id, record.id(), "details")));
            records.add(row);
        }
        final JsonObject body = new JsonObject();
        body.addProperty("expected_key_epoch", epoch - 1);
        body.addProperty("key_epoch", epoch);
        body.add("keys", memberKeys);
        body.add("records", records);
        // The name is opened with the busy key of the epoch it was sealed in (name_epoch), which
        // may be older than the current one, and sealed again with the new busy key.
        body.addProperty("name_metadata", TeamCalendarCrypto.seal(fresh.busy(epoch),
                TeamCalendarCrypto.open(old.busy(number(calendar, "name_epoch")), text(calendar, "name_metadata"),
                        nameAad(id)), nameAad(id)));
        final TeamOriginalMetadata metadata = protectedMetadata(calendar, old);
        if (metadata != null) {
            // Protected metadata is sealed again only when the calendar has some.
            body.add("protected_metadata", sealMetadata(id, epoch, fresh, metadata.busy(), metadata.details()));
        }
        return sharing(object(send("POST", path("team-calendars", id, "rotate"), accessToken, body)));
    }

    // ---------------------------------------------------------------- publications

    /** Revision 0 and an empty digest when the publication does not exist yet. */
    public PublicationState getPublicationState(final String accessToken, final String userId, final String id)
            throws IOException {
        // Any 404 counts as never published, whatever its error code.
        try {
            final JsonObject reply = object(send("GET", path("team-calendars", id, "publication"), accessToken, null));
            return new PublicationState(number(reply, "revision"), optText(reply, "digest", ""));
        } catch (HttpException failure) {
            if (failure.getStatus() == 404) {
                return new PublicationState(0L, "");
            }
            throw failure;
        }
    }

    /**
     * Replaces the events of a publication while it is still at revision and digest (creating it
     * at revision 0).
     */
    public TeamCalendar publishCalendar(
            final String accessToken, final String userId, final String key, final String id, final String name,
            final long revision, final String digest, final List<PublicationEvent> events, final boolean separate,
            final String sourceOrigin) throws IOException, GeneralSecurityException {
        final String encodedMetadata = encodeMetadata(name, separate, sourceOrigin);
        // Revision 0 first creates the calendar with kind "publication"; otherwise the existing
        // calendar is fetched.
        final JsonObject calendar = revision == 0L
                ? createCalendar(accessToken, userId, key, id, "publication", encodedMetadata)
                : calendar(accessToken, id);
        final Keys keys = keys(accessToken, userId, key, calendar);
        final long epoch = number(calendar, "key_epoch");
        final JsonArray records = new JsonArray();
        // The hash covers the metadata and then each event's id, busy and details, each
        // length-prefixed by update, in list order.
        final MessageDigest hash = sha256();
        update(hash, encodedMetadata);
        for (final PublicationEvent event : events) {
            final JsonObject row = new JsonObject();
            row.addProperty("id", event.id());
            row.addProperty("busy", TeamCalendarCrypto.seal(keys.busy(epoch), event.busy(),
                    recordAad(id, event.id(), "busy")));
            row.addProperty("details", TeamCalendarCrypto.seal(keys.details(epoch), event.details(),
                    recordAad(id, event.id(), "details")));
            records.add(row);
            update(hash, event.id());
            update(hash, event.busy());
            update(hash, event.details());
        }
        final JsonObject body = new JsonObject();
        body.addProperty("expected_revision", revision);
        body.addProperty("expected_digest", digest);
        // Only a keyed value leaves the client: an HMAC over the hash, under a key derived from
        // the vault key, the user id and the calendar id.
        body.addProperty("digest", TeamCalendarCrypto.hex(
                TeamCalendarCrypto.hmac(TeamCalendarCrypto.derive(key, "morga-publication-digest-v1", userId, id),
                        "digest", TeamCalendarCrypto.encode(hash.digest())), 32));
        body.addProperty("key_epoch", epoch);
        // The name is sealed with the busy key, which busy-role members hold too.
        body.addProperty("name_metadata", TeamCalendarCrypto.seal(keys.busy(epoch), encodedMetadata, nameAad(id)));
        body.add("records", records);
        final JsonObject reply = object(send("PUT", path("team-calendars", id, "publication"), accessToken, body));
        return new TeamCalendar(text(reply, "id"), name, optFlag(reply, "shared"), text(reply, "kind"));
    }

    // ---------------------------------------------------------------- metadata

    public static TeamMetadata decodeTeamCalendarMetadata(final String value) {
        final JsonObject item;
        try {
            // Text that is not JSON or not an object gives IllegalArgumentException.
            item = JsonParser.parseString(value).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Ungültige Teamkalender-Metadaten.", invalid);
        }
        if (!item.has("name") || item.get("name").isJsonNull()) {
            throw new IllegalArgumentException("Ungültige Teamkalender-Metadaten.");
        }
        // separate defaults to false, and source_origin to "" when missing or null.
        return new TeamMetadata(item.get("name").getAsString(),
                item.has("separate") && item.get("separate").getAsBoolean(),
                item.has("source_origin") && !item.get("source_origin").isJsonNull()
                        ? item.get("source_origin").getAsString() : "");
    }

    /** The metadata with the new name; separate flag and source origin are kept. */
    public static String renameTeamCalendarMetadata(final String value, final String name) {
        // The stored value is validated first, so invalid metadata fails even when the new name is
        // fine.
        final TeamMetadata current = decodeTeamCalendarMetadata(value);
        if (name.isBlank()) {
            throw new IllegalArgumentException("Der Kalendername fehlt.");
        }
        return encodeMetadata(name, current.separate(), current.sourceOrigin());
    }

    private static String encodeMetadata(final String name, final boolean separate, final String sourceOrigin) {
        // All three fields are always written, and a null source origin becomes "".
        final JsonObject item = new JsonObject();
        item.addProperty("name", name);
        item.addProperty("separate", separate);
        item.addProperty("source_origin", sourceOrigin == null ? "" : sourceOrigin);
        return item.toString();
    }

    // ---------------------------------------------------------------- team helpers

    private record Identity(String publicKey, PrivateKey privateKey) { }

    /** Unwrapped keys of one calendar by key epoch. */
    private static final class Keys {
        /**
         * Epoch to key. The details map can lack epochs that busy has, since busy members receive
         * no details keys.
         */
        private final Map<Long, byte[]> busy = new HashMap<>();
        private final Map<Long, byte[]> details = new HashMap<>();

        byte[] busy(final long epoch) throws GeneralSecurityException {
            // A missing epoch throws GeneralSecurityException rather than returning null.
            return require(busy.get(epoch));
        }

        byte[] details(final long epoch) throws GeneralSecurityException {
            return require(details.get(epoch));
        }

        private static byte[] require(final byte[] key) throws GeneralSecurityException {
            if (key == null) {
                throw new GeneralSecurityException("Für diesen Teamkalender fehlt ein Schlüssel.");
            }
            return key;
        }
    }

    private Identity identity(final String accessToken, final String userId, final String vaultKey)
            throws IOException, GeneralSecurityException {
        try {
            // The private key is stored sealed under the vault key and user id, and is opened
            // here.
            final JsonObject own = object(send("GET", path("team-identity"), accessToken, null));
            return new Identity(text(own, "public_key"),
                    TeamCalendarCrypto.openPrivateKey(vaultKey, userId, text(own, "private_key")));
        } catch (HttpException failure) {
            // Only 404 leads to creating a new identity; any other failure propagates.
            if (failure.getStatus() != 404) {
                throw failure;
            }
        }
        // A new key pair is generated, uploaded with its private key sealed, and its private key
        // returned without another read.
        final KeyPair pair = TeamCalendarCrypto.newIdentity();
        final JsonObject body = new JsonObject();
        body.addProperty("public_key", TeamCalendarCrypto.publicKey(pair));
        body.addProperty("private_key", TeamCalendarCrypto.sealPrivateKey(vaultKey, userId, pair));
        send("PUT", path("team-identity"), accessToken, body);
        return new Identity(TeamCalendarCrypto.publicKey(pair), pair.getPrivate());
    }

    private JsonObject lookupIdentity(final String accessToken, final String field, final String value)
            throws IOException {
        try {
            return object(send("GET", path("team-identities").newBuilder().addQueryParameter(field, value).build(),
                    accessToken, null));
        } catch (HttpException failure) {
            if (failure.getStatus() == 404) {
                return null;
            }
            throw failure;
        }
    }

    private JsonObject requireIdentity(final String accessToken, final String email) throws IOException {
        // The address is trimmed before lookup.
        final JsonObject peer = lookupIdentity(accessToken, "email", email.trim());
        if (peer == null) {
            throw new HttpException(404, "identity_not_found");
        }
        return peer;
    }

    /** Verified contacts (e-mail to fingerprint) whose entries carry this user's valid MAC. */
    private Map<String, String> contacts(final String accessToken, final String userId, final String vaultKey)
            throws IOException {
        final Map<String, String> verified = new HashMap<>();
        final JsonObject entries = object(send("GET", path("team-contacts"), accessToken, null))
                .getAsJsonObject("contacts");
        for (final Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            final JsonObject item = entry.getValue().getAsJsonObject();
            final String fingerprint = text(item, "fingerprint");
            // The MAC is recomputed from the vault key; entries that do not match, such as entries
            // not written with this user's vault key, are left out. isEqual compares without
            // stopping at the first difference.
            final String mac = contactMac(vaultKey, userId, entry.getKey(), fingerprint);
            if (MessageDigest.isEqual(mac.getBytes(StandardCharsets.UTF_8),
                    text(item, "mac").getBytes(StandardCharsets.UTF_8))) {
                verified.put(normal(entry.getKey()), fingerprint);
            }
        }
        return verified;
    }

    private void verifyContact(
            final String accessToken, final String userId, final String vaultKey, final String email,
            final String fingerprint, final String calendarId) throws IOException {
        final JsonObject body = new JsonObject();
        // The e-mail is normalized, and calendarId null goes out as JSON null.
        body.addProperty("email", normal(email));
        body.addProperty("fingerprint", fingerprint);
        body.addProperty("mac", contactMac(vaultKey, userId, normal(email), fingerprint));
        body.addProperty("calendar_id", calendarId);
        send("PUT", path("team-contacts"), accessToken, body);
    }

    private static String contactMac(final String vaultKey, final String userId, final String email,
            final String fingerprint) {
        // Spaces and hyphens are removed from the fingerprint and it is lowercased, so "AB12-CD34"
        // and "ab12 cd34" give the same MAC.
        return TeamCalendarCrypto.hex(TeamCalendarCrypto.derive(vaultKey, "morga-team-contact-v1", userId,
                normal(email), fingerprint.replaceAll("[\\s-]", "").toLowerCase(Locale.ROOT)), 32);
    }

    private JsonObject calendar(final String accessToken, final String id) throws IOException {
        // A full calendar object with wrapped keys, members and metadata, as the other team
        // methods read it.
        return object(send("GET", path("team-calendars", id), accessToken, null));
    }

    private JsonObject createCalendar(
            final String accessToken, final String userId, final String vaultKey, final String id, final String kind,
            final String encodedMetadata) throws IOException, GeneralSecurityException {
        // The owner's identity must exist first, because the epoch 1 keys are wrapped to its
        // public key.
        final Identity own = identity(accessToken, userId, vaultKey);
        final Keys keys = new Keys();
        keys.busy.put(1L, TeamCalendarCrypto.newKey());
        keys.details.put(1L, TeamCalendarCrypto.newKey());
        final JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("kind", kind);
        body.addProperty("key_epoch", 1L);
        // The owner gets both keys of epoch 1.
        body.add("keys", wrapEpoch(id, 1L, keys, own.publicKey(), "owner"));
        // The name is sealed with the busy key, so even busy-role members, who receive no details
        // key, can read it.
        body.addProperty("name_metadata", TeamCalendarCrypto.seal(keys.busy(1L), encodedMetadata, nameAad(id)));
        return object(send("POST", path("team-calendars"), accessToken, body));
    }

    /** The caller's keys of every epoch the server hands out for this calendar. */
    private Keys keys(final String accessToken, final String userId, final String vaultKey, final JsonObject calendar)
            throws IOException, GeneralSecurityException {
        // Epochs arrive as decimal string keys. A busy key is required for each epoch; a details
        // key is unwrapped only when present.
        final String id = text(calendar, "id");
        final Identity own = identity(accessToken, userId, vaultKey);
        final Keys keys = new Keys();
        final JsonObject wrapped = calendar.getAsJsonObject("keys");
        for (final Map.Entry<String, JsonElement> entry : wrapped.entrySet()) {
            final long epoch = Long.parseLong(entry.getKey());
            final JsonObject pair = entry.getValue().getAsJsonObject();
            // Each key is unwrapped with the label for its calendar, epoch and part, the same
            // label wrapEpoch uses.
            keys.busy.put(epoch, TeamCalendarCrypto.unwrap(own.privateKey(), text(pair, "busy"), keyAad(id, epoch, "busy")));
            final String details = optText(pair, "details", null);
            if (details != null) {
                keys.details.put(epoch, TeamCalendarCrypto.unwrap(own.privateKey(), details, keyAad(id, epoch, "details")));
            }
        }
        return keys;
    }

    /** Wraps every epoch's keys the role may hold for a member's public key. */
    private static JsonObject wrapKeys(final JsonObject calendar, final Keys keys, final String publicKey,
            final String role) throws IOException, GeneralSecurityException {
        // Iterates the busy epochs, since every epoch has a busy key. wrapEpoch returns {epoch:
        // pair}, and the pair is taken back out to build one object for all epochs.
        final JsonObject all = new JsonObject();
        for (final Long epoch : keys.busy.keySet()) {
            all.add(Long.toString(epoch), wrapEpoch(text(calendar, "id"), epoch, keys, publicKey, role).get(
                    Long.toString(epoch)));
        }
        return all;
    }

    private static JsonObject wrapEpoch(final String id, final long epoch, final Keys keys, final String publicKey,
            final String role) throws GeneralSecurityException {
        final JsonObject pair = new JsonObject();
        // The busy key is always wrapped; the details key only for roles other than "busy" and
        // only when this epoch has one.
        pair.addProperty("busy", TeamCalendarCrypto.wrapFor(publicKey, keys.busy(epoch), keyAad(id, epoch, "busy")));
        if (!"busy".equals(role) && keys.details.containsKey(epoch)) {
            pair.addProperty("details",
                    TeamCalendarCrypto.wrapFor(publicKey, keys.details(epoch), keyAad(id, epoch, "details")));
        }
        final JsonObject byEpoch = new JsonObject();
        byEpoch.add(Long.toString(epoch), pair);
        return byEpoch;
    }

    private TeamCalendarSharing addMember(
            final String accessToken, final String userId, final String key, final String id, final JsonObject peer,
            final String role, final TeamCalendarCrypto.ShareBuffers buffers)
            throws IOException, GeneralSecurityException {
        // The calendar is fetched fresh so the new member gets the keys of every epoch the caller
        // holds.
        final JsonObject calendar = calendar(accessToken, id);
        final JsonObject body = new JsonObject();
        body.addProperty("user_id", text(peer, "user_id"));
        body.addProperty("role", role);
        if (buffers != null) {
            body.add("buffers", json(buffers));
        }
        // Keys are wrapped to the peer's public key for the requested role.
        body.add("keys", wrapKeys(calendar, keys(accessToken, userId, key, calendar), text(peer, "public_key"), role));
        return sharing(object(send("POST", path("team-calendars", id, "members"), accessToken, body)));
    }

    private List<HostedDavTeamRecord> teamRecords(
            final String accessToken, final JsonObject calendar, final Keys keys, final int pageSize)
            throws IOException, GeneralSecurityException {
        final String id = text(calendar, "id");
        final List<HostedDavTeamRecord> records = new ArrayList<>();
        // The cursor starts at 0 and then takes each page's next_after until has_more is false;
        // all pages are collected in memory.
        long after = 0L;
        while (true) {
            final JsonObject page = object(send("GET", path("team-calendars", id, "records").newBuilder()
                    .addQueryParameter("after", Long.toString(after))
                    .addQueryParameter("limit", Integer.toString(pageSize)).build(), accessToken, null));
            for (final JsonElement element : page.getAsJsonArray("records")) {
                final JsonObject row = element.getAsJsonObject();
                final String recordId = text(row, "id");
                final long epoch = number(row, "key_epoch");
                final String busy = optText(row, "busy", null);
                final String details = optText(row, "details", null);
                // Each record is opened with the keys of its own key_epoch. A missing busy key
                // throws, while a missing details key leaves details null.
                records.add(new HostedDavTeamRecord(recordId, number(row, "revision"), epoch,
                        (int) number(row, "format_version"), optFlag(row, "deleted"),
                        busy == null ? null : TeamCalendarCrypto.open(keys.busy(epoch), busy, recordAad(id, recordId, "busy")),
                        details == null || !keys.details.containsKey(epoch) ? null
                                : TeamCalendarCrypto.open(keys.details(epoch), details, recordAad(id, recordId, "details"))));
            }
            if (!page.get("has_more").getAsBoolean()) {
                return records;
            }
            after = number(page, "next_after");
        }
    }

    private static TeamMetadata metadata(final JsonObject calendar, final Keys keys)
            throws IOException, GeneralSecurityException {
        // Once written (a rename), the protected metadata names the calendar; before, the name sealed at creation.
        final TeamOriginalMetadata written = protectedMetadata(calendar, keys);
        if (written != null && written.busy() != null) {
            return decodeTeamCalendarMetadata(written.busy());
        }
        // The name at creation is sealed under the key of name_epoch, which can differ from the
        // current key epoch.
        return decodeTeamCalendarMetadata(TeamCalendarCrypto.open(keys.busy(number(calendar, "name_epoch")),
                text(calendar, "name_metadata"), nameAad(text(calendar, "id"))));
    }

    private static TeamOriginalMetadata protectedMetadata(final JsonObject calendar, final Keys keys)
            throws IOException, GeneralSecurityException {
        final JsonElement raw = calendar.get("protected_metadata");
        // null when the calendar has no protected metadata.
        if (raw == null || raw.isJsonNull()) {
            return null;
        }
        final JsonObject item = raw.getAsJsonObject();
        final String id = text(calendar, "id");
        final long epoch = number(item, "key_epoch");
        final String busy = optText(item, "busy", null);
        final String details = optText(item, "details", null);
        // Metadata parts are opened with their own epoch and metadata labels, and details only
        // when the caller holds a details key for that epoch.
        return new TeamOriginalMetadata(number(item, "revision"), epoch,
                busy == null ? null : TeamCalendarCrypto.open(keys.busy(epoch), busy, metadataAad(id, "busy")),
                details == null || !keys.details.containsKey(epoch) ? null
                        : TeamCalendarCrypto.open(keys.details(epoch), details, metadataAad(id, "details")));
    }

    private static JsonObject sealMetadata(final String id, final long epoch, final Keys keys, final String busy,
            final String details) throws GeneralSecurityException {
        final JsonObject item = new JsonObject();
        item.addProperty("key_epoch", epoch);
        // A null part goes out as JSON null.
        item.addProperty("busy", busy == null ? null : TeamCalendarCrypto.seal(keys.busy(epoch), busy, metadataAad(id, "busy")));
        item.addProperty("details", details == null ? null
                : TeamCalendarCrypto.seal(keys.details(epoch), details, metadataAad(id, "details")));
        return item;
    }

    private JsonObject teamChanges(
            final String accessToken, final String userId, final String key, final String teamId, final long revision,
            final long keyEpoch, final long bufferRevision, final List<HostedDavTeamPlainChange> changes,
            final HostedDavTeamPlainChange source, final long metadataRevision,
            final TeamOriginalMetadataChange metadata) throws IOException, GeneralSecurityException {
        // The calendar is read only for its keys; the revisions come from the caller, and sealing
        // uses the caller's keyEpoch, which throws if its key is not held.
        final Keys keys = keys(accessToken, userId, key, calendar(accessToken, teamId));
        final JsonObject body = new JsonObject();
        body.addProperty("calendar_id", teamId);
        body.addProperty("expected_revision", revision);
        body.addProperty("key_epoch", keyEpoch);
        body.addProperty("expected_buffer_revision", bufferRevision);
        body.addProperty("expected_metadata_revision", metadataRevision);
        if (metadata != null) {
            final JsonObject sealed = sealMetadata(teamId, keyEpoch, keys, metadata.busy(), metadata.details());
            // The metadata carries its own expected revision, next to the top-level
            // expected_metadata_revision.
            sealed.addProperty("expected_revision", metadata.revision());
            body.add("metadata", sealed);
        }
        final JsonArray rows = new JsonArray();
        for (final HostedDavTeamPlainChange change : changes) {
            rows.add(teamRow(teamId, keyEpoch, keys, change));
        }
        body.add("changes", rows);
        if (source != null) {
            // The source row is the root record of the calendar and is sealed like any change.
            body.add("source", teamRow(teamId, keyEpoch, keys, source));
        }
        return body;
    }

    private static JsonObject teamRow(final String teamId, final long keyEpoch, final Keys keys,
            final HostedDavTeamPlainChange change) throws GeneralSecurityException {
        final JsonObject row = new JsonObject();
        row.addProperty("id", change.id());
        row.addProperty("expected_revision", change.revision());
        row.addProperty("key_epoch", keyEpoch);
        row.addProperty("format_version", change.formatVersion());
        row.addProperty("deleted", change.deleted());
        // A deleted row always carries null parts, whatever text it was given.
        row.addProperty("busy", change.deleted() || change.busy() == null ? null
                : TeamCalendarCrypto.seal(keys.busy(keyEpoch), change.busy(), recordAad(teamId, change.id(), "busy")));
        row.addProperty("details", change.deleted() || change.details() == null ? null
                : TeamCalendarCrypto.seal(keys.details(keyEpoch), change.details(),
                        recordAad(teamId, change.id(), "details")));
        return row;
    }

    private static String recordAad(final String calendarId, final String recordId, final String part) {
        // Newline-joined label, calendar id, record id and part; the sealing and opening paths
        // build it the same way.
        return "morga-team-record-v1\n" + calendarId + "\n" + recordId + "\n" + part;
    }

    private static String keyAad(final String calendarId, final long epoch, final String part) {
        // Used for wrapping and unwrapping member keys, bound to calendar, epoch and part.
        return "morga-team-key-v1\n" + calendarId + "\n" + epoch + "\n" + part;
    }

    private static String nameAad(final String calendarId) {
        // Used for the name sealed at creation and at rotation.
        return "morga-team-name-v1\n" + calendarId;
    }

    private static String metadataAad(final String calendarId, final String part) {
        // Used for protected metadata; there is no record id, so this label differs from
        // recordAad.
        return "morga-team-metadata-v1\n" + calendarId + "\n" + part;
    }

    private static String normal(final String email) {
        // null becomes "", so a missing address compares as empty.
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static MessageDigest sha256() {
        try {
            // SHA-256 is a required algorithm on every Java platform, so the checked exception is
            // rethrown unchecked.
            return MessageDigest.getInstance("SHA-256");
        } catch (GeneralSecurityException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void update(final MessageDigest digest, final String value) {
        // Length-prefixed: ("ab","c") feeds "2:ab1:c" and ("a","bc") feeds "1:a2:bc", so field
        // boundaries change the hash. A null value is hashed like an empty one, "0:".
        final byte[] bytes = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        digest.update(Integer.toString(bytes.length).getBytes(StandardCharsets.UTF_8));
        digest.update((byte) ':');
        digest.update(bytes);
    }

    // ---------------------------------------------------------------- transport

    private HttpUrl path(final String... segments) {
        final HttpUrl.Builder url = base.newBuilder();
        for (final String segment : segments) {
            // A segment containing "/" is split into several segments; any other segment is
            // escaped as one, so path("team-calendars", id, "records") keeps an id with spaces or
            // "?" in a single segment.
            if (segment.contains("/")) {
                url.addPathSegments(segment);
            } else {
                url.addPathSegment(segment);
            }
        }
        return url.build();
    }

    private static HttpUrl withQuery(final HttpUrl url, final Map<String, String> query) {
        final HttpUrl.Builder builder = url.newBuilder();
        // Parameters are added in the map's iteration order and escaped by the builder.
        for (final Map.Entry<String, String> entry : query.entrySet()) {
            builder.addQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build();
    }

    /** Sends one request; returns the reply text ("" when empty) or throws HttpException. */
    private String send(final String method, final HttpUrl url, final String accessToken, final JsonElement body)
            throws IOException {
        final Request.Builder request = new Request.Builder().url(url).header("Accept", "application/json");
        if (accessToken != null) {
            request.header("Authorization", "Bearer " + accessToken);
        }
        // A null body sends no body, as GET and HEAD need.
        request.method(method, body == null ? null : RequestBody.create(body.toString(), JSON));
        try (Response response = http.newCall(request.build()).execute()) {
            final ResponseBody reply = response.body();
            // The body is read in full before the status is checked, so the error code can be
            // taken from it; the try closes the response in every case.
            final String text = reply == null ? "" : reply.string();
            if (!response.isSuccessful()) {
                String code = "";
                try {
                    final JsonObject error = JsonParser.parseString(text).getAsJsonObject();
                    // The code is taken only from a JSON object whose "error" is a primitive, and
                    // is "" otherwise.
                    if (error.has("error") && error.get("error").isJsonPrimitive()) {
                        code = error.get("error").getAsString();
                    }
                } catch (RuntimeException notJson) {
                    // A reply that is not JSON carries no error code.
                }
                throw new HttpException(response.code(), code);
            }
            return text;
        }
    }

    // ---------------------------------------------------------------- JSON

    private static JsonObject object(final String text) throws IOException {
        try {
            // An empty reply gives an empty object, so calls whose replies have no body still
            // parse. Any reply that is not a JSON object becomes IOException.
            return text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException invalid) {
            throw new IOException("Ungültige Antwort der MOrga-Cloud.", invalid);
        }
    }

    private static String text(final JsonObject item, final String field) throws IOException {
        final JsonElement value = item.get(field);
        // A missing or JSON null field throws IOException naming the field.
        if (value == null || value.isJsonNull()) {
            throw new IOException("Der MOrga-Cloud-Antwort fehlt " + field + ".");
        }
        return value.getAsString();
    }

    private static String optText(final JsonObject item, final String field, final String fallback) {
        final JsonElement value = item.get(field);
        // Only a missing or JSON null field gives the fallback.
        return value == null || value.isJsonNull() ? fallback : value.getAsString();
    }

    private static long number(final JsonObject item, final String field) throws IOException {
        final JsonElement value = item.get(field);
        if (value == null || value.isJsonNull()) {
            throw new IOException("Der MOrga-Cloud-Antwort fehlt " + field + ".");
        }
        // getAsLong also accepts numbers sent as strings.
        return value.getAsLong();
    }

    private static boolean optFlag(final JsonObject item, final String field) {
        final JsonElement value = item.get(field);
        // Missing and null both read as false.
        return value != null && !value.isJsonNull() && value.getAsBoolean();
    }

    private static JsonObject stringMap(final Map<String, String> values) {
        final JsonObject item = new JsonObject();
        // Entries keep the map's iteration order.
        values.forEach(item::addProperty);
        return item;
    }

    private static Map<String, Map<String, String>> nested(final JsonElement raw) {
        final Map<String, Map<String, String>> result = new LinkedHashMap<>();
        // Missing or null gives an empty map. Order is kept at both levels, and inner values are
        // read as strings.
        if (raw == null || raw.isJsonNull()) {
            return result;
        }
        for (final Map.Entry<String, JsonElement> outer : raw.getAsJsonObject().entrySet()) {
            final Map<String, String> inner = new LinkedHashMap<>();
            for (final Map.Entry<String, JsonElement> entry : outer.getValue().getAsJsonObject().entrySet()) {
                inner.put(entry.getKey(), entry.getValue().getAsString());
            }
            result.put(outer.getKey(), inner);
        }
        return result;
    }

    private static TranslationSnapshot translations(final JsonObject reply) throws IOException {
        final List<Language> languages = new ArrayList<>();
        final JsonElement raw = reply.get("languages");
        // languages is optional; each entry needs a code, the label defaults to the code and the
        // direction to "ltr".
        if (raw != null && raw.isJsonArray()) {
            for (final JsonElement element : raw.getAsJsonArray()) {
                final JsonObject item = element.getAsJsonObject();
                languages.add(new Language(text(item, "code"), optText(item, "label", text(item, "code")),
                        optText(item, "flag", ""), optText(item, "direction", "ltr")));
            }
        }
        return new TranslationSnapshot(number(reply, "revision"), nested(reply.get("overrides")),
                nested(reply.get("catalogs")), languages, nested(reply.get("packs")));
    }

    private static AdminAccount adminAccount(final JsonObject item) throws IOException {
        // Only id, email and plan are required.
        return new AdminAccount(text(item, "id"), text(item, "email"), optText(item, "display_name", ""),
                optText(item, "role", ""), text(item, "plan"), optFlag(item, "verified_active"));
    }

    private static TeamCalendarCrypto.ShareBuffers buffers(final JsonElement raw) throws IOException {
        // Missing or null gives null, not a zero buffer.
        if (raw == null || raw.isJsonNull()) {
            return null;
        }
        final JsonObject item = raw.getAsJsonObject();
        return new TeamCalendarCrypto.ShareBuffers((int) number(item, "before_minutes"),
                (int) number(item, "after_minutes"));
    }

    private static JsonObject json(final TeamCalendarCrypto.ShareBuffers buffers) {
        final JsonObject item = new JsonObject();
        item.addProperty("before_minutes", buffers.beforeMinutes());
        item.addProperty("after_minutes", buffers.afterMinutes());
        return item;
    }

    private static TeamCalendarSharing sharing(final JsonObject reply) throws IOException {
        final List<Member> members = new ArrayList<>();
        for (final JsonElement element : reply.getAsJsonArray("members")) {
            final JsonObject item = element.getAsJsonObject();
            final TeamCalendarCrypto.ShareBuffers buffers = buffers(item.get("buffers"));
            // Missing member buffers become 0 and 0 minutes, while missing shared buffers stay
            // null.
            members.add(new Member(text(item, "account_id"), optText(item, "name", ""), optText(item, "email", ""),
                    text(item, "role"), buffers == null ? new TeamCalendarCrypto.ShareBuffers(0, 0) : buffers));
        }
        return new TeamCalendarSharing(members, optFlag(reply, "rotation_required"),
                buffers(reply.get("shared_buffers")), number(reply, "shared_buffer_revision"));
    }

    private static JsonObject json(final MorgaVaultCipherData cipher) {
        final JsonObject item = new JsonObject();
        // Field names are the same ones cipher() reads back.
        item.addProperty("vault_id", cipher.getVaultId());
        item.addProperty("format_version", cipher.getFormatVersion());
        item.addProperty("cipher_algorithm", cipher.getCipherAlgorithm());
        item.addProperty("cipher_nonce", cipher.getCipherNonce());
        item.addProperty("cipher_text", cipher.getCipherText());
        item.addProperty("cipher_tag", cipher.getCipherTag());
        item.addProperty("content_hash", cipher.getContentHash());
        return item;
    }

    private static MorgaVaultCipherData cipher(final JsonObject item) throws IOException {
        // All seven fields are required.
        return new MorgaVaultCipherData(text(item, "vault_id"), (int) number(item, "format_version"),
                text(item, "cipher_algorithm"), text(item, "cipher_nonce"), text(item, "cipher_text"),
                text(item, "cipher_tag"), text(item, "content_hash"));
    }

    private static JsonObject json(final MorgaVaultKeyWrappingData wrapping) {
        final JsonObject item = new JsonObject();
        item.addProperty("id", wrapping.getId());
        item.addProperty("type", wrapping.getType());
        item.addProperty("device_id", wrapping.getDeviceId());
        item.addProperty("kdf_algorithm", wrapping.getKdfAlgorithm());
        item.addProperty("kdf_salt", wrapping.getKdfSalt());
        item.addProperty("kdf_iterations", wrapping.getKdfIterations());
        item.addProperty("kdf_key_length", wrapping.getKdfKeyLength());
        item.addProperty("wrap_algorithm", wrapping.getWrapAlgorithm());
        item.addProperty("wrap_nonce", wrapping.getWrapNonce());
        item.addProperty("wrapped_key", wrapping.getWrappedKey());
        return item;
    }

    private static MorgaVaultKeyWrappingData wrapping(final JsonObject item) throws IOException {
        // device_id, kdf_salt and wrap_nonce are optional and become null.
        return new MorgaVaultKeyWrappingData(text(item, "id"), text(item, "type"), optText(item, "device_id", null),
                text(item, "kdf_algorithm"), optText(item, "kdf_salt", null), (int) number(item, "kdf_iterations"),
                (int) number(item, "kdf_key_length"), text(item, "wrap_algorithm"), optText(item, "wrap_nonce", null),
                text(item, "wrapped_key"));
    }

    private static JsonArray changes(final List<MorgaSyncChangeData> changes) {
        final JsonArray rows = new JsonArray();
        for (final MorgaSyncChangeData change : changes) {
            final JsonObject item = new JsonObject();
            item.addProperty("type", change.getType());
            item.addProperty("id", change.getId());
            item.addProperty("expected_revision", change.getExpectedRevision());
            item.addProperty("deleted", change.isDeleted());
            // A null cipher goes out as JSON null; file_ids is left out when null.
            item.add("cipher", change.getCipher() == null ? JsonNull.INSTANCE : json(change.getCipher()));
            item.addProperty("format_version", change.getFormatVersion());
            item.addProperty("collection_id", change.getCollectionId());
            if (change.getFileIds() != null) {
                final JsonArray files = new JsonArray();
                change.getFileIds().forEach(files::add);
                item.add("file_ids", files);
            }
            rows.add(item);
        }
        return rows;
    }

    private static List<MorgaSyncRecordData> records(final JsonArray rows) throws IOException {
        final List<MorgaSyncRecordData> records = new ArrayList<>();
        for (final JsonElement element : rows) {
            final JsonObject item = element.getAsJsonObject();
            final JsonElement cipher = item.get("cipher");
            // A missing or null cipher gives null, as for deleted records; collection_id is
            // optional.
            records.add(new MorgaSyncRecordData(text(item, "type"), text(item, "id"), number(item, "revision"),
                    optFlag(item, "deleted"),
                    cipher == null || cipher.isJsonNull() ? null : cipher(cipher.getAsJsonObject()),
                    (int) number(item, "format_version"), optText(item, "collection_id", null)));
        }
        return records;
    }

    private static MorgaSyncApplyData applied(final JsonObject reply) throws IOException {
        // The applied records use the same reading as fetched sync records.
        return new MorgaSyncApplyData(records(reply.getAsJsonArray("applied")), number(reply, "current_revision"));
    }

    private static JsonObject json(final MorgaOwnedInventoryData.Submission submission) {
        final JsonObject body = new JsonObject();
        body.addProperty("expected_record_revision", submission.expectedRecordRevision());
        body.addProperty("expected_generation", submission.expectedGeneration());
        body.addProperty("operation_id", submission.operationId());
        final JsonArray collections = new JsonArray();
        for (final MorgaOwnedInventoryData.Definition definition : submission.collections()) {
            final JsonObject item = new JsonObject();
            item.addProperty("id", definition.id());
            item.addProperty("kind", definition.kind());
            item.addProperty("origin", definition.origin());
            // A null team_calendar_id goes out as JSON null.
            item.addProperty("team_calendar_id", definition.teamCalendarId());
            item.addProperty("deleted", definition.deleted());
            collections.add(item);
        }
        body.add("collections", collections);
        final JsonArray memberships = new JsonArray();
        for (final MorgaOwnedInventoryData.Membership membership : submission.memberships()) {
            final JsonObject item = new JsonObject();
            item.addProperty("type", membership.type());
            item.addProperty("id", membership.id());
            item.addProperty("collection_id", membership.collectionId());
            memberships.add(item);
        }
        body.add("memberships", memberships);
        return body;
    }

    private static MorgaOwnedInventoryData.Receipt receipt(final JsonObject reply) throws IOException {
        // replayed is false when the reply lacks it; every count is required.
        return new MorgaOwnedInventoryData.Receipt(number(reply, "inventory_revision"), number(reply, "generation"),
                (int) number(reply, "collection_count"), (int) number(reply, "membership_count"),
                optFlag(reply, "replayed"));
    }
}
