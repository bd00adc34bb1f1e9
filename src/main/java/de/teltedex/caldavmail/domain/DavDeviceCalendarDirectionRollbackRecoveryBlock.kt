package de.teltedex.caldavmail.domain

/** Dispatcher handed to rollback recovery; it must never be invoked. */
private class DavDeviceCalendarDirectionRollbackRecoveryBlock {
    /**
     * Rollback recovery must only restore state; any dispatch attempt fails loudly instead of
     * syncing.
     */
    suspend operator fun invoke(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        error("Rollback recovery must not dispatch")
    }
}
