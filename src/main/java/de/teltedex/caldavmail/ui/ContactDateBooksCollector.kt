/*
 * Saves the emitted set of strings as one sorted, comma-joined UI preference. Exceptions from the
 * store are not caught here.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.PreferencesStore
import kotlinx.coroutines.flow.FlowCollector

internal class ContactDateBooksCollector(
    private val preferencesStore: PreferencesStore,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        preferencesStore.saveUiValue(
            "calendar-contact-date-books",
            value.sorted().joinToString(","),
        )
    }
}
