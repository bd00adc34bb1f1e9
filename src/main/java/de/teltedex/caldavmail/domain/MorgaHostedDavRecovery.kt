package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Serialisiert Wiederanlauf und Rückzug von hosted-DAV-Vorgängen. */
internal val morgaHostedDavOperationMutex = Mutex()

/**
 * Prüft, ob die Epoche des Vorgangs geschlossen ist und der Befund zum Vorgang passt, und entfernt
 * erst anschließend den Journaleintrag. Liefert `false`, wenn ein ungeklärter Vorgang keinen
 * gesicherten Nachweis trägt; das Journal bleibt dann erhalten.
 */
internal suspend fun retireHostedDavOperation(
    userId: String,
    store: MorgaDavOperationStore,
    guard: suspend () -> Unit,
    inspect: suspend (MorgaDavPendingOperation) -> MorgaDavRecoveryStatus,
): Boolean = morgaHostedDavOperationMutex.withLock {
    guard()
    val pending = store.load(userId) ?: return@withLock true
    pending.validate()
    val initiallyClosed = inspect(pending)
    guard()
    require(initiallyClosed.epochClosed && initiallyClosed.fingerprint == pending.fingerprint)
    // An unresolved status counts as committed only through a receipt already saved in the
    // journal; without one, false leaves the entry in place.
    val status = if (initiallyClosed.status == "unresolved") {
        require(initiallyClosed.receipt == null && initiallyClosed.teamReceipt == null)
        val committed = if (pending.receipt != null) {
            initiallyClosed.copy(
                status = "committed",
                receipt = pending.receipt,
            )
        } else if (pending.teamReceipt != null) {
            initiallyClosed.copy(
                status = "committed",
                teamReceipt = pending.teamReceipt,
            )
        } else {
            return@withLock false
        }
        committed
    } else {
        initiallyClosed
    }
    require(status.status in setOf("committed", "cancelled"))
    if (status.status == "committed") {
        require(pending.fingerprint != null)
        if (pending.team == null) {
            require(status.teamReceipt == null)
            val currentReceipt = requireNotNull(status.receipt)
            pending.validateReceipt(currentReceipt)
            pending.receipt?.let {
                // Only the replayed flag may differ: the recovery reply is decoded as a replay of the
                // saved receipt.
                require(it.copy(replayed = true) ==
                    currentReceipt.copy(replayed = true))
            }
        } else {
            require(status.receipt == null)
            val currentTeamReceipt = requireNotNull(status.teamReceipt)
            currentTeamReceipt.validate(pending)
            pending.teamReceipt?.let {
                require(it.copy(
                    replayed = true,
                ) == currentTeamReceipt.copy(
                    replayed = true,
                ))
            }
        }
    } else {
        // A cancelled operation must carry no receipt on either side, or a committed result would
        // be discarded.
        require(status.receipt == null && status.teamReceipt == null &&
            pending.receipt == null && pending.teamReceipt == null)
    }
    // The entry is cleared only after every check passes; a failed require throws and keeps it.
    store.clear(userId)
    guard()
    true
}

/**
 * Zieht die Journale von Kollektionen zurück, die nicht mehr verfügbar sind. Fehler bleiben auf die
 * jeweilige Kollektion begrenzt; zurückgegeben werden die Kollektionen, deren Journal erhalten bleibt.
 */
internal suspend fun retireUnavailableHostedDavOperations(
    userId: String,
    journal: MorgaDavOperationStore,
    available: Set<Pair<String, Long>>,
    http: MorgaHostedDavHttp,
    guard: suspend () -> Unit,
): Set<String> {
    guard()
    // Only entries whose collection and epoch pair is no longer in the available set are retired;
    // the result holds the ids whose entries stay.
    return journal.pending(userId)
        .filterNot { it.collectionId to it.epoch in available }
        .mapNotNull {
            try {
                val scoped = journal.forCollection(it.collectionId, it.epoch)
                val closed = retireHostedDavOperation(userId, scoped, guard) { pending ->
                    MorgaHostedDavOperations(http, pending.collectionId, pending.epoch)
                        .retiredStatus(pending)
                }
                if ((!closed)) it.collectionId else null
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine stops instead of being counted
                // as a failed collection.
                throw error
            } catch (error: Exception) {
                // The guard runs again after a failure, so a failing check ends the loop rather
                // than retaining each remaining collection.
                guard()
                // Ein Fehler hält nur das Journal dieser Kollektion zurück.
                it.collectionId
            }
        }.toSet()
}

/**
 * Setzt einen im Journal verbliebenen DAV-Vorgang nach einem Wiederanlauf fort. Ein bestätigter
 * Nachweis wird vor der Quittierung im Journal gesichert; erst nach der Quittierung wird der
 * Journaleintrag entfernt. Liefert `null`, wenn kein Vorgang offen ist.
 */
internal suspend fun recoverHostedDavOperation(
    userId: String,
    store: MorgaDavOperationStore,
    guard: suspend () -> Unit,
    inspect: suspend (MorgaDavPendingOperation, Boolean) -> MorgaDavRecoveryStatus,
    acknowledge: suspend (
        MorgaDavPendingOperation,
        MorgaDavOperationReceipt,
    ) -> Unit,
    acknowledgeTeam: suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit =
        { _, _ -> error("Der Team-DAV-Wiederanlauf benötigt seinen Teamadapter.") },
): MorgaDavRecoveryStatus? = morgaHostedDavOperationMutex.withLock {
    guard()
    val pending = store.load(userId) ?: return@withLock null
    pending.validate()
    // A receipt saved in an earlier run is trusted, so the server is not inspected again and only
    // the acknowledgement is repeated.
    var status = pending.receipt?.let {
        MorgaDavRecoveryStatus("committed", pending.fingerprint, it)
    } ?: pending.teamReceipt?.let {
        MorgaDavRecoveryStatus(
            "committed",
            pending.fingerprint,
            null,
            teamReceipt = it,
        )
    } ?: inspect(pending, false)
    guard()
    // A missing result is never accepted as final; the second inspection with true must report
    // committed or cancelled, or the require below throws.
    if (status.status == "missing") {
        // Ein fehlender Vorgang wird ein zweites Mal geprüft.
        status = inspect(pending, true)
        guard()
    }
    require(status.status in setOf(
        "committed",
        "cancelled",
    ) && status.fingerprint == pending.fingerprint) {
        "Die DAV-Wiederanlaufbestätigung passt nicht zum Vorgang."
    }
    // The team field decides which receipt kind is required, and the other kind must be absent.
    if (status.status == "committed") {
        if (pending.team != null) {
            require(status.receipt == null && pending.fingerprint != null)
            val currentReceipt = requireNotNull(status.teamReceipt)
            currentReceipt.validate(pending)
            // Den Nachweis vor der Quittierung im Journal sichern.
            store.save(userId, pending.copy(teamReceipt = currentReceipt))
            guard()
            acknowledgeTeam(pending, currentReceipt)
            guard()
        } else {
            require(status.teamReceipt == null)
            val currentReceipt = requireNotNull(status.receipt)
            require(pending.fingerprint != null)
            pending.validateReceipt(currentReceipt)
            // Den Nachweis vor der Quittierung im Journal sichern.
            store.save(userId, pending.copy(receipt = currentReceipt))
            guard()
            acknowledge(pending, currentReceipt)
            guard()
        }
    } else require(
        status.receipt == null && status.teamReceipt == null,
    )
    // Clearing comes after acknowledgement, so an interrupted run repeats the acknowledgement
    // instead of losing it.
    store.clear(userId)
    guard()
    status
}

