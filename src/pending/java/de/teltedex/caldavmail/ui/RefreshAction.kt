/*
 * Builds a no-argument callback that forwards the captured scope, state holders, device and i18n
 * to refresh.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSource

import kotlinx.coroutines.CoroutineScope

/**
 * Creating the lambda runs nothing; refresh is invoked anew each time the returned function is
 * called.
 */
private fun refreshAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    status: MutableState<String>,
    device: DeviceAddressBook,
    i18n: MorgaI18n,
    readPermission: MutableState<Boolean>,
    sources: MutableState<List<DeviceContactSource>>,
): () -> Unit = { refresh(scope, busy, error, status, device, i18n, readPermission, sources) }
