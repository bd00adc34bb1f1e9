/*
 * Combines an optional time-zone choice and a callback into a no-argument action that passes the
 * choice to the callback only when the choice is non-null and otherwise does nothing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTimeZoneChoice

internal fun zoneSelectAction(
    zone: ContactTimeZoneChoice?,
    onSelect: (ContactTimeZoneChoice) -> Unit
): () -> Unit {
    return ZoneSelectAction(zone, onSelect)
}

private class ZoneSelectAction(
    private val zone: ContactTimeZoneChoice?,
    private val onSelect: (ContactTimeZoneChoice) -> Unit
) : () -> Unit {
    override fun invoke() {
        val selected = zone
        if (selected != null) {
            onSelect(selected)
        }
    }
}
