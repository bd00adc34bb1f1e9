/*
 * Saves the per-section agenda account filters each time the flow emits a map, writing one UI
 * preference per section except EVENTS. Errors other than cancellation become diagnostic warnings
 * instead of ending the collection.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaFiltersCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Map<AgendaSection, Set<String>>> {
    override suspend fun emit(value: Map<AgendaSection, Set<String>>) {
        try {
            // Sections missing from the map are saved as an empty encoding, which clears any
            // earlier filter. Sorting makes the same set always produce the same stored value.
            AgendaSection.entries.filter { it != AgendaSection.EVENTS }.forEach { section ->
                preferencesStore.saveUiValue(
                    "workspace-agenda-account-filters-${section.name}",
                    CollectionFields.encode(
                        *(value[section] ?: emptySet()).sorted().toTypedArray(),
                    ),
                )
            }
        } catch (throwable: CancellationException) {
            // Rethrowing lets coroutine cancellation propagate instead of being logged as a save
            // failure.
            throw throwable
        } catch (throwable: Exception) {
            diagnosticService.warning(
                "agenda.accounts.save_failed",
                safeUiError(throwable),
            )
        }
    }
}
