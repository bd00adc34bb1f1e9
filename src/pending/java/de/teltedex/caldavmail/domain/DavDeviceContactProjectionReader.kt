package de.teltedex.caldavmail.domain

/**
 * Held as a function value rather than a direct call, so the reader used for projections can be
 * swapped.
 */
internal val readDavDeviceContactProjectionReader: suspend (DavDeviceBinding, Long) -> DavDeviceContactProjection? =
    ::readDavDeviceContactProjection
