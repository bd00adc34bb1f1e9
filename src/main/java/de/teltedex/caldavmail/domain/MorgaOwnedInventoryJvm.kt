/*
 * Adapts the cloud client's owned-inventory calls to domain types and turns HTTP failures into
 * domain exceptions. The read maps the payload field by field into MorgaOwnedInventory. A
 * submission is converted once into the transport shape and sent through one of three endpoints
 * chosen by its kind. The resulting receipt is copied into the domain type. inventoryRequest and
 * readOptionalOwnedInventory both map status 401 to CloudSignInRequired and other HTTP errors to
 * MorgaOwnedInventoryFailure carrying the server error code.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import de.teltedex.caldavmail.protocol.MorgaOwnedInventoryData

/** Reads the hosted owned inventory and adapts the transport type to the domain model. */
fun MorgaCloudClient.readOwnedInventory(session: MorgaCloudSession): MorgaOwnedInventory {
    // An HTTP error here is not translated by this function and reaches the caller as the client's
    // own exception.
    val payload = getOwnedInventory(session.accessToken)
    return MorgaOwnedInventory(
        payload.version(),
        payload.inventoryRevision(),
        payload.generation(),
        payload.recordRevision(),
        payload.collections().map { collection ->
            MorgaOwnedCollection(
                collection.id(),
                collection.kind(),
                collection.origin(),
                collection.revision(),
                collection.deleted(),
                collection.keyEpoch(),
                collection.davEnabled(),
                collection.teamCalendarId(),
                collection.displayName(),
                collection.retained(),
            )
        },
        payload.requiredTeamCalendars(),
    )
}

/**
 * Sends a prepared inventory change and returns the server's receipt; the caller is expected to
 * check it with validate.
 */
fun MorgaCloudClient.submitOwnedInventory(
    session: MorgaCloudSession,
    value: MorgaOwnedInventorySubmission,
): MorgaOwnedInventoryReceipt = inventoryRequest {
    val submission = MorgaOwnedInventoryData.Submission(
        value.expectedRecordRevision,
        value.expectedGeneration,
        value.operationId,
        value.collections.map {
            MorgaOwnedInventoryData.Definition(
                it.id,
                it.kind,
                it.origin,
                it.teamCalendarId,
                it.deleted,
            )
        },
        value.memberships.map {
            MorgaOwnedInventoryData.Membership(it.type, it.id, it.collectionId)
        },
    )
    // A kind other than the three listed raises IllegalStateException, which inventoryRequest does
    // not translate because it only catches HttpException.
    val receipt = when (value.kind) {
        "register" -> registerOwnedCollections(
            session.accessToken,
            submission,
        )
        "full" -> putOwnedInventory(
            session.accessToken,
            submission,
        )
        "teams" -> refreshOwnedTeamInventory(
            session.accessToken,
            value.expectedRecordRevision,
            value.expectedGeneration,
            value.operationId,
        )
        else -> error("Unbekannter Inventurvorgang.")
    }
    MorgaOwnedInventoryReceipt(
        inventoryRevision = receipt.inventoryRevision(),
        generation = receipt.generation(),
        collectionCount = receipt.collectionCount(),
        membershipCount = receipt.membershipCount(),
        replayed = receipt.replayed(),
    )
}

/**
 * Runs a client call so callers see only domain exceptions for HTTP errors; any other exception
 * passes through unchanged.
 */
private fun <T> inventoryRequest(request: () -> T): T = try {
    request()
} catch (failure: MorgaCloudClient.HttpException) {
    // A 401 is checked first so an expired session asks for sign-in instead of becoming an
    // inventory failure code.
    if (failure.status == 401) throw CloudSignInRequired(failure)
    throw MorgaOwnedInventoryFailure(failure.errorCode, failure)
}

/**
 * Reads the owned inventory, or returns null when the server reports it as unavailable
 * (404 with an empty or `feature_unavailable` error code).
 */
fun MorgaCloudClient.readOptionalOwnedInventory(
    session: MorgaCloudSession,
): MorgaOwnedInventory? = try {
    readOwnedInventory(session)
} catch (failure: MorgaCloudClient.HttpException) {
    when {
        // A 404 with code "feature_unavailable" or an empty code yields null, while a 404 with any
        // other code falls through to MorgaOwnedInventoryFailure.
        failure.status == 404 && failure.errorCode in setOf("", "feature_unavailable") -> null
        failure.status == 401 -> throw CloudSignInRequired(failure)
        else -> throw MorgaOwnedInventoryFailure(failure.errorCode, failure)
    }
}
