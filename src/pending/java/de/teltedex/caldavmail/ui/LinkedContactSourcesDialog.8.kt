package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.ContactCardDavOrigin

// Body of the CardDAV origin dialog: a scrollable column with the question,
// one button per candidate book and a field for entering the URL by hand.
@Composable
private fun CardDavOriginDialogContent(
    sourceLabel: String,
    origins: List<ContactCardDavOrigin>,
    onAssign: (String) -> Unit,
    urlState: MutableState<String>,
) {
    // Capped at 400dp and scrollable so a long list of candidate books stays reachable instead of
    // growing the dialog.
    Column(Modifier.heightIn(max = 400.dp).verticalScroll(rememberScrollState())) {
        Text(tr("contacts.carddav_origin_question", "book" to sourceLabel))
        // With no candidates the hint changes, and the URL field becomes the only way to pick a
        // book.
        Text(
            tr(
                if (origins.isEmpty()) "contacts.carddav_origin_no_books"
                else "contacts.carddav_origin_choose_book"
            )
        )
        // A click assigns the candidate's collection string, not its displayed label.
        origins.forEach { candidate ->
            TextButton(onClick = { onAssign(candidate.collection) }) {
                CandidateButtonContent(candidate)
            }
        }
        // Typed text only updates the caller's urlState; this field never calls onAssign itself.
        OutlinedTextField(
            value = readCardDavOriginUrl(urlState),
            onValueChange = { setCardDavOriginUrl(urlState, it) },
            label = { Text(tr("contacts.carddav_origin_url")) }
        )
    }
}
