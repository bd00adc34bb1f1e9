package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarGateway
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/** Refreshes the device calendar list after a short delay when calendar permission is granted. */
suspend fun davDeviceCalendarListRefresh(
  gateway: DeviceCalendarGateway,
  refresh: State<suspend (List<CalendarCollection>) -> Unit>,
) {
  // A 150 ms pause before checking permission; cancelling the caller during it skips the refresh.
  delay(150L)
  try {
    // Reads the current lambda from the State at call time, so the latest refresh callback is
    // used.
    if (gateway.hasPermission()) refresh.value(gateway.calendars())
  } catch (cancellation: CancellationException) {
    // Rethrown so coroutine cancellation still propagates instead of being swallowed by the
    // generic handler below.
    throw cancellation
  } catch (_: Exception) {
    // Failures are ignored here.
  }
}
