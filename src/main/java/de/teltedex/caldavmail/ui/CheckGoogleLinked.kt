package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.hasGoogleMailAuthorization
import java.util.concurrent.CancellationException

/**
 * Checks whether the Google account has mail authorization; failures count as not linked.
 */
internal suspend fun checkGoogleLinked(
    googleAccount: AccountDraft?,
    googleLinked: MutableState<Boolean>,
) {
    // With no Google account the state is left untouched rather than forced to false.
    val account = googleAccount ?: return
    val linked = try {
        hasGoogleMailAuthorization(account)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        false
    }
    googleLinked.value = linked
}
