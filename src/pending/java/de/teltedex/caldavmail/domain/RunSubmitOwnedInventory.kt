package de.teltedex.caldavmail.domain

/**
 * Submits the owned inventory through the shared desktop client.
 */
internal fun submitOwnedInventory(
    session: MorgaCloudSession,
    submission: MorgaOwnedInventorySubmission,
): MorgaOwnedInventoryReceipt =
    submitOwnedInventory(DesktopMorgaCloudService.client, session, submission)
