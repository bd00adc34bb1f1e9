package de.teltedex.caldavmail.domain

/**
 * Submits the owned inventory through the shared desktop client.
 */
internal fun submitOwnedInventoryOnIo(
    session: MorgaCloudSession,
    submission: MorgaOwnedInventorySubmission,
): MorgaOwnedInventoryReceipt =
    DesktopMorgaCloudService.client.submitOwnedInventory(session, submission)
