/*
 * On this platform, reading a native contact projection always fails with an error.
 */
package de.teltedex.caldavmail.domain

internal suspend fun readDavDeviceContactProjection(
    binding: DavDeviceBinding,
    rawId: Long,
): DavDeviceContactProjection? =
    error("Native Kontaktprojektionen sind auf dieser Plattform nicht verfügbar.")
