/*
 * Decides which vCard field kinds a contact editor may add, and shows an address book's vCard
 * format details. contactFieldUnavailableReason checks a kind against the fields being edited, the
 * raw properties of the base document and the version and source permissions. It returns an i18n
 * key that ContactFieldMenuLabel renders under a menu label. AddressBookFormatDialog looks up the
 * book's CardDAV collection in a LaunchedEffect keyed on the book and a retry counter. It holds
 * loading, result and error in remembered state, which ContactBookFormatInformation renders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.AddressBook
import de.teltedex.caldavmail.domain.AddressBookSource
import de.teltedex.caldavmail.domain.CardDavBook
import de.teltedex.caldavmail.domain.VCardContactField
import de.teltedex.caldavmail.domain.VCardContactFieldKind
import de.teltedex.caldavmail.domain.VCardDocument
import de.teltedex.caldavmail.domain.cardDavCollectionIdentity
import de.teltedex.caldavmail.domain.defaultAddressBookGateway
import de.teltedex.caldavmail.domain.isContactDate
import de.teltedex.caldavmail.domain.newContactVCardVersion

import java.util.concurrent.CancellationException

// Returns the i18n key explaining why a field kind can't be added, or null when it can.
internal fun contactFieldUnavailableReason(
    kind: VCardContactFieldKind,
    fields: List<VCardContactField>,
    base: VCardDocument?,
    allowVCard: Boolean,
    canAddVCard4: Boolean,
): String? {
    // Edited fields are matched by kind; the base document's raw properties are matched by
    // property name, and a null base counts as absent.
    val fieldAlreadyPresent = fields.any { it.kind == kind }
    val rawAlreadyPresent = base?.properties?.any { it.name == kind.propertyName } == true
    // Duplicates are checked first, so a GEO that is already present while vCard 4 is unavailable
    // reports already_present rather than the version limit. Dates, birth or death places and
    // LANGUAGE look only at edited fields, not raw properties.
    if (
        (kind == VCardContactFieldKind.N && (fieldAlreadyPresent || rawAlreadyPresent)) ||
        ((kind.isContactDate() || kind.isBirthOrDeathPlace || kind == VCardContactFieldKind.LANGUAGE) && fieldAlreadyPresent) ||
        ((kind == VCardContactFieldKind.GENDER || kind == VCardContactFieldKind.KIND) && (fieldAlreadyPresent || rawAlreadyPresent)) ||
        ((kind == VCardContactFieldKind.GEO || kind == VCardContactFieldKind.TZ) && !canAddVCard4 && (fieldAlreadyPresent || rawAlreadyPresent))
    ) return "contacts.field_already_present"
    // RELATED needs vCard 4 here whatever its requiresVCard4 flag says.
    if ((kind.requiresVCard4 || kind == VCardContactFieldKind.RELATED) && !canAddVCard4) return "contacts.field_requires_vcard4"
    // Checked last, so duplicate and version reasons win over the source limit when several apply.
    if (!allowVCard && (kind == VCardContactFieldKind.GEO || kind == VCardContactFieldKind.TZ || kind == VCardContactFieldKind.CATEGORIES || kind == VCardContactFieldKind.IMPP || kind == VCardContactFieldKind.SOURCE || kind == VCardContactFieldKind.KEY || kind.isMediaReference)) {
        return "contacts.field_source_limit"
    }
    return null
}

@Composable
internal fun ContactFieldMenuLabel(label: String, reason: String?) {
    Column {
        Text(label)
        // reason is an i18n key translated via tr; with null, only the label is shown.
        reason?.let { Text(tr(it), style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun ContactBookFormatInformation(
    source: AddressBookSource?,
    discovered: CardDavBook?,
    loading: Boolean,
    error: String?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Branch order matters: a local book never shows progress, and loading hides any stale
        // error or result.
        if (source == null) Text(tr("contacts.format_local"))
        else if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        else if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
        else if (discovered != null) {
            val versions = discovered.supportedVCardVersions
            val unversioned = tr("contacts.format_server_unversioned")
            Text(when {
                // A null version list and an empty one get different texts; empty entries are
                // shown as the unversioned text, e.g. ["3.0", ""] becomes "3.0, " followed by that
                // text.
                versions == null -> tr("contacts.format_server_absent")
                versions.isEmpty() -> tr("contacts.format_server_unsupported")
                else -> tr("contacts.format_server_versions", "versions" to versions.joinToString(", ") { it.ifEmpty { unversioned } })
            })
            discovered.preferredVCardVersion?.let { Text(tr("contacts.format_preferred", "version" to it)) }
            Text(tr("contacts.format_new", "version" to source.newContactVCardVersion()))
            // When the server lists versions but none is preferred, the unsupported notice is
            // added after the new-contact version.
            if (versions?.isNotEmpty() == true && discovered.preferredVCardVersion == null) {
                Text(tr("contacts.format_server_unsupported"))
            }
        }
        // Shown in every branch, including local and error states.
        Text(tr("contacts.format_originals_unchanged"), style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun AddressBookFormatDialog(book: AddressBook, onDismiss: () -> Unit) {
    val i18n = LocalMorgaI18n.current
    // Incrementing attempt restarts the LaunchedEffect; remember(book) resets all four states when
    // the book changes.
    var attempt by remember(book) { mutableStateOf(0) }
    // Starts true only for books with a source, so local books never show a progress bar.
    var loading by remember(book) { mutableStateOf(book.source != null) }
    var discovered by remember(book) { mutableStateOf<CardDavBook?>(null) }
    var error by remember(book) { mutableStateOf<String?>(null) }
    LaunchedEffect(book, attempt) {
        val source = book.source ?: return@LaunchedEffect
        // Clears the previous outcome so a retry doesn't show the old result or error while
        // loading.
        loading = true; error = null; discovered = null
        try {
            // Collections are compared by cardDavCollectionIdentity of their URLs; with
            // singleOrNull, both no match and several matches give null and so the not-found
            // error.
            discovered = defaultAddressBookGateway().discover(source).singleOrNull {
                cardDavCollectionIdentity(it.url) == cardDavCollectionIdentity(source.url)
            }
            if (discovered == null) error = i18n.text("contacts.format_book_not_found")
        } catch (cancelled: CancellationException) { throw cancelled } catch (failure: Exception) {
            error = safeUiError(failure)
        } finally { loading = false }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { Text(tr("common.ok")) } },
        dismissButton = {
            if (book.source != null) {
                // Disabled while loading, so one press starts exactly one new lookup.
                TextButton({ attempt++ }, enabled = !loading) { Text(tr("common.retry")) }
            }
        },
        title = { Text(tr("contacts.format_information") + ": " + book.name) },
        text = { ContactBookFormatInformation(book.source, discovered, loading, error) },
    )
}
