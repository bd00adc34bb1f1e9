/*
 * Immutable snapshot of an optional DavDeviceSource and DavDeviceBinding with loaded and failed
 * flags, all defaulting to null or false.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceSource

internal data class DeviceCalendarBindingState(
    val source: DavDeviceSource? = null,
    val binding: DavDeviceBinding? = null,
    val loaded: Boolean = false,
    val failed: Boolean = false,
)
