package de.teltedex.caldavmail.domain

internal const val DAV_DEVICE_MAX_INVENTORY_ROWS = 100_000
internal const val DAV_DEVICE_MAX_INVENTORY_CHARS = 32_000_000

/**
 * Captures at most four times; throws the changed() exception if no two consecutive captures share
 * a revision. The owner is checked before the first capture and again before returning.
 */
internal suspend fun <T> readStableDavDeviceContents(
    checkOwner: suspend () -> Unit,
    capture: suspend () -> T,
    revision: (T) -> String,
    changed: () -> Exception,
): T {
    checkOwner()
    var previous = capture()
    // Up to three more captures; succeeds once two consecutive captures share a revision.
    repeat(3) {
        val next = capture()
        if (revision(next) == revision(previous)) {
            checkOwner()
            return next
        }
        previous = next
    }
    throw changed()
}
