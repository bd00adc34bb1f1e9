/*
 * Compose semantics block that marks a node as selected or not, as set by the flag given at
 * construction.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.selected

internal class SelectedSemanticsSetter(
    private val active: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.selected = active
    }
}
