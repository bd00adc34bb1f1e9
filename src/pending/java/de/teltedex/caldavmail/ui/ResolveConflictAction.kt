/*
 * Resolves one collection conflict on whatever repository the userRepository holder points to when
 * invoked, keeping the server copy.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord

private class ResolveConflictAction(
    private val conflict: CollectionRecord,
    private val userRepository: MutableState<AddressBookRepository?>,
) {
    suspend operator fun invoke() {
        val repository = currentRepository(userRepository)
        // If there is no current repository, the call is silently skipped.
        repository?.resolve(
            conflict = conflict,
            deleteServerCopy = false,
        )
    }
}
