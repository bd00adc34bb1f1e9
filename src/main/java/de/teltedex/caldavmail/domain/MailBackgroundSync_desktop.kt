package de.teltedex.caldavmail.domain

/**
 * Accepts every account list and does nothing, so callers need no platform check.
 */
suspend fun scheduleMailBackgroundSync(accounts: List<AccountDraft>) {
    // No background sync is scheduled on desktop.
}
