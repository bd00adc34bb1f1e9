/*
 * Submits owned inventory through the service, checking the current account both before and after
 * the call.
 */
package de.teltedex.caldavmail.domain

internal suspend fun MorgaCloudController.commitOwnedInventory(
    session: MorgaCloudSession,
    submission: MorgaOwnedInventorySubmission,
): MorgaOwnedInventoryReceipt {
    requireCurrentAccount(session)
    val receipt = service.submitOwnedInventory(session = session, submission = submission)
    // Checked again because the account may change while the submission is suspended.
    requireCurrentAccount(session)
    return receipt
}
