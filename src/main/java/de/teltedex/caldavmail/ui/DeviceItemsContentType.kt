/*
 * Maps a list index to the content type of the device contact source at that position.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceContactSource

internal class DeviceItemsContentType(
    private val contentType: (DeviceContactSource) -> Any?,
    private val items: List<DeviceContactSource>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
