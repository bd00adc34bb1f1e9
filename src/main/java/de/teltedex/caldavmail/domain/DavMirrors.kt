/*
 * Hides device calendars and contact sources that mirror a CalDAV or CardDAV target, and filters
 * device data to match. For each kind, the hidden state is a map from mirror key to target
 * identity, kept in the preferences store. A mirror counts as hidden only while the stored
 * identity still matches one of its current targets. Writes take a shared mutex and bump a
 * revision flow so that observers know to reload.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val davMirrorMutex = Mutex()
/**
 * Incremented after every save, so collectors see each hide or unhide as a new value.
 */
val davMirrorRevision = MutableStateFlow(0)

// Stored as a flat list of alternating mirror key / target identity entries.
suspend fun hiddenDavMirrors(kind: DavMirrorKind): Map<String, String> {
    val value = defaultPreferencesStore().loadUiValue(kind.preferenceKey)
    // A missing value gives an empty map. A trailing unpaired entry is dropped. For duplicate
    // keys, the later pair wins.
    return value?.let { CollectionFields.decode(it) }.orEmpty().chunked(2).filter { it.size == 2 }
        .associate { it[0] to it[1] }
}

/**
 * A null target unhides the key by removing it. A non-null target replaces any identity stored for
 * that key.
 */
suspend fun setDavMirrorHidden(kind: DavMirrorKind, key: String, target: DavMirrorTarget?) {
    // Read, modify and save happen under one lock, so concurrent toggles cannot overwrite each
    // other's change.
    davMirrorMutex.withLock {
        val values = hiddenDavMirrors(kind)
        val next = target?.let { values + (key to it.identity) } ?: (values - key)
        defaultPreferencesStore().saveUiValue(kind.preferenceKey, CollectionFields.encode(*next.flatMap { listOf(it.key, it.value) }.toTypedArray()))
        davMirrorRevision.update { it + 1 }
    }
}

/**
 * Strips surrounding whitespace and all trailing slashes from the url and lowercases the account.
 * For example, "/dav/cal//" with "Bob " becomes "/dav/cal" with "bob".
 */
val DavMirrorTarget.identity get() = CollectionFields.encode(url.trim().trimEnd('/'), account.trim().lowercase())

/**
 * Null when the key has no stored identity or the stored target is no longer offered.
 */
fun DavMirror.hiddenTarget(hidden: Map<String, String>) = targets.firstOrNull { it.identity == hidden[key] }

fun calendarMirrorTargets(direct: List<Pair<String, CalendarCollection>>) = direct
    .map { (account, calendar) -> DavMirrorTarget(calendar.url, calendar.displayName, account) }.distinct()

fun calendarMirror(calendar: CalendarCollection, targets: List<DavMirrorTarget>, confirmed: String? = null) = DavMirror(
    calendar.url,
    calendar.displayName,
    targets.filter { it.identity == confirmed || calendar.isDuplicateDeviceCopyOf(listOf(it.account to CalendarCollection(it.url, it.name))) },
)

suspend fun hiddenDeviceCalendarIds(direct: List<Pair<String, CalendarCollection>>): Set<String> {
    val managed = calendarMirrorTargets(direct).mapTo(HashSet()) { it.identity }
    // Entries whose target is no longer among the direct calendars are ignored. The returned keys
    // are compared with calendar urls.
    return hiddenDavMirrors(DavMirrorKind.CALENDAR).filterValues { it in managed }.keys
}

suspend fun visibleDeviceCalendars(calendars: List<CalendarCollection>, direct: List<Pair<String, CalendarCollection>>): List<CalendarCollection> {
    val hidden = hiddenDeviceCalendarIds(direct)
    return calendars.filter { it.url !in hidden }
}

suspend fun DeviceAddressBook.contactMirrors(sources: Collection<DeviceContactSource>, repositories: List<AddressBookRepository>, hidden: Map<String, String>, offerManualReview: Boolean = false): List<DavMirror> {
    // Without a device link key, no source can be keyed, so nothing is mirrored.
    val device = linkDeviceKey() ?: return emptyList()
    val targets = repositories.flatMap { it.vaultCardDavAccounts() }.map { DavMirrorTarget(it.source.url, it.name, it.source.username) }.distinct()
    return sources.filter { it.hasExternalAccount }.mapNotNull { source ->
        val key = source.linkKey(device)
        // Collections recorded as the origin of this source's contacts.
        val origins = repositories.mapNotNullTo(HashSet()) { it.contactCardDavOrigin(device, key)?.collection }
        contactMirror(source, key, targets, origins, hidden[key], offerManualReview)
    }
}

fun contactMirror(source: DeviceContactSource, key: String, targets: List<DavMirrorTarget>, origins: Set<String>, confirmed: String?, offerManualReview: Boolean): DavMirror? {
    // The source key must decode to exactly three fields: account type, then account name.
    val account = runCatching { CollectionFields.decode(source.key) }.getOrNull() ?: return null
    if (account.size != 3) return null
    val accountType = account[0].lowercase()
    val accountName = account[1]
    val knownDav = accountType == "com.vcard.android" || accountType.startsWith("com.vcard.android.") || listOf("carddav", "contactsync", "davdroid", "davx").any(accountType::contains)
    if (!source.canLink && !knownDav) return null
    val matches = targets.filter {
        it.identity == confirmed || cardDavCollectionIdentity(it.url) in origins || source.label.trim().equals(it.name.trim(), true) ||
            (knownDav && accountName.isNotBlank() && accountName.equals(it.account, true))
    }
    // An unrecognised, unconfirmed account with no match is offered only for manual review,
    // against all targets. A known DAV account with no match lists all targets.
    return when {
        matches.isNotEmpty() -> DavMirror(key, source.label, matches)
        !knownDav && confirmed == null -> if (offerManualReview && targets.isNotEmpty()) DavMirror(key, source.label, targets, true) else null
        else -> DavMirror(key, source.label, targets)
    }
}

suspend fun DeviceAddressBook.visibleContacts(rows: List<DeviceAddressContact>, repositories: List<AddressBookRepository>): List<DeviceAddressContact> {
    val hidden = hiddenDavMirrors(DavMirrorKind.CONTACTS)
    if (hidden.isEmpty()) return rows
    val device = linkDeviceKey() ?: return rows
    // Only distinct sources that have a stored hide entry are evaluated.
    val mirrors = contactMirrors(rows.flatMap { it.sources }.distinctBy { it.key }.filter { hidden.containsKey(it.linkKey(device)) }, repositories, hidden)
    val hiddenKeys = mirrors.filter { it.hiddenTarget(hidden) != null }.mapTo(HashSet()) { it.key }
    return rows.mapNotNull { row ->
        val sources = row.sources.filterTo(linkedSetOf()) { it.linkKey(device) !in hiddenKeys }
        when {
            // A row is dropped when every one of its sources is hidden. A row with no sources
            // passes through unchanged.
            sources.isEmpty() && row.sources.isNotEmpty() -> null
            sources == row.sources -> row
            else -> {
                // A version with any hidden source is removed. Emails and phones are then rebuilt
                // from the versions that remain.
                val versions = row.versions.filter { version -> version.sources.all { it.linkKey(device) !in hiddenKeys } }
                row.copy(sources = sources, versions = versions, emails = versions.flatMap { it.emails }.distinct(), phones = versions.flatMap { it.phones }.distinct())
            }
        }
    }
}
