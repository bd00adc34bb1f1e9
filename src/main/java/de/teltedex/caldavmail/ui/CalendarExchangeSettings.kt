package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.CalendarImportResult
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.accountLabel
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.calendarFileSources
import de.teltedex.caldavmail.domain.readCalendarFile
import de.teltedex.caldavmail.domain.writeCalendarFile
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarEventReader
import de.teltedex.caldavmail.domain.defaultCalendarEventStore
import de.teltedex.caldavmail.domain.importCalendarFile
import de.teltedex.caldavmail.domain.isMorgaLocalCalendarSource
import de.teltedex.caldavmail.domain.mailImportFamily
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/** Largest calendar file read for an import: 32 MiB. */
private const val CalendarExchangeMaxBytes = 33_554_432

/**
 * Import and export of iCalendar (.ics) files. A file goes into one target: a local MOrga
 * calendar of the store or, when [allowCalDavImport], a writable CalDAV calendar of [calendars].
 * An [externalFile] (a mail attachment) is imported instead of a chosen one, at once when
 * [autoImport] and a target is set; [importOnlyEventUid] limits the import to that event.
 * Export writes the chosen calendar to a file.
 */
@Composable
internal fun CalendarExchangeSettings(
    compact: Boolean = false,
    accounts: List<AccountDraft>,
    calendars: List<AccountCalendarOption>,
    externalFile: ExternalExchangeFile? = null,
    onExternalFileConsumed: () -> Unit = {},
    initialImportAccountId: String? = null,
    allowAccountSelection: Boolean = true,
    allowedImportAccountIds: Set<String>? = null,
    allowCalDavImport: Boolean = true,
    importOnlyEventUid: String = "",
    importActionLabel: String = tr("exchange.import"),
    autoImport: Boolean = false,
    onImported: (CalendarImportResult) -> Unit = {},
    onMessage: (String) -> Unit = {},
) {
    val i18n = LocalMorgaI18n.current
    val store = remember { defaultCalendarEventStore() }
    val reader = remember { defaultCalendarEventReader() }
    val files = rememberExchangeFiles()
    val jobs = rememberCoroutineScope()
    val status = remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val revision by store.changes.collectAsState()
    var localSources by remember { mutableStateOf<List<CalendarFileSource>>(emptyList()) }
    // Local sources are read again whenever the store's revision changes.
    LaunchedEffect(store, revision) { localSources = calendarFileSources(store.snapshot()) }
    // CalDAV calendars by their selection id, with the account that reaches them.
    val calDav = remember(accounts, calendars) {
        // A calendar whose account is not in accounts is dropped here. It then appears neither as
        // a target nor in export.
        calendars.mapNotNull { option ->
            accounts.firstOrNull { it.accountKey() == option.accountEmail }?.let { option.id to (it to option.calendar) }
        }.toMap()
    }
    val targets = localSources + calendars.filter { it.id in calDav }.map { option ->
        val account = calDav.getValue(option.id).first
        // Only a writable CalDAV calendar can take an import; the label reads "account ·
        // calendar".
        CalendarFileSource(option.id, "${account.accountLabel()} · ${option.calendar.displayName}", option.calendar.isWritable)
    }
    val importTargets = targets.filter { target ->
        target.canImport && (allowCalDavImport || target.id !in calDav) &&
            (allowedImportAccountIds == null || target.id in allowedImportAccountIds)
    }
    // The selection starts over when initialImportAccountId changes.
    var selectedId by remember(initialImportAccountId) { mutableStateOf(initialImportAccountId) }
    val selected = targets.firstOrNull { it.id == selectedId }

    fun report(message: String) {
        status.value = message
        onMessage(message)
    }

    // Set while imported events of a local MOrga calendar still wait for the cloud.
    val syncPending = remember { mutableStateOf(false) }
    // An event the target already holds in another version is offered for replacement, one at a time.
    var replacements by remember { mutableStateOf<List<CalendarFileReplacement>>(emptyList()) }
    // Imports into a local MOrga calendar take part in the cloud sync.
    val accountPlan = LocalMorgaAccountPlan.current
    suspend fun cloudTarget(target: CalendarFileSource) = calendarImportCloudTarget(
        syncRequested = target.id.isMorgaLocalCalendarSource(),
        accountPlan = accountPlan,
        sessionUserId = CloudUserIdLoader(),
        storedUserId = SnapshotCloudUserIdLoader(store),
        signInMessage = i18n.text("cloud.delete_sign_in"),
    )

    // Runs one import, replacement or export at a time; a failure is reported.
    fun runBusy(work: suspend () -> Unit) {
        // Busy is set before the launch so the controls are disabled in the same composition.
        busy = true
        jobs.launch {
            try {
                work()
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown rather than reported as an error; the finally still
                // clears busy.
                throw cancelled
            } catch (error: Exception) {
                report(safeUiError(error))
            } finally {
                busy = false
            }
        }
    }

    fun import(read: suspend () -> ByteArray?) {
        // Without a selected target that may be imported, the click does nothing and shows no
        // message.
        val target = importTargets.firstOrNull { it.id == selectedId } ?: return
        runBusy {
            // A null read ends the run without any message.
            val bytes = read() ?: return@runBusy
            val text = parseExchangeFile(bytes, i18n.text("calendar.exchange_invalid_file")) { it }
            val offered = mutableListOf<CalendarFileReplacement>()
            // Only CalDAV targets are keys of calDav, so a local target falls through to the cloud
            // branch. Each CalDAV offer gets the selected target copied in, so that replace()
            // finds the account again under the selection id.
            val result = calDav[target.id]?.let { (account, calendar) ->
                importCalDavCalendarFile(account, calendar, text, importOnlyEventUid) { offered += it.copy(target = target) }
            } ?: cloudTarget(target).let { cloud ->
                importLocalCalendarFile(store, text, target, importOnlyEventUid, cloud) { offered += it }
                    .also { if (cloud.enabled && it.imported > 0) syncPending.value = true }
            }
            // Each import replaces the pending offers, so offers from an earlier file are dropped.
            replacements = offered
            report(i18n.text("calendar.exchange_imported", mapOf("count" to result.imported, "duplicates" to result.duplicates)))
            onImported(result)
            // Events imported for the cloud go there at once; a failed transfer stays pending and
            // is offered again.
            if (syncPending.value) SyncImportedEventsAction(store, syncPending)()
        }
    }

    fun replace(replacement: CalendarFileReplacement) = runBusy {
        val result = replaceImportedCalendarFile(replacement, calDav[replacement.target.id], store) { cloudTarget(replacement.target) }
        // The offer is removed only after a successful replacement. On failure runBusy reports the
        // error before this line, and the offer stays.
        replacements = replacements - replacement
        report(i18n.text("calendar.exchange_replaced", mapOf("count" to result.imported)))
        onImported(result)
    }

    // A mail attachment with a fixed target is taken in once, without a click.
    LaunchedEffect(externalFile, autoImport, selectedId in importTargets.map { it.id }) {
        // The effect key includes whether the selection is a valid target, so it runs again once a
        // valid target is chosen. It does not run on every recomposition.
        if (externalFile != null && autoImport && importTargets.any { it.id == selectedId }) {
            import { externalFile.read(CalendarExchangeMaxBytes) }
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(if (compact) 4.dp else 8.dp)) {
        if (!compact) Text(tr("nav.calendar"), style = MaterialTheme.typography.titleMedium)
        if (allowAccountSelection) {
            (if (externalFile != null) importTargets else targets).forEach { target ->
                Row(
                    Modifier.fillMaxWidth().selectable(selected = target.id == selectedId, enabled = !busy) { selectedId = target.id },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = target.id == selectedId, onClick = null, enabled = !busy)
                    Text(target.name)
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val canImport = !busy && importTargets.any { it.id == selectedId }
            if (externalFile != null) {
                if (!autoImport) {
                    Button(onClick = { import { externalFile.read(CalendarExchangeMaxBytes) } }, enabled = canImport) { Text(importActionLabel) }
                }
                OutlinedButton(onClick = onExternalFileConsumed, enabled = !busy) { Text(tr("common.close")) }
            } else {
                Button(onClick = { import { files.read(ExchangeFileType.ICALENDAR, CalendarExchangeMaxBytes) } }, enabled = canImport) {
                    Text(importActionLabel)
                }
                OutlinedButton(
                    onClick = {
                        val source = selected ?: return@OutlinedButton
                        runBusy {
                            ExchangeCalendarExport(calDav, source, reader, i18n, files, store, status)()
                            // The export sets the status itself; it is only forwarded here.
                            status.value?.let(onMessage)
                        }
                    },
                    enabled = !busy && selected != null,
                ) { Text(tr("exchange.export")) }
            }
        }
        status.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // The retry is hidden while a run is busy, so two syncs never overlap.
        if (syncPending.value && !busy) {
            Text(tr("calendar.exchange_sync_pending"), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = { runBusy { SyncImportedEventsAction(store, syncPending)() } }) { Text(tr("common.retry_sync")) }
        }
        replacements.firstOrNull()?.let { replacement ->
            val title = replacement.incoming.firstOrNull()?.title.orEmpty()
            Text(tr("calendar.exchange_replace_question", "title" to title, "calendar" to replacement.target.name), style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { replace(replacement) }, enabled = !busy) { Text(tr("calendar.exchange_replace")) }
                // Keeping the stored version ends a mail attachment's automatic import.
                OutlinedButton(onClick = { replacements = replacements - replacement; if (autoImport) onExternalFileConsumed() }, enabled = !busy) {
                    Text(tr("calendar.exchange_keep"))
                }
            }
        }
    }
}

/**
 * Imports into a CalDAV calendar; the server keeps the events, the count says how many. A CalDAV
 * resource holds one UID, so a file with several (an export of a whole calendar) goes in as one
 * resource per UID, each written as the program's own export of its events. A UID the calendar
 * already holds in another version is handed to [onReplacement] instead of counting as duplicate.
 */
internal suspend fun importCalDavCalendarFile(
    account: AccountDraft,
    calendar: CalendarCollection,
    text: String,
    expectedUid: String,
    onReplacement: (CalendarFileReplacement) -> Unit = {},
): CalendarImportResult {
    val families = if (expectedUid.isBlank()) readCalendarFile(text).groupBy(::calendarBaseUid) else emptyMap()
    // A file is split only when it holds more than one UID family; with a given expected UID, or a
    // single family, the text goes in unchanged as one part. Example: a file with events of UIDs
    // a, a and b becomes two resources, one holding both a events.
    val parts = if (families.size > 1) families.values.map(::writeCalendarFile) else listOf(text)
    return parts.map { part ->
        val result = importCalendarFile(calendar, account, part, expectedUid)
        val incoming = readCalendarFile(part)
        // A part counts as a replacement only when the server refused it and the stored events
        // differ. An unchanged refused part counts as duplicate.
        val replaced = !result.imported && calendarFileChanged(incoming, result.events)
        if (replaced) {
            onReplacement(CalendarFileReplacement(CalendarFileSource(calendar.url, calendar.displayName, true), part, incoming, result.events, version = result.existingVersion))
        }
        CalendarImportResult(
            imported = if (result.imported) result.events.size else 0,
            duplicates = if (result.imported || replaced) 0 else result.events.size,
            conflicts = 0,
        )
    }.fold(CalendarImportResult(0, 0, 0)) { sum, result ->
        CalendarImportResult(sum.imported + result.imported, sum.duplicates + result.duplicates, 0)
    }
}

/**
 * Imports into a local MOrga calendar; the events take part in the cloud sync as [cloud] says
 * (calendarImportCloudTarget). An event family the calendar already holds in another version is
 * handed to [onReplacement].
 */
private suspend fun importLocalCalendarFile(
    store: CalendarEventStore,
    text: String,
    target: CalendarFileSource,
    expectedUid: String,
    cloud: CalendarImportCloudTarget,
    onReplacement: (CalendarFileReplacement) -> Unit,
): CalendarImportResult {
    // The events of the file (only [expectedUid]'s when given) go in as local events; the import
    // as a calendar original (importOriginalCalendarFile) is not in the store of this build.
    val events = readCalendarFile(text).filter { expectedUid.isBlank() || calendarBaseUid(it) == expectedUid }
    val snapshot = store.snapshot()
    var offered = 0
    events.groupBy(::calendarBaseUid).forEach { (uid, incoming) ->
        val family = snapshot.mailImportFamily(target.id, uid)
        val live = family.filterNot { it.deleted }.map { it.event }
        // Deleted family members are ignored, so a family that only has deleted events is never
        // offered for replacement.
        if (live.isNotEmpty() && calendarFileChanged(incoming, live)) {
            onReplacement(CalendarFileReplacement(target, writeCalendarFile(incoming), incoming, live, family))
            offered += incoming.size
        }
    }
    val result = store.importLocalEvents(events, cloud.enabled, target.id, cloud.userId)
    // Events offered for replacement are taken off the duplicate count. The floor at zero keeps
    // the count from going negative. Example: 3 duplicates with 2 offered gives 1.
    return result.copy(duplicates = (result.duplicates - offered).coerceAtLeast(0))
}

/**
 * The settings page for .ics import and export over the local MOrga calendars and the
 * writable CalDAV calendars of the stored accounts.
 */
@Composable
internal fun CalendarFileExchangeSettings() {
    // The list is empty until the stored accounts have been read once.
    val accounts by produceState(emptyList<AccountDraft>()) { value = defaultAccountStore().list() }
    val calendars = remember(accounts) {
        // Options are keyed by accountKey(), the same key the CalDAV lookup matches on.
        accounts.flatMap { account -> account.calendarCollections.map { AccountCalendarOption(account.accountKey(), it) } }
    }
    CalendarExchangeSettings(accounts = accounts, calendars = calendars)
}
