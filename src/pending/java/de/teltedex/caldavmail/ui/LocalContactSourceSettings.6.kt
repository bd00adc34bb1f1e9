package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.ContactSourceLink
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources
import kotlinx.coroutines.CoroutineScope

// Returns the first book whose links include the given source, together with that link.
internal fun displayedAssignment(
    books: List<BookSelection>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    choice: ContactSourceChoice
): SourceAssignment? {
    for (target in books) {
        // Books without an entry count as having no links. Book order decides which one is shown
        // when a source is linked to several, because the first match wins.
        val link = (readAssignments(assignments)[target.key] ?: emptyList())
            .firstOrNull { it.belongsTo(choice.deviceKey, choice.key) }
        if (link != null) {
            return SourceAssignment(target, link)
        }
    }
    // The source is not linked to any book.
    return null
}

@Composable
private fun ColumnScope.SourcesSection(
    device: DeviceAddressBook?,
    scope: CoroutineScope,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    choices: List<ContactSourceChoice>,
    sourcesState: MutableState<DeviceContactSources?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    choosing: MutableState<ContactSourceChoice?>
) {
    // "!= true" also matches null, so the button shows while sources are not loaded yet, not only
    // when read permission is denied.
    if (device != null && readSources(sourcesState)?.hasReadPermission != true) {
        TextButton(onClick = { perform(scope, busy, error, status, i18n, device, books, assignments, sourcesState, syncDeviceAction(device)) }, enabled = !isBusy(busy)) { Text(tr("contacts.skip_import")) }
    }
    // Choices with a direct value are left out. The index counts only the remaining rows, so no
    // divider appears above the first shown row.
    choices.filter { it.direct == null }.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        val assignment = displayedAssignment(books, assignments, choice)
        SettingsSourceActionRow(title = { SourceChoiceLabel(choice) }) { SourceActionButton(books, assignment, choice, busy, choosing) }
    }
}

@Composable
private fun ColumnScope.SourceChoiceLabel(choice: ContactSourceChoice) {
    // A blank label falls back to the phone storage text.
    Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
    if (choice.source.isSim()) Text(tr("contacts.transfer_sim_fields"), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun SourceActionButton(
    books: List<BookSelection>,
    assignment: SourceAssignment?,
    choice: ContactSourceChoice,
    busy: MutableState<Boolean>,
    choosing: MutableState<ContactSourceChoice?>
) {
    // With no books there is nothing to pick. The button stays enabled only if an existing
    // assignment could still be changed.
    OutlinedButton(onClick = { setChoosing(choosing, choice) }, enabled = !isBusy(busy) && (books.isNotEmpty() || assignment != null)) {
        Text(assignment?.target?.book?.name ?: tr("contacts.sync_with"))
    }
}

@Composable
private fun ColumnScope.DeviceSourcesSection(
    device: DeviceAddressBook?,
    scope: CoroutineScope,
    books: List<BookSelection>,
    i18n: MorgaI18n,
    choices: List<ContactSourceChoice>,
    sourcesState: MutableState<DeviceContactSources?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    status: MutableState<String?>,
    assignments: MutableState<Map<String, List<ContactSourceLink>>>,
    migrating: MutableState<ContactSourceChoice?>
) {
    if (device != null && readSources(sourcesState)?.hasReadPermission != true) {
        TextButton(onClick = { perform(scope, busy, error, status, i18n, device, books, assignments, sourcesState, syncDeviceAction(device)) }, enabled = !isBusy(busy)) { Text(tr("contacts.skip_import")) }
    }
    // Unlike the sources list, every choice is shown here, including direct ones.
    choices.forEachIndexed { index, choice ->
        if (index > 0) SettingsItemDivider()
        TextButton(onClick = { setMigrating(migrating, choice) }, enabled = !isBusy(busy)) {
            MigrateLabel(choice)
        }
    }
}

@Composable
private fun RowScope.MigrateLabel(choice: ContactSourceChoice) {
    Text(choice.source.label.ifBlank { tr("contacts.phone_storage") })
}
