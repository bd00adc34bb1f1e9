package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot
import de.teltedex.caldavmail.domain.VaultConflictResolution
import de.teltedex.caldavmail.domain.VaultSyncConflict
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

/**
 * Runs one automatic vault synchronisation for every received tick.
 *
 * Conflicts are stored separately from a dismissal; a dismissed conflict is
 * not shown again until its key or revision changes. A pulled snapshot is
 * handed to the latest applied callback and announced with a notice.
 */
internal class AutomaticVaultSyncCollector(
    private val controller: MorgaCloudController,
    private val decisions: MutableMap<String, VaultConflictResolution>,
    private val diagnostics: DiagnosticService,
    userIdState: MutableState<String?>,
    dismissedState: MutableState<Pair<String, Long>?>,
    conflictState: MutableState<VaultSyncConflict?>,
    latestOnAppliedState: State<(MorgaVaultSnapshot) -> Unit>,
    showNoticeState: MutableState<Boolean>,
    noticeState: MutableIntState,
) : FlowCollector<Unit> {
    private var userId by userIdState
    private var dismissed by dismissedState
    private var conflict by conflictState
    private val latestOnApplied by latestOnAppliedState
    private var showNotice by showNoticeState
    private var notice by noticeState

    /** Performs one synchronisation pass with the decisions for the saved session. */
    override suspend fun emit(value: Unit) {
        // Only this pass's outcome is recorded; failures are kept inside so one failed tick does
        // not end the collecting flow.
        try {
            val session = controller.loadSavedSession()
            // A null saved session differs from a known user too, so logging out also drops the
            // old decisions and conflict state.
            if (session?.userId != userId) {
                // Another account: decisions and conflicts of the previous one no longer apply
                decisions.clear()
                dismissed = null
                conflict = null
                userId = session?.userId
            }
            if (session == null) return
            if (!controller.isVaultUnlocked(session)) return
            // A copy is passed, so the clear below cannot alter what the controller receives.
            val result = controller.synchronizeVault(session, decisions.toMap())
            // Decisions are applied once; after a successful pass they must not be reused for a
            // later conflict.
            decisions.clear()
            conflict = null
            dismissed = null
            // Only a pull changes local data, so only then is the snapshot applied and the notice
            // raised.
            if (result.messageKey == "cloud.vault_pulled") {
                latestOnApplied(result.snapshot)
                showNotice = true
                // Incremented even when the notice is already showing, so a repeated pull can
                // still be observed as a new notice.
                notice++
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: VaultSyncConflict) {
            // A conflict matching the dismissed key and revision stays hidden; a new revision of
            // the same key is shown again.
            if ((failure.key to failure.revision) != dismissed) {
                conflict = failure
            }
        } catch (failure: Exception) {
            // Only the exception type name is logged, not its message.
            diagnostics.warning("cloud.vault.automatic", failure::class.simpleName ?: "")
        }
    }
}
