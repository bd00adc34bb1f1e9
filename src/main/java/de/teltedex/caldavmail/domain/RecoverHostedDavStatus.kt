/*
 * Gets the recovery status of a pending hosted DAV operation, using operations scoped to its
 * collection and epoch.
 */
package de.teltedex.caldavmail.domain

private suspend fun recoverHostedDavStatus(
    http: MorgaHostedDavHttp,
    pending: MorgaDavPendingOperation,
    seal: Boolean,
): MorgaDavRecoveryStatus =
    MorgaHostedDavOperations(http, pending.collectionId, pending.epoch)
        .recoveryStatus(pending = pending, seal = seal)
