/*
 * Exposes the current cloud epoch time in milliseconds as a lambda that is read again on every
 * call.
 */
package de.teltedex.caldavmail.domain

internal fun morgaCloudEpochMillisProvider(): () -> Long = { currentMorgaEpochMillis() }
