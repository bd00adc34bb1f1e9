package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.PlaceTimeZoneCandidate
import de.teltedex.caldavmail.domain.PlaceTimeZoneGateway

import java.util.concurrent.CancellationException

/**
 * Runs one search and records the outcome in the given states. Busy is only cleared here and never
 * set.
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
        // On failure the places state keeps its previous list. Failed is set here but never reset.
        setFailed(failed, true)
    } finally {
        // Finally also runs on cancellation, so busy and attempted are updated even when the
        // search is abandoned.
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
