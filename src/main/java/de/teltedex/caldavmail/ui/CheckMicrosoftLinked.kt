/*
 * Sets a Compose flag to whether the credentials stored under a key match the draft email; a
 * missing key or email leaves the flag unchanged.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.MicrosoftMailCredentials
import java.util.concurrent.CancellationException

/**
 * Checks whether the stored Microsoft credentials still belong to the draft mailbox.
 */
internal suspend fun checkMicrosoftLinked(
    microsoftKey: String?,
    microsoftEmail: String?,
    microsoftStore: MicrosoftMailCredentialStore,
    microsoftLinked: MutableState<Boolean>,
) {
    val key = microsoftKey ?: return
    val email = microsoftEmail ?: return
    val linked = try {
        val credentials: MicrosoftMailCredentials? = microsoftStore.load(key)
        // No stored credentials give null, which is not equal to true, so the result is false.
        credentials?.matches(email) == true
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the coroutine stops it instead of marking the account
        // unlinked.
        throw e
    } catch (_: Exception) {
        false
    }
    microsoftLinked.value = linked
}
