package de.teltedex.caldavmail.domain

/**
 * Each call reads the clock afresh, so the lambda never caches a timestamp.
 */
internal actual fun morgaCloudEpochMillisProvider(): () -> Long = { currentMorgaEpochMillis() }
