/*
 * Renders one row of a lazy list of mail drafts as a full-width text button that shows the draft's
 * label. Every row shares the same MutableState holders, so the action started by a click can
 * change flags and compose targets that the rest of the screen reads. While openingRecoveredDraft
 * holds true, every row is disabled. The click handler is built once per set of remember keys, not
 * on each recomposition.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox

import kotlinx.coroutines.CoroutineScope

private class MailDraftItemContent(
    private val items: List<MailDraft>,
    private val accounts: List<AccountDraft>,
    private val onImmediateSync: () -> Unit,
    private val onMobileViewChange: (MailPane) -> Unit,
    private val openingRecoveredDraft: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val localOutbox: MailOutbox,
    private val account: AccountDraft,
    private val latestMailAccountKey: State<String?>,
    private val recoveryOpen: MutableState<Boolean>,
    private val onOpenCancellationDraft: (MailDraft) -> Unit,
    private val i18n: MorgaI18n,
    private val messageSender: AccountMessageSender,
    private val composeDraft: MutableState<MailDraft?>,
    private val swipeStatus: MutableState<String?>,
    private val composeAccount: MutableState<AccountDraft?>,
    private val composeSenderChoice: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie in 0 until items.size, or the lookup throws.
        val draft = items[index]
        // Because enabled reads openingRecoveredDraft.value, setting that flag disables all rows
        // at once, so a second draft can't be clicked while it is true.
        TextButton(
            enabled = !openingRecoveredDraft.value,
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            onClick = remember(openingRecoveredDraft, scope, localOutbox, account, draft, latestMailAccountKey, recoveryOpen, onOpenCancellationDraft, accounts, i18n, messageSender, onImmediateSync, composeDraft, onMobileViewChange, swipeStatus) {
                // The remembered object is passed straight to onClick, so it has to be callable
                // with no arguments. Changing the value inside a state holder does not change a
                // key. Only a different holder or argument, such as a new draft at this index,
                // builds a new action.
                OpenRecoveredDraftAction(
                    scope = scope,
                    openingRecoveredDraft = openingRecoveredDraft,
                    localOutbox = localOutbox,
                    account = account,
                    draft = draft,
                    onOpenCancellationDraft = onOpenCancellationDraft,
                    onImmediateSync = onImmediateSync,
                    latestMailAccountKey = latestMailAccountKey,
                    recoveryOpen = recoveryOpen,
                    accounts = accounts,
                    i18n = i18n,
                    onMobileViewChange = onMobileViewChange,
                    messageSender = messageSender,
                    composeDraft = composeDraft,
                    composeAccount = composeAccount,
                    composeSenderChoice = composeSenderChoice,
                    swipeStatus = swipeStatus
                )
            }
        ) {
            // The button body holds only the draft's label, and the row's behaviour lives entirely
            // in onClick.
            DraftLabelContent(draft = draft)
        }
    }
}
