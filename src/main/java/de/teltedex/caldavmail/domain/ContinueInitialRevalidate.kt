package de.teltedex.caldavmail.domain

internal class ContinueInitialRevalidate(
    private val identity: DavDeviceCalendarIdentity,
) : suspend () -> Unit {
    /**
     * Any revalidation exception propagates to the caller unchanged.
     */
    override suspend operator fun invoke() {
        identity.revalidate()
    }
}

/** The participant addresses an initial seed writes with: the checked identity's mailboxes. */
internal class ContinueInitialSeed(
    private val identity: DavDeviceCalendarIdentity,
) : suspend (DavDeviceBinding) -> Set<String> {
    override suspend operator fun invoke(binding: DavDeviceBinding): Set<String> {
        identity.revalidate()
        return identity.mailboxAddresses
    }
}
