/*
 * Renders one row of a lazy list of place search results: the place name, a region line,
 * coordinates with the GeoNames id, the resolved time zone and a confirm button. The class is
 * built once with the shared list and settings. Its invoke extension is called for each index
 * inside a LazyItemScope. The zone comes from contactTimeZone and is cached per time zone id and
 * language. Pressing the button hands the resolved zone to onSelect.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.PlaceTimeZoneCandidate
import de.teltedex.caldavmail.domain.contactTimeZone

class PlaceTimeZoneItemContent(
    private val items: List<PlaceTimeZoneCandidate>,
    private val language: String,
    private val now: Long,
    private val enabled: Boolean,
    private val busy: Boolean,
    private val onSelect: (ContactTimeZoneChoice) -> Unit
) {
    /**
     * index must lie within items, or items[index] throws.
     */
    @Composable operator fun LazyItemScope.invoke(index: Int){
        val place = items[index]
        val zone = remember(place.timeZoneId, language) {
            contactTimeZone(place.timeZoneId, language, now)
        }
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(place.name, style = MaterialTheme.typography.titleSmall)
            // Blank parts are dropped, so region "", country "Germany" and code "DE" give "Germany
            // · DE".
            Text(
                listOf(place.region, place.country, place.countryCode)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "${place.latitude}, ${place.longitude} · GeoNames ${place.id}",
                style = MaterialTheme.typography.bodySmall
            )
            // When no zone resolves, a translated message shows the raw id, or a dash if the id is
            // blank.
            Text(
                zone?.let { "${it.label} · ${it.id} · ${it.offset}" }
                    ?: tr("places.zone_unavailable", "id" to place.timeZoneId.ifBlank { "—" }),
                style = MaterialTheme.typography.bodySmall
            )
            // The lambda is rebuilt only when zone or onSelect changes. The null check stays
            // inside because the button is also disabled while enabled is false or busy is true.
            TextButton(
                onClick = remember(zone, onSelect){ { if (zone != null) onSelect(zone) } },
                enabled = enabled && !busy && zone != null
            ){ Text(tr("common.ok")) }
            HorizontalDivider()
        }
    }
}
