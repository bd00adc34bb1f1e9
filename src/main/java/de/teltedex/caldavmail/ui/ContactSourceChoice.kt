package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.linkKey

/**
 * One selectable contact source entry; [key] combines [source] and [deviceKey].
 */
internal data class ContactSourceChoice(
    val source: DeviceContactSource,
    val deviceKey: String,
    val direct: BookSelection? = null,
) {
    /**
     * Computed on each read, so it always matches the current source and deviceKey.
     */
    val key get() = source.linkKey(deviceKey)
}
