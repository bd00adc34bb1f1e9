package de.teltedex.caldavmail.domain

/** Source revalidation that has nothing to check. */
internal class DavDeviceCalendarDirectionRevalidateSourceBlock {

    /**
     * This deliberately does nothing; the source check passes unconditionally.
     */
    suspend operator fun invoke() {
    }
}
