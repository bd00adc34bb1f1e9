package de.teltedex.caldavmail.domain

/** Result of observing the native Android contact rows linked to a WebDAV contact. */
sealed interface DavDeviceContactNativeObservation {
    /**
     * Linked native rows still exist; carries the context needed to push changes.
     */
    data class Live(val context: DavDeviceContactPushContext) : DavDeviceContactNativeObservation
    /**
     * No linked native rows remain, so there is no push context.
     */
    data object Deleted : DavDeviceContactNativeObservation
}
