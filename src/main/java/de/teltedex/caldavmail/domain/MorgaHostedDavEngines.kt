/*
 * Builds hosted DAV engines for one session: address books, personal calendars and team calendars,
 * each bound to one collection id and key epoch from the owned inventory. Each factory validates
 * its target first, then wires HTTP, a journal record started by begin and a recovery callback.
 * Calendar engines replace the session guard with one that also requires the full calendar format
 * release. Recovery routes each pending operation back to the requesting engine or to a freshly
 * built engine for its own collection.
 */
package de.teltedex.caldavmail.domain

internal class MorgaHostedDavEngines(
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val inventory: MorgaOwnedInventory,
    private val journal: MorgaDavOperationStore,
    private val addressBooks: () -> AddressBookRepository,
    private val calendars: () -> CalendarEventStore,
    private val originalsEnabled: () -> Boolean,
    private val commit: suspend (suspend () -> Unit) -> Unit,
    private val guard: suspend () -> Unit
) {
    private val http = MorgaHostedDavHttp(service, session, guard)

    val userId: String get() = session.userId
    /**
     * Recomputed on every read, so it always reflects the current account plan and inventory.
     */
    val selectedCollections: List<MorgaOwnedCollection> get() = inventory.collections.filter {
        it.isHostedDavAvailable(session.accountPlan)
    }

    suspend fun requireCurrent() = guard()

    suspend fun recoverUnavailableOperations(): Set<String> {
        // Availability is keyed by id and key epoch together, not by id alone.
        val available = selectedCollections.map { it.id to it.keyEpoch }.toSet()
        return retireUnavailableHostedDavOperations(session.userId, journal, available, http, guard)
    }

    private fun target(id: String, epoch: Long, kind: String, team: Boolean = false): MorgaOwnedCollection {
        // single throws when no collection or more than one matches, so an unknown id or stale
        // epoch fails here.
        val current = inventory.collections.single { it.id == id && it.keyEpoch == epoch }
        // Only undeleted, DAV-enabled collections of morga origin and the requested kind pass, and
        // only in inventory version 1.
        require(inventory.version == 1 && current.kind == kind && current.origin == "morga" &&
            !current.deleted && current.davEnabled)
        // A calendar with a teamCalendarId is accepted only with team = true, and one without only
        // with team = false, which keeps personal and team engines apart.
        require((current.teamCalendarId != null) == team) { "Der Kalender benötigt seinen zugeordneten DAV-Abgleich." }
        return current
    }

    fun contacts(id: String, epoch: Long): MorgaHostedDavContacts {
        val current = target(id, epoch, "addressbook")
        // The engine is not built unless the local address book is scoped to this session's user.
        val local = addressBooks(); require(local.scope == session.userId)
        return MorgaHostedDavContacts(current, session, key, service,
            MorgaHostedDavResources(http, id, epoch), local, { operation -> begin(operation, guard) },
            { finish -> recover(current, finish) }, commit, guard)
    }

    fun calendars(id: String, epoch: Long): MorgaHostedDavCalendars {
        val current = target(id, epoch, "calendar")
        // Checked once here; exact repeats the check on each guarded call, so a release withdrawn
        // later stops work mid-session.
        check(originalsEnabled()) { "Der Kalender-DAV-Abgleich benötigt die Freigabe des vollständigen Kalenderformats." }
        val local = calendars() as? EncryptedCalendarEventStore ?: error("Der vollständige Kalenderspeicher ist nicht verfügbar.")
        // Re-checks the full calendar format release on every guarded call.
        val exact: suspend () -> Unit = { guard(); check(originalsEnabled()) { "Die Kalenderformat-Freigabe hat sich geändert." } }
        // Gets its own HTTP client built with exact, while contacts share http and its plain
        // guard.
        return MorgaHostedDavCalendars(current, session, key, service,
            MorgaHostedDavResources(MorgaHostedDavHttp(service, session, exact), id, epoch), local,
            { operation -> begin(operation, exact) }, { finish -> recover(current, finish) }, commit, exact)
    }

    /**
     * The record goes into the journal of the operation's own collection and epoch and is begun
     * before being returned.
     */
    private suspend fun begin(
        operation: MorgaDavPendingOperation,
        actorGuard: suspend () -> Unit
    ) = MorgaHostedDavDurability(
        session.userId,
        operation,
        journal.forCollection(operation.collectionId, operation.epoch),
        service::plaintextHash,
        actorGuard
    ).also { it.begin() }

    fun teamCalendars(id: String, epoch: Long): MorgaHostedDavTeamCalendars {
        val current = target(id, epoch, "calendar", team = true)
        check(originalsEnabled()) { "Der Team-DAV-Abgleich benötigt das vollständige Kalenderformat." }
        val local = calendars() as? EncryptedCalendarEventStore ?: error("Der vollständige Kalenderspeicher fehlt.")
        // Re-checks the full calendar format release on every guarded call.
        val exact: suspend () -> Unit = { guard(); check(originalsEnabled()) { "Die Kalenderformat-Freigabe hat sich geändert." } }
        return MorgaHostedDavTeamCalendars(current, session, key, service, local.originalDocuments,
            { operation -> begin(operation, exact) }, { finish ->
                val userId = session.userId; val store = journal.forCollection(id, epoch)
                // Team operations of this collection go to finish. A team operation of another
                // calendar rebuilds that engine, which runs target and the release check again.
                // Personal operations go to finishPersonal.
                recoverHostedDavOperation(userId, store, exact, { pending, seal ->
                    MorgaHostedDavOperations(http, pending.collectionId, pending.epoch).recoveryStatus(pending, seal)
                }, ::finishPersonal) { pending, completed ->
                    if (pending.collectionId == id && pending.epoch == epoch) finish(pending, completed)
                    else teamCalendars(pending.collectionId, pending.epoch).finishRecovered(pending, completed)
                }
            }, exact)
    }

    /**
     * Rebuilds the personal engine so that target validation runs again before the receipt is
     * applied. A team operation or an unknown kind throws.
     */
    private suspend fun finishPersonal(
        operation: MorgaDavPendingOperation,
        receipt: MorgaDavOperationReceipt
    ) {
        require(operation.team == null)
        val collection = inventory.collections.single {
            it.id == operation.collectionId && it.keyEpoch == operation.epoch
        }
        when (collection.kind) {
            "calendar" -> calendars(operation.collectionId, operation.epoch)
                .finishRecovered(operation, receipt)
            "addressbook" -> contacts(operation.collectionId, operation.epoch)
                .finishRecovered(operation, receipt)
            else -> error("Unbekannte DAV-Sammlung im Wiederanlauf.")
        }
    }

    /**
     * Uses the plain session guard. Personal operations of target reach the callback, other
     * personal ones go through finishPersonal, and team ones go to their team engine.
     */
    private suspend fun recover(
        target: MorgaOwnedCollection,
        operation: suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit
    ) {
        val userId = session.userId; val store = journal.forCollection(target.id, target.keyEpoch)
        recoverHostedDavOperation(userId, store, guard, { pending, seal ->
            MorgaHostedDavOperations(http, pending.collectionId, pending.epoch).recoveryStatus(pending, seal)
        }, { pending, receipt ->
            if (pending.collectionId == target.id && pending.epoch == target.keyEpoch)
                operation(pending, receipt) else finishPersonal(pending, receipt)
        }, { pending, receipt ->
            teamCalendars(pending.collectionId, pending.epoch).finishRecovered(pending, receipt)
        })
    }
}
