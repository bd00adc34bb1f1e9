/*
 * Maps a list index to the key of the device contact source at that position.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceContactSource

internal class DeviceItemsKey(
    private val key: (DeviceContactSource) -> Any,
    private val items: List<DeviceContactSource>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
