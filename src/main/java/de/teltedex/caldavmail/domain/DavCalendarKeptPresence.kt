/*
 * Holds separate local and remote change flags.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarKeptPresence(
    val localUnchanged: Boolean,
    val remoteUnchanged: Boolean,
) {
    /**
     * Either flag being false makes this false.
     */
    val unchanged: Boolean get() = localUnchanged && remoteUnchanged
}
