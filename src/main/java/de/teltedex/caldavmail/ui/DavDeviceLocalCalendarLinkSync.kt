/*
 * Checks calendar permission, asking for it if missing, then resolves the local calendar link from
 * this device's stored bindings and publishes it, or an error key, through the caller's Compose
 * states. The busy flag is cleared on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DavDeviceCalendarLocalLink
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.DavDeviceKind
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.resolveDavDeviceCalendarLocalLink
import java.util.concurrent.CancellationException

/** Resolves the local device calendar link for a calendar, requesting calendar permission if needed. */
suspend fun davDeviceLocalCalendarLinkSync(
  containers: DavDeviceContainers,
  calendar: CalendarCollection,
  accounts: List<AccountDraft>,
  bindings: EncryptedDavDeviceBindings,
  device: String,
  error: MutableState<String?>,
  link: MutableState<DavDeviceCalendarLocalLink?>,
  busy: MutableState<Boolean>,
) {
  try {
    // The request runs only when the check fails; a denied request sets an error key and skips
    // resolution.
    if (!containers.hasPermission(DavDeviceKind.CALENDAR) && !containers.requestPermission(DavDeviceKind.CALENDAR)) {
      error.value = "dav_device.permission"
      return
    }

    val deviceBindings = bindings.list(device)
    val resolvedLink = resolveDavDeviceCalendarLocalLink(calendar, accounts, deviceBindings, containers)
    link.value = resolvedLink
  } catch (cancellation: CancellationException) {
    // Caught before the generic handler so coroutine cancellation propagates instead of being
    // reported as a failure.
    throw cancellation
  } catch (_: Exception) {
    error.value = "dav_device.failure"
  } finally {
    busy.value = false
  }
}
