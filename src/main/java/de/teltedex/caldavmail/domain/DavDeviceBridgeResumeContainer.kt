package de.teltedex.caldavmail.domain

// No-op checkpoint.
internal suspend fun davDeviceBridgeResumeContainer() {
}
