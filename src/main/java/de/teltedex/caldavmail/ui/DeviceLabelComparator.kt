/*
 * Sorts device contact sources alphabetically by their localized label, ignoring case, so the
 * order follows what users read.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceContactSource

import java.util.Comparator

private class DeviceLabelComparator(
    private val i18n: MorgaI18n
) : Comparator<DeviceContactSource> {
    override fun compare(a: DeviceContactSource, b: DeviceContactSource): Int {
        return compareValues(
            deviceLabel(i18n, a).lowercase(),
            deviceLabel(i18n, b).lowercase()
        )
    }
}
