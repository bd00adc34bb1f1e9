/*
 * Adapts the Morga cloud domain layer to the desktop platform. It supplies a fixed service object,
 * wall-clock time and a push registration that always reports false. It derives team calendar file
 * keys on a background dispatcher. The remaining functions copy fields between protocol data
 * classes and domain models, both ways for vaults, prepared vaults, ciphers and key wrappings, and
 * one way for sessions, sync batches, opened vaults and team sharing. Vault converters call the
 * cipher and key-wrapping converters for their nested parts.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalendarAttachmentSupport
import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaCloudSessionData
import de.teltedex.caldavmail.protocol.MorgaCloudVaultData
import de.teltedex.caldavmail.protocol.MorgaOpenedVaultData
import de.teltedex.caldavmail.protocol.MorgaPreparedVaultData
import de.teltedex.caldavmail.protocol.MorgaSyncBatchData
import de.teltedex.caldavmail.protocol.MorgaSyncRecordData
import de.teltedex.caldavmail.protocol.MorgaVaultCipherData
import de.teltedex.caldavmail.protocol.MorgaVaultKeyWrappingData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

fun defaultMorgaCloudService(): MorgaCloudService = DesktopMorgaCloudService
fun currentMorgaEpochMillis(): Long = System.currentTimeMillis()
/**
 * Switches to Dispatchers.Default for the key computation, so the caller's dispatcher is not held
 * while it runs.
 */
suspend fun deriveTeamCalendarFileKey(
    calendarId: String,
    base64: String,
    vaultKey: String,
): String = withContext(Dispatchers.Default) {
    CalendarAttachmentSupport.teamFileKey(calendarId, base64, vaultKey)
}

/**
 * Always returns false without registering anything.
 */
suspend fun requestPlatformPushRegistration(): Boolean = false

/**
 * Roles are matched by their wire value with single, which throws if no entry matches or if more
 * than one matches. An unknown role from the server therefore fails the whole conversion.
 */
internal fun MorgaCloudClient.TeamCalendarSharing.toDomain(): TeamCalendarSharing =
    TeamCalendarSharing(
        members =
            members().map { member ->
                TeamCalendarMember(
                    id = member.accountId(),
                    name = member.name(),
                    email = member.email(),
                    role = TeamCalendarRole.entries.single { it.wire == member.role() },
                    timeBuffers =
                        CalendarShareTimeBuffers(
                            member.buffers().beforeMinutes(),
                            member.buffers().afterMinutes(),
                        ),
                )
            },
        rotationRequired = rotationRequired(),
        sharedBuffers = sharedBuffers()?.let {
            // A null sharedBuffers on the protocol side stays null in the domain object.
            CalendarShareTimeBuffers(it.beforeMinutes(), it.afterMinutes())
        },
        sharedBufferRevision = sharedBufferRevision(),
    )

/**
 * Records keep their order. The other arguments are positional: revision, has-more flag, then
 * atomic-upload flag.
 */
internal fun MorgaSyncBatchData.toDomain(): MorgaSyncBatch =
    MorgaSyncBatch(records.map(MorgaSyncRecordData::toDomainRecord), currentRevision, isHasMore, isCalendarAtomicUpload)

/**
 * Arguments are positional and must follow the constructor's parameter order. A swapped pair of
 * same-typed values would still compile.
 */
internal fun MorgaCloudSessionData.toDomain(): MorgaCloudSession =
    MorgaCloudSession(
        userId,
        email,
        displayName,
        deviceId,
        accessToken,
        refreshToken,
        accessExpiresAtEpochMillis,
        refreshExpiresAtEpochMillis,
        accountPlan,
    )

internal fun MorgaCloudVaultData.toDomain(): MorgaRemoteVault =
    MorgaRemoteVault(
        cipher = cipher.toDomain(),
        revision = revision,
        updatedAt = updatedAt,
        keyWrappings = keyWrappings.map { it.toDomain() },
    )

internal fun MorgaPreparedVaultData.toDomain(): MorgaPreparedVault =
    MorgaPreparedVault(
        cipher = cipher.toDomain(),
        keyWrapping = keyWrapping.toDomain(),
        vaultKey = vaultKey,
        plaintextHash = plaintextHash,
    )

internal fun MorgaVaultCipherData.toDomain(): MorgaVaultCipher = toDomainCipher()

internal fun MorgaVaultKeyWrappingData.toDomain(): MorgaVaultKeyWrapping =
    MorgaVaultKeyWrapping(
        id = id,
        type = type,
        deviceId = deviceId,
        kdfAlgorithm = kdfAlgorithm,
        kdfSalt = kdfSalt,
        kdfIterations = kdfIterations,
        kdfKeyLength = kdfKeyLength,
        wrapAlgorithm = wrapAlgorithm,
        wrapNonce = wrapNonce,
        wrappedKey = wrappedKey,
    )

/**
 * Positional arguments again. Each key wrapping goes through its own toProtocol.
 */
internal fun MorgaRemoteVault.toProtocol(): MorgaCloudVaultData =
    MorgaCloudVaultData(
        cipher.toProtocol(),
        revision,
        updatedAt,
        keyWrappings.map(MorgaVaultKeyWrapping::toProtocol),
    )

internal fun MorgaPreparedVault.toProtocol(): MorgaPreparedVaultData =
    MorgaPreparedVaultData(
        cipher.toProtocol(),
        keyWrapping.toProtocol(),
        vaultKey,
        plaintextHash,
    )

internal fun MorgaVaultCipher.toProtocol(): MorgaVaultCipherData = toProtocolCipher()

internal fun MorgaVaultKeyWrapping.toProtocol(): MorgaVaultKeyWrappingData = toProtocolWrapping()

internal fun MorgaOpenedVaultData.toDomain(): MorgaOpenedVault =
    MorgaOpenedVault(plaintext = plaintext, vaultKey = vaultKey, plaintextHash = plaintextHash)
