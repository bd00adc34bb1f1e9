/*
 * Function object that revalidates the calendar identity, then returns its mailbox addresses for
 * whatever binding is passed.
 */
package de.teltedex.caldavmail.domain

private class SeedMailboxAddresses(
    private val identity: DavDeviceCalendarIdentity,
) : suspend (DavDeviceBinding) -> Set<String> {
    override suspend operator fun invoke(binding: DavDeviceBinding): Set<String> {
        identity.revalidate()
        return identity.mailboxAddresses
    }
}
