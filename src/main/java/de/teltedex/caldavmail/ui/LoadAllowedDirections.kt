/*
 * Asks for permission, then stores in Compose state the directions this binding's calendar
 * identity permits, and preselects a target direction that differs from the binding's current one.
 * If permission is refused, only the dialog failure key is set, and the allowed and target states
 * keep their previous values.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceDirection

internal suspend fun loadAllowedDirections(
    onPermission: suspend () -> Boolean,
    source: DavDeviceCalendarSourceReader,
    binding: DavDeviceBinding,
    dialogFailure: MutableState<String?>,
    allowed: MutableState<Set<DavDeviceDirection>?>,
    target: MutableState<DavDeviceDirection>
) {
    if (!onPermission()) return setDialogFailure(dialogFailure, "dav_device.permission")
    val identity = source.identity(binding.id, binding.generation)
    identity.revalidate()
    // Enum entries are filtered in declaration order, and toSet keeps that order. So with entries
    // A, B, C where A and C are permitted, allowed becomes {A, C}.
    setAllowed(allowed, DavDeviceDirection.entries.filter(identity::permits).toSet())
    // The first allowed direction other than the current one becomes the target. If there is none,
    // including when the set is empty, target is left unchanged.
    allowed.value?.firstOrNull { it != binding.direction }
        ?.let { setTarget(target, it) }
}

private fun setDialogFailure(dialogFailure: MutableState<String?>, value: String?) {
    dialogFailure.value = value
}

private fun setAllowed(allowed: MutableState<Set<DavDeviceDirection>?>, value: Set<DavDeviceDirection>) {
    allowed.value = value
}

private fun setTarget(target: MutableState<DavDeviceDirection>, value: DavDeviceDirection) {
    target.value = value
}
