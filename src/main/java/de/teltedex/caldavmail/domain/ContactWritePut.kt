/*
 * Invoking it suspends on the guard's write check and does nothing more.
 */
package de.teltedex.caldavmail.domain

internal class ContactWritePut(private val guard: ContactWriteGuard) {
    suspend operator fun invoke() {
        guard.checkWrite()
    }
}
