package de.teltedex.caldavmail.domain

// Dispatcher used during recovery; recovery must never dispatch an operation.
internal class DavDeviceCalendarRecoveryDispatcher {
    /**
     * Both parameters are ignored; every call throws, so reaching this during recovery fails
     * loudly instead of sending an operation.
     */
    suspend operator fun invoke(binding: DavDeviceBinding, operation: DavDeviceOperation) {
        // error throws IllegalStateException with this message, so this call never returns.
        error("Recovery must not dispatch")
    }
}
