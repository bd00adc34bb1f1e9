/*
 * Converts between this app's domain models and the wire types of MorgaCloudClient, and wraps the
 * client's hosted DAV and team calendar calls for domain code. Each wrapper takes a
 * MorgaCloudSession, passes its access token (and for team calls its user id) to the client,
 * converts domain arguments to protocol types on the way in, and converts the result back on the
 * way out. Every wrapper runs inside hostedDavCall, so client HTTP failures reach callers as
 * CloudSignInRequired or MorgaHostedDavFailure. The file keeps no state of its own.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaSyncChangeData
import de.teltedex.caldavmail.protocol.MorgaSyncRecordData
import de.teltedex.caldavmail.protocol.MorgaVaultCipherData
import de.teltedex.caldavmail.protocol.MorgaVaultKeyWrappingData
import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * Builds a domain TeamCalendarFeed from the client feed, converting its records, buffers and
 * protected metadata into domain types.
 */
internal fun MorgaCloudClient.TeamCalendarFeed.toDomainFeed(): TeamCalendarFeed =
    TeamCalendarFeed(
        id = id(),
        role = role(),
        name = name(),
        unverified = unverified(),
        records = records().map {
            // Constructor arguments are positional, so the order id, revision, plaintext,
            // formatVersion must match the TeamCalendarPayload constructor.
            TeamCalendarPayload(it.id(), it.revision(), it.plaintext(), it.formatVersion())
        },
        kind = kind(),
        ownerId = ownerId(),
        shareTimeBuffers = buffers()?.let { CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes()) }
            ?: CalendarShareTimeBuffers(),
        separate = separate(),
        ownerName = ownerName(),
        sourceOrigin = sourceOrigin(),
        originalSource = originalSource(),
        includesEvents = includesEvents(),
        protectedMetadata = protectedMetadata()?.toDomainMetadata(),
        revision = revision(),
    )

/**
 * Arguments are positional: revision, keyEpoch, busy, details.
 */
internal fun MorgaCloudClient.TeamOriginalMetadata.toDomainMetadata(): TeamCalendarProtectedMetadata =
    TeamCalendarProtectedMetadata(revision(), keyEpoch(), busy(), details())

/**
 * Positional copy into the client's plain change type; reordering these arguments would silently
 * swap fields of the same type.
 */
private fun MorgaDavTeamChange.wire(): MorgaCloudClient.HostedDavTeamPlainChange =
    MorgaCloudClient.HostedDavTeamPlainChange(
        id,
        revision,
        formatVersion,
        deleted,
        busy,
        details,
    )

/**
 * Positional copy of revision, busy and details into the client metadata change.
 */
private fun TeamCalendarMetadataChange.wire(): MorgaCloudClient.TeamOriginalMetadataChange =
    MorgaCloudClient.TeamOriginalMetadataChange(
        revision,
        busy,
        details,
    )

/**
 * Converts a client team record into its domain form, one field to one field.
 */
private fun MorgaCloudClient.HostedDavTeamRecord.toDomainOriginalRecord(): MorgaDavTeamRecord =
    MorgaDavTeamRecord(
        id = id(),
        revision = revision(),
        keyEpoch = keyEpoch(),
        formatVersion = formatVersion(),
        deleted = deleted(),
        busy = busy(),
        details = details(),
    )

/**
 * Only name, separate and sourceOrigin from the decoded metadata are kept in the domain result.
 */
fun decodeTeamCalendarMetadataJvm(value: String): TeamCalendarSourceMetadata = MorgaCloudClient.decodeTeamCalendarMetadata(value).let {
    TeamCalendarSourceMetadata(it.name(), it.separate(), it.sourceOrigin())
}

/**
 * Returns the client's result unchanged; no error mapping through hostedDavCall happens here.
 */
fun renameTeamCalendarMetadataJvm(value: String, name: String) =
    MorgaCloudClient.renameTeamCalendarMetadata(value, name)

/**
 * Positional arguments must stay in the MorgaVaultKeyWrappingData constructor order.
 */
internal fun MorgaVaultKeyWrapping.toProtocolWrapping(): MorgaVaultKeyWrappingData =
    MorgaVaultKeyWrappingData(
        id, type, deviceId, kdfAlgorithm, kdfSalt, kdfIterations, kdfKeyLength,
        wrapAlgorithm, wrapNonce, wrappedKey,
    )

internal fun MorgaVaultCipher.toProtocolCipher(): MorgaVaultCipherData =
    MorgaVaultCipherData(
        vaultId, formatVersion, algorithm, nonce, cipherText, tag, contentHash,
    )

/**
 * A null cipher stays null. fileIds is carried here, but the reverse record conversion below has
 * no file ids to carry back.
 */
internal fun MorgaSyncChange.toProtocolChange(): MorgaSyncChangeData =
    MorgaSyncChangeData(type, id, expectedRevision, deleted, cipher?.toProtocolCipher(), formatVersion, collectionId, fileIds)

/**
 * The protocol names cipherAlgorithm, cipherNonce and cipherTag map onto the domain cipher's
 * algorithm, nonce and tag slots by position.
 */
internal fun MorgaVaultCipherData.toDomainCipher(): MorgaVaultCipher =
    MorgaVaultCipher(
        vaultId, formatVersion, cipherAlgorithm, cipherNonce, cipherText, cipherTag, contentHash,
    )

internal fun MorgaSyncRecordData.toDomainRecord(): MorgaSyncRecord =
    MorgaSyncRecord(type, id, revision, isDeleted, cipher?.toDomainCipher(), formatVersion, collectionId)

internal fun MorgaCloudClient.readHostedDavRecords(
    session: MorgaCloudSession,
    collectionId: String,
    epoch: Long,
    after: Long,
    limit: Int,
    expectedSyncRevision: Long?,
): MorgaDavPrivatePage =
    hostedDavCall {
        getHostedDavRecords(
            session.accessToken, collectionId, epoch, after, limit, expectedSyncRevision,
        ).let { page ->
            MorgaDavPrivatePage(
                epoch = page.epoch(),
                davRevision = page.davRevision(),
                syncRevision = page.syncRevision(),
                records = page.records().map { it.toDomainRecord() },
                hasMore = page.hasMore(),
                nextAfter = page.nextAfter(),
                relocationTracking = page.relocationTracking(),
            )
        }
    }

internal fun MorgaCloudClient.requestHostedDav(
    session: MorgaCloudSession,
    method: String,
    endpoint: String,
    query: Map<String, String>,
    body: String?,
    changes: List<MorgaSyncChange>?,
): String = hostedDavCall {
    // A null changes list is forwarded as null, not as an empty list.
    hostedDavRequest(session.accessToken, method, endpoint, query, body, changes?.map { it.toProtocolChange() })
}

internal fun MorgaCloudClient.downloadHostedDavFile(
    session: MorgaCloudSession,
    query: Map<String, String>,
): MorgaVaultCipher = hostedDavCall {
    getHostedDavFile(session.accessToken, query).toDomainCipher()
}

internal fun MorgaCloudClient.uploadHostedDavFile(
    session: MorgaCloudSession,
    query: Map<String, String>,
    cipher: MorgaVaultCipher,
) {
    // The client's result, if any, is discarded; only a failure reaches the caller.
    hostedDavCall {
        putHostedDavFile(session.accessToken, query, cipher.toProtocolCipher())
    }
}

internal fun MorgaCloudClient.readHostedDavTeam(
    session: MorgaCloudSession,
    key: String,
    collection: String,
    epoch: Long,
    team: String,
): MorgaDavTeamSnapshot = hostedDavCall {
    // This calls the client's seven-argument readHostedDavTeam with the token and user id, not
    // this six-argument extension.
    readHostedDavTeam(
        session.accessToken, session.userId, key, collection, epoch, team,
        25,
    ).let { feed ->
        MorgaDavTeamSnapshot(
            collectionId = feed.collectionId(),
            davEpoch = feed.davEpoch(),
            teamId = feed.teamId(),
            revision = feed.revision(),
            keyEpoch = feed.keyEpoch(),
            rotationRequired = feed.rotationRequired(),
            bufferRevision = feed.bufferRevision(),
            busyBuffers = feed.busyBuffers()?.let {
                CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
            },
            detailsBuffers = feed.detailsBuffers()?.let {
                CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
            },
            records = feed.records().map { it.toDomainOriginalRecord() },
            metadata = feed.metadata()?.toDomainMetadata(),
            ownerId = session.userId,
        )
    }
}

internal fun MorgaCloudClient.getHostedDavTeamFile(
    session: MorgaCloudSession,
    collection: String,
    epoch: Long,
    team: String,
    id: String,
): MorgaVaultCipher = hostedDavCall {
    getHostedDavTeamFile(session.accessToken, collection, epoch, team, id).toDomainCipher()
}

internal fun MorgaCloudClient.putHostedDavTeamFile(
    session: MorgaCloudSession,
    collection: String,
    epoch: Long,
    team: String,
    teamEpoch: Long,
    cipher: MorgaVaultCipher,
) {
    hostedDavCall {
        putHostedDavTeamFile(session.accessToken, collection, epoch, team, teamEpoch, cipher.toProtocolCipher())
    }
}

internal fun MorgaCloudClient.encryptHostedDavTeamChanges(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaDavTeamSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange?,
    metadata: TeamCalendarMetadataChange? = null,
): String = hostedDavCall {
    // The snapshot supplies the base collection, epochs, revision and buffer revision. When the
    // snapshot has no metadata, its revision is sent as 0L. The source change and the metadata
    // change are optional.
    encryptHostedDavTeamChanges(
        session.accessToken, session.userId, key, snapshot.collectionId, snapshot.davEpoch,
        snapshot.teamId, snapshot.revision, snapshot.keyEpoch, snapshot.bufferRevision,
        changes.map { it.wire() }, source?.wire(), snapshot.metadata?.revision ?: 0L, metadata?.wire(),
    )
}

internal fun MorgaCloudClient.readTeamOriginals(
    session: MorgaCloudSession,
    key: String,
    team: String,
): MorgaTeamOriginalSnapshot = hostedDavCall {
    // Same shape as readHostedDavTeam, but without a collection or DAV epoch, and with role and
    // ownerId taken from the feed.
    readTeamOriginals(session.accessToken, session.userId, key, team, 25).let { feed ->
        MorgaTeamOriginalSnapshot(
            teamId = feed.teamId(),
            revision = feed.revision(),
            keyEpoch = feed.keyEpoch(),
            rotationRequired = feed.rotationRequired(),
            bufferRevision = feed.bufferRevision(),
            busyBuffers = feed.busyBuffers()?.let { CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes()) },
            detailsBuffers = feed.detailsBuffers()?.let { CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes()) },
            records = feed.records().map { it.toDomainOriginalRecord() },
            metadata = feed.metadata()?.toDomainMetadata(),
            role = feed.role(),
            ownerId = feed.ownerId(),
        )
    }
}

internal fun MorgaCloudClient.encryptTeamOriginalChanges(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaTeamOriginalSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange,
    metadata: TeamCalendarMetadataChange?,
): String = hostedDavCall {
    // Rebuilds the client's TeamOriginalSnapshot from the domain snapshot. Buffers become
    // TeamCalendarCrypto.ShareBuffers and metadata becomes TeamOriginalMetadata. The record list
    // is sent empty, so the snapshot's records are not passed to the client. Unlike the hosted DAV
    // variant, source is required here.
    encryptTeamOriginalChanges(
        session.accessToken,
        session.userId,
        key,
        MorgaCloudClient.TeamOriginalSnapshot(
            snapshot.teamId,
            snapshot.ownerId,
            snapshot.role,
            snapshot.revision,
            snapshot.keyEpoch,
            snapshot.rotationRequired,
            snapshot.bufferRevision,
            snapshot.busyBuffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
            snapshot.detailsBuffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
            emptyList(),
            snapshot.metadata?.let { MorgaCloudClient.TeamOriginalMetadata(it.revision, it.keyEpoch, it.busy, it.details) },
        ),
        changes.map { it.wire() },
        source.wire(),
        metadata?.wire(),
    )
}

internal fun MorgaCloudClient.writeTeamOriginalChanges(session: MorgaCloudSession, body: String): String = hostedDavCall {
    // The body string is passed to the client as given.
    writeTeamOriginalChanges(session.accessToken, body)
}

// Maps HTTP failures to domain errors: 401 asks for a new sign-in, anything else carries the server error code.
private fun <T> hostedDavCall(request: () -> T): T = try {
    // Only MorgaCloudClient.HttpException is caught; any other exception thrown by request
    // propagates unchanged.
    request()
} catch (failure: MorgaCloudClient.HttpException) {
    if (failure.status == 401) {
        throw CloudSignInRequired(failure)
    }
    // The original HttpException is kept as the cause in both mapped errors.
    throw MorgaHostedDavFailure(failure.errorCode, failure)
}
