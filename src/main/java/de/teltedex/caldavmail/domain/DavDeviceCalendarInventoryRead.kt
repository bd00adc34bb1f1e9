package de.teltedex.caldavmail.domain

/**
 * Upper bounds for a captured inventory, counted in rows and characters.
 */
const val DAV_CALENDAR_MAX_INVENTORY_ROWS: Int = 100_000
/**
 * With 100,000 rows, 32,000,000 characters allow 320 characters per row on average.
 */
const val DAV_CALENDAR_MAX_INVENTORY_CHARS: Int = 32_000_000

/** Rejects an inventory whose selected revision changed while it was being captured. */
suspend fun readStableDavDeviceCalendarInventory(
    checkOwner: suspend () -> Unit,
    capture: suspend () -> DavDeviceCalendarInventory?,
): DavDeviceCalendarInventory? =
    readStableDavDeviceContents(
        checkOwner = checkOwner,
        capture = capture,
        revision = { it?.revision.orEmpty() },
        changed = ::DavDeviceCalendarInventoryChanged,
    )
