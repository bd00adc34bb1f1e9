package de.teltedex.caldavmail.ui

import androidx.compose.runtime.Composable

import de.teltedex.caldavmail.domain.DeviceAddressContact

/** Desktop offers no device contact editor. */
@Composable
internal fun rememberDeviceContactEditor(onReturn: () -> Unit): ((DeviceAddressContact) -> Unit)? =
    null
