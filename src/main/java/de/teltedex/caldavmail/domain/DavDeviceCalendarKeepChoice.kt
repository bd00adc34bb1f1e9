/*
 * Bundles the local, remote and missing frames for one resource with a deferred accept action that
 * confirm runs on demand.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeepChoice internal constructor(
    val resourceId: String,
    val local: List<DavDeviceCalendarKeptFrame>,
    val remote: List<DavDeviceCalendarKeptFrame>,
    val missingLocal: List<DavDeviceCalendarKeptFrame> = emptyList(),
    val missingRemote: List<DavDeviceCalendarKeptFrame> = emptyList(),
    private val accept: suspend () -> DavDeviceBinding?
) {
    /**
     * Runs accept anew on every call; the result may be null.
     */
    suspend fun confirm(): DavDeviceBinding? = accept()

    override fun toString(): String = "DavDeviceCalendarKeepChoice"
}
