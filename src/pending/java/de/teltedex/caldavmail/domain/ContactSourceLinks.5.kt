package de.teltedex.caldavmail.domain

import kotlin.jvm.internal.Ref

/**
 * Decides whether the given contact source may be written for this device.
 * When prompting is allowed, write permission is requested at most once and the answer is
 * cached in [writeAllowed]. Writing also needs the source to be available, the device to be
 * linked to [deviceKey], and the account to still be current.
 */
internal suspend fun canWrite(
    allowPermissionPrompt: Boolean,
    writeAllowed: Ref.ObjectRef<Boolean?>,
    isCurrentAccount: suspend () -> Boolean,
    device: DeviceAddressBook,
    deviceKey: String,
    source: DeviceContactSource
): Boolean {
    val permitted = if (allowPermissionPrompt) {
        // The prompt is skipped while the account is no longer current, so the cached answer stays
        // null and a later call may still ask.
        if (writeAllowed.element == null && isCurrentAccount()) {
            writeAllowed.element = device.requestTransferWritePermission()
        }
        // A null answer counts as refusal.
        writeAllowed.element == true
    } else {
        device.hasLinkedWritePermission()
    }
    if (!permitted) return false
    if (!sourceAvailable(device, source)) return false
    if (device.linkDeviceKey() != deviceKey) return false
    // The account is checked again last, since the awaited calls above may take long enough for it
    // to change.
    return isCurrentAccount()
}
