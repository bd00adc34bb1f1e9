package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Shows the filing status only while the reader that started the reply is
 * still visible and still answering.
 */
internal suspend fun reportInvitationFiling(
    readerIdentity: Any,
    i18n: MorgaI18n,
    answering: MutableState<Boolean>,
    currentReaderIdentity: State<Any?>,
    answerFeedback: MutableState<String?>,
    answerFailed: MutableState<Boolean>,
) {
    // Both checks are needed: a late filing report must not overwrite feedback after the answer
    // finished or after another reader came into view.
    if (answering.value && currentReaderIdentity.value === readerIdentity) {
        answerFeedback.value = i18n.text("invitation.filing")
        answerFailed.value = false
    }
}
