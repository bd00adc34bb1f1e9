/*
 * Collects settings-tab selections and stores the last one under a preference key. The shared
 * persisted reference holds the name already stored, so emitting the same tab twice writes only
 * once.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SettingsTabCollector(
    private val persisted: Ref.ObjectRef<String?>,
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<SettingsTab> {

    override suspend fun emit(value: SettingsTab) {
        if (persisted.element != value.name) {
            try {
                preferencesStore.saveUiValue("last-settings-tab", value.name)
                // The name is set only after a successful save, so a failed write is tried again
                // on the next emission of that tab.
                persisted.element = value.name
            } catch (error: CancellationException) {
                // Rethrown so that coroutine cancellation ends collection instead of being logged
                // as a save warning.
                throw error
            } catch (error: Exception) {
                diagnosticService.warning("settings.last_tab.save_failed", safeUiError(error))
            }
        }
    }
}
