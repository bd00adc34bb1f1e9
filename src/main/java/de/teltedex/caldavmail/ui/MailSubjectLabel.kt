/*
 * Renders a draft's subject as an ellipsized two-line Text inside a RowScope, falling back to a
 * localized placeholder when blank.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import de.teltedex.caldavmail.domain.MailDraft

/** Two-line subject label with localized empty fallback. */
class MailSubjectLabel(private val draft: MailDraft) {
    @Composable
    fun RowScope.Label() {
        val subject = draft.subject
        // Blank includes whitespace-only subjects, which also get the placeholder.
        Text(
            text = if (subject.isBlank()) tr("outbox.no_subject") else subject,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}
