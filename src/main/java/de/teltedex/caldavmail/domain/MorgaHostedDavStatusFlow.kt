/*
 * Process-wide observable holder of the latest hosted DAV status, null until set.
 */
@file:JvmName("MorgaHostedDavStatusKt")

package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow

val morgaHostedDavStatus = MutableStateFlow<MorgaHostedDavStatus?>(null)
