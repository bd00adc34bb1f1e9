/*
 * Keeps the in-memory time zone matching the stored preferences. Each emitted revision triggers a
 * full preference load, and the loaded zone is copied into the Compose state and the shared
 * planning zone id. Failures are logged as warnings, so later emissions still reload.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.PreferencesStore
import de.teltedex.caldavmail.domain.isConfirmed
import de.teltedex.caldavmail.domain.refreshWorkspaceWidgetLabels
import de.teltedex.caldavmail.domain.userPlanningTimeZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

/**
 * Reloads the stored user time zone into the mail preferences state on every
 * emitted revision; revisions above zero also refresh the workspace widget labels.
 */
internal class UserTimeZoneCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
    private val mailPreferences: MutableState<MailPreferences>,
) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        try {
            val current = preferencesStore.load().userTimeZone
            mailPreferences.value = mailPreferences.value.copy(userTimeZone = current)
            // An unconfirmed zone sets the shared id to an empty string instead of publishing its
            // id.
            userPlanningTimeZoneId.value = if (current.isConfirmed) current.id else ""
            // A revision of 0 or below only refreshes state and skips the widget label refresh.
            if (value > 0L) refreshWorkspaceWidgetLabels()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            diagnosticService.warning(
                "settings.user_time_zone.reload",
                safeUiError(throwable),
            )
        }
    }
}
