package de.teltedex.caldavmail.domain

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/*
 * This file holds one part of the CalendarMailMonitor class. This part contains the
 * synchronization pass that walks the mail accounts, scans their folders for calendar
 * mail, and handles the receipts that are still pending.
 *
 * Members declared in other parts and used here:
 *   private suspend fun process(mailAccount: AccountDraft, accounts: List<AccountDraft>, signal: CalendarMailSignal, canContinue: suspend () -> Boolean): Boolean
 */
class CalendarMailMonitor(
    private val storage: SecureTextStorage,
    private val gateway: CalendarMailGateway,
    private val mutex: Mutex = Mutex(),
) {
    /**
     * Serializes whole passes, so attemptsByAccount and each account's stored state are never
     * changed by two passes at once.
     */
    private val scanMutex = Mutex()
    private val explicitRequests = MutableStateFlow(0)
    private val attemptsByAccount = mutableMapOf<String, MutableMap<String, Long>>()

    suspend fun synchronize(
        accounts: List<AccountDraft>,
        preferences: MailPreferences,
        mailAccountKey: String? = null,
        scheduledOnly: Boolean = false,
        canContinue: suspend () -> Boolean = { true },
    ) = scanMutex.withLock {
        val mailAccounts = accounts.filter { account ->
            supportsMail(account)
        }
        val activeAccounts = mailAccounts.map { account ->
            calendarMailMonitorStorageKey(account)
        }.toSet()
        attemptsByAccount.keys.retainAll(activeAccounts)
        mailAccounts.filter { account ->
            (mailAccountKey == null || accountKey(account) == mailAccountKey) &&
                    (!scheduledOnly || hasScheduledMailSync(account))
        }.forEach { account ->
            if (!canContinue()) return@withLock
            val storageKey = calendarMailMonitorStorageKey(account)
            var state = storage.read(storageKey)?.let(StorageCodec::decodeStringSet).orEmpty()
            val unobservedSignals = mutableSetOf<String>()
            val inbox = inboxFolderId(account)
            val folders = listOf(inbox) + additionalCalendarMailFolderIds(
                monitoredFolders = preferences.calendarMailFolders[accountKey(account)].orEmpty(),
                inboxFolderId = inbox,
            )
            folders.forEach { folderId ->
                if (!canContinue()) return@withLock
                // Stored entries are "C<folderId>\n<cursor>" for scan cursors and
                // "S<sender>\n<raw>" for receipts, told apart by their first letter.
                val cursorPrefix = "C$folderId\n"
                val previous = state.firstOrNull { value -> value.startsWith(cursorPrefix) }
                try {
                    val scan = gateway.scan(
                        account = account,
                        folderId = folderId,
                        previousCursor = previous?.removePrefix(cursorPrefix).orEmpty(),
                    )
                    // Stopping here discards the scan, so the old cursor stays stored and the next
                    // pass rescans from it.
                    if (!canContinue()) return@withLock
                    val recovered = scan.signals.map { (sender, raw) ->
                        "S$sender\n$raw"
                    }
                    // Replaces this folder's cursor and adds the receipts; a receipt already
                    // stored is not duplicated.
                    val next = state - setOfNotNull(previous) +
                            "$cursorPrefix${scan.cursor}" + recovered
                    if (next != state) {
                        storage.write(storageKey, StorageCodec.encodeStringSet(next))
                    }
                    // Only receipts not stored before this scan count as newly signalled.
                    unobservedSignals += recovered.filterNot(state::contains)
                    state = next
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A folder that fails to scan is skipped; the next one is still scanned.
                }
            }
            val now = currentMorgaEpochMillis()
            val attempts = attemptsByAccount.getOrPut(
                storageKey,
            ) { mutableMapOf() }
            // Drops attempt times for receipts that are no longer stored.
            attempts.keys.retainAll(state)
            pendingCalendarMailReceipts(
                receipts = state,
                signalReceipts = unobservedSignals,
                attemptedAtReceipts = attempts,
                now = now,
            ).forEach { receipt ->
                if (!canContinue()) return@withLock
                // Recorded before the work, so a receipt that throws still keeps its attempt time.
                attempts[receipt] = now
                try {
                    // substring(1, separator) skips the leading 'S' and yields the sender; the
                    // rest after the newline is the raw text.
                    val separator = receipt.indexOf('\n')
                    val signal = gateway.parse(
                        receipt.substring(1, separator),
                        receipt.substring(separator + 1),
                    )
                    val ownershipChecked = mutex.withLock {
                        process(account, accounts, signal) {
                            // Processing also stops while an explicit request is pending.
                            val current = explicitRequests.value == 0 && canContinue()
                            current
                        }
                    }
                    // The receipt is removed only when process returns true; otherwise it stays
                    // pending.
                    if (ownershipChecked) {
                        if (!canContinue()) return@withLock
                        val next = state - receipt
                        storage.write(storageKey, StorageCodec.encodeStringSet(next))
                        state = next
                        attempts -= receipt
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A receipt that fails is left pending and retried on a later pass.
                }
            }
            if (attempts.isEmpty()) {
                attemptsByAccount -= storageKey
            }
        }
    }

}
