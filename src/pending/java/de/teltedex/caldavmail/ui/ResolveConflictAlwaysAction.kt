/*
 * Resolves one collection conflict with deleteServerCopy set, on the repository that is current at
 * invocation time.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.CollectionRecord

private class ResolveConflictAlwaysAction(
    private val conflict: CollectionRecord,
    private val userRepository: MutableState<AddressBookRepository?>,
) {
    suspend operator fun invoke() {
        val repository = currentRepository(userRepository)
        // When currentRepository yields null, nothing is resolved and no error is raised.
        repository?.resolve(
            conflict = conflict,
            deleteServerCopy = true,
        )
    }
}
