package de.teltedex.caldavmail.domain

private class ContinueInitialRevalidate(
    private val identity: DavDeviceCalendarIdentity,
) : suspend () -> Unit {
    /**
     * Any revalidation exception propagates to the caller unchanged.
     */
    override suspend operator fun invoke() {
        identity.revalidate()
    }
}
