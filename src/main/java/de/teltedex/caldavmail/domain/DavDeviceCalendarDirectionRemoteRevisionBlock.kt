package de.teltedex.caldavmail.domain

/** Revalidates the calendar identity and then the remote inventory. */
internal class DavDeviceCalendarDirectionRemoteRevisionBlock(private val remote: DavDeviceCalendarSourceInventory,private val identity: DavDeviceCalendarIdentity) {
    suspend operator fun invoke()
    {
        // Identity is checked first, so a changed calendar identity is reported before inventory
        // drift.
        identity.revalidate(); remote.revalidate()
    }
}
