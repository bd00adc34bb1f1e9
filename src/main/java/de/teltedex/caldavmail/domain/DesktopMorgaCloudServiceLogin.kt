package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.loginOnIo(
    email: String,
    password: String,
    existingDeviceId: String?
): MorgaCloudSession = withContext(Dispatchers.IO) {
    // Email is trimmed but the password is passed unchanged, so surrounding spaces in a password
    // still count.
    val data = client.login(
        email.trim(),
        password,
        // Device name falls back to a generic label when COMPUTERNAME is missing or blank
        System.getenv("COMPUTERNAME")?.takeIf { it.isNotBlank() } ?: "Windows-PC",
        "windows",
        desktopAppVersion(),
        existingDeviceId
    )
    // Converts the login response into the session used by every other call here.
    data.toDomain()
}
