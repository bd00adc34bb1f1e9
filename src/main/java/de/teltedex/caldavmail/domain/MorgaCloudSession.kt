/*
 * Immutable value holding one signed-in account's identity, device id, and access and refresh
 * tokens with the epoch-millisecond instants at which each expires.
 */
package de.teltedex.caldavmail.domain

data class MorgaCloudSession(
    val userId: String,
    val email: String,
    val displayName: String,
    val deviceId: String,
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAtEpochMillis: Long,
    val refreshExpiresAtEpochMillis: Long,
    val accountPlan: String = "",
    val preparedRefreshToken: String = ""
)
