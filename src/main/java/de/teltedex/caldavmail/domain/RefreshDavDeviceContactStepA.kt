/*
 * Suspendable callable with an empty body, so invoking it changes no state.
 */
package de.teltedex.caldavmail.domain

internal object RefreshDavDeviceContactStepA {
    // No-op step.
    suspend operator fun invoke() { }
}
