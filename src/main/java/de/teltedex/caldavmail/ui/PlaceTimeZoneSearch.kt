/*
 * Looks up time-zone candidates for a typed place name and passes the chosen one back as a
 * ContactTimeZoneChoice. PlaceTimeZoneSearchButton holds only the open flag. PlaceTimeZoneDialog
 * holds the query, busy, attempted, failed and result state and passes it, with callbacks, to
 * PlaceTimeZoneSearchContent, which only renders it. A search runs on the dialog's coroutine scope
 * against the gateway. Editing the query clears the results and flags, so no old outcome is shown
 * beside a new query. searchPlaceTimeZones makes the same outcome updates through MutableState
 * holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactTimeZoneChoice
import de.teltedex.caldavmail.domain.PlaceTimeZoneCandidate
import de.teltedex.caldavmail.domain.PlaceTimeZoneGateway
import de.teltedex.caldavmail.domain.currentMorgaEpochMillis
import de.teltedex.caldavmail.domain.defaultPlaceTimeZoneGateway
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Runs one gateway search and records the outcome. On success places receives the results. On any
 * non-cancellation exception failed is set and places keeps its earlier value. In every case busy
 * is cleared and attempted is set. Callers are expected to set busy and clear failed beforehand.
 */
internal suspend fun searchPlaceTimeZones(
    gateway: PlaceTimeZoneGateway,
    requested: String,
    places: MutableState<List<PlaceTimeZoneCandidate>>,
    failed: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    attempted: MutableState<Boolean>
) {
    try {
        val result = gateway.search(requested)
        setPlaces(places, result)
    } catch (error: CancellationException) {
        // Cancellation is passed on instead of being reported as a failed search.
        throw error
    } catch (error: Exception) {
        setFailed(failed, true)
    } finally {
        // This finally block also runs on cancellation, so busy is cleared and attempted is set
        // before the cancellation propagates.
        setBusy(busy, false)
        setAttempted(attempted, true)
    }
}

private fun setPlaces(
    places: MutableState<List<PlaceTimeZoneCandidate>>,
    result: List<PlaceTimeZoneCandidate>
) {
    places.value = result
}

private fun setFailed(failed: MutableState<Boolean>, value: Boolean) {
    failed.value = value
}

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun setAttempted(attempted: MutableState<Boolean>, value: Boolean) {
    attempted.value = value
}

/** The place-to-time-zone search affordance. */
@Composable
public fun PlaceTimeZoneSearchButton(
    enabled: Boolean,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    // The search state lives inside PlaceTimeZoneDialog, so closing the dialog discards the query
    // and results, and reopening it starts empty.
    var open by remember { mutableStateOf(false) }
    TextButton(onClick = { open = true }, enabled = enabled) { Text(tr("places.button")) }
    if (open) PlaceTimeZoneDialog(enabled, { open = false }) { choice ->
        onSelect(choice)
        // The choice is forwarded first and the dialog then closes, so one pick both reports the
        // choice and dismisses the dialog.
        open = false
    }
}

@Composable
private fun PlaceTimeZoneDialog(
    enabled: Boolean,
    onDismiss: () -> Unit,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // The gateway is remembered, so every search made while the dialog is shown goes through the
    // same gateway instance.
    val gateway = remember { defaultPlaceTimeZoneGateway() }
    var query by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var attempted by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var places by remember { mutableStateOf(emptyList<PlaceTimeZoneCandidate>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("places.close")) } },
        title = { Text(tr("places.title")) },
        text = {
            PlaceTimeZoneSearchContent(
                query,
                {
                    // A changed query makes the previous outcome stale, so the results, attempted
                    // and failed are all reset.
                    query = it
                    places = emptyList()
                    attempted = false
                    failed = false
                },
                enabled,
                busy,
                attempted,
                failed,
                places,
                {
                // While busy is true the field and search button are disabled, so this UI cannot
                // start a second search until the first one finishes.
                busy = true
                failed = false
                places = emptyList()
                // The query is trimmed so the search uses the same text as the 3..100 length
                // check; for example "  Oslo " searches "Oslo".
                val requested = query.trim()
                scope.launch {
                    // Any failure gives an empty list and sets failed. busy and attempted change
                    // only after the call returns.
                    places = runCatching { gateway.search(requested) }.getOrElse {
                        failed = true
                        emptyList()
                    }
                    busy = false
                    attempted = true
                }
                },
                onSelect,
            )
        },
    )
}

/**
 * The scrollable public-search body. It enforces its own height independently
 * of the parent dialog, so a search failure or a long results list stays
 * inside these bounds.
 */
@Composable
public fun PlaceTimeZoneSearchContent(
    query: String,
    onQuery: (String) -> Unit,
    enabled: Boolean,
    busy: Boolean,
    attempted: Boolean,
    failed: Boolean,
    places: List<PlaceTimeZoneCandidate>,
    onSearch: () -> Unit,
    onSelect: (ContactTimeZoneChoice) -> Unit,
) {
    val language = LocalMorgaI18n.current.language.code
    // Remembered, so every result row formats against the same instant for as long as this content
    // stays composed.
    val now = remember { currentMorgaEpochMillis() }
    // The body is capped at 520dp and scrolls. The results list has its own 320dp cap, so a long
    // list scrolls within the dialog instead of growing it.
    Column(
        Modifier
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(tr("places.help"), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            query,
            onQuery,
            Modifier.fillMaxWidth(),
            enabled = enabled && !busy,
            label = { Text(tr("places.query")) },
            singleLine = true,
        )
        // Searching needs 3 to 100 characters after trimming; for example " ab " trims to 2
        // characters and keeps the button disabled.
        TextButton(
            onClick = onSearch,
            enabled = enabled && !busy && query.trim().length in 3..100,
        ) { Text(tr("places.search")) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The failure message takes precedence over the empty note. The empty note appears only
        // after a finished search that returned nothing.
        if (failed) Text(
            tr("places.search_failed"),
            color = MaterialTheme.colorScheme.error,
        ) else if (attempted && !busy && places.isEmpty()) {
            Text(tr("places.empty"), style = MaterialTheme.typography.bodySmall)
        }
        if (places.isNotEmpty()) {
            Text(tr("places.choose"), style = MaterialTheme.typography.bodySmall)
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                // Rows are keyed by candidate id, so each row's state follows its candidate across
                // recompositions. Ids must be unique because LazyColumn rejects duplicate keys.
                val item = PlaceTimeZoneItemContent(places, language, now, enabled, busy, onSelect)
                items(places.size, key = { index -> places[index].id }) { index -> with(item) { invoke(index) } }
            }
        }
        // The attribution is shown in every state, below any message or results.
        Text(tr("places.attribution"), style = MaterialTheme.typography.bodySmall)
    }
}
