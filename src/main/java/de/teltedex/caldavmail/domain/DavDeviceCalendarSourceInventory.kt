/*
 * Snapshot of a source's resources at one generation and revision; revalidate runs the supplied
 * currency check.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarSourceInventory(
    val source: DavDeviceSource,
    val generation: Long,
    val resources: List<CalDavResource>,
    val revision: String,
    private val checkCurrent: suspend () -> Unit,
) {
    suspend fun revalidate() = checkCurrent()
}
