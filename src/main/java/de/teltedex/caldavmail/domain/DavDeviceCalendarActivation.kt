/*
 * Sets up a device calendar for a DAV source in stages. prepare creates a binding in PREPARING and
 * reads the target identity. activate checks owner and rights, then starts the CREATE_CONTAINER
 * journal operation. resume continues a setup that was interrupted, and cancelUnstarted removes
 * one that never started. Every public entry point holds one process-wide Mutex, runs on
 * Dispatchers.Default, checks native readiness and rereads the binding so that a changed
 * generation or phase aborts the work. Once the container operation is confirmed, continueInitial
 * returns Complete if the binding is already ACTIVE and otherwise starts the first seed.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Verbindet Geräteaufbau, CREATE-Journal und erstes Seeding eines Gerätekalenders. */
class DavDeviceCalendarActivation(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val originals: CalendarOriginalDocuments,
    private val source: DavDeviceCalendarSourceReader =
        DavDeviceCalendarSourceReader(bindings, deviceKey),
    private val readPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val configuration: DavDeviceCalendarConfiguration =
        defaultDavDeviceCalendarConfiguration(),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val writer: DavDeviceCalendarWriter = defaultDavDeviceCalendarWriter(),
    private val displayName: String = "DAV Kalender",
    private val color: Int = 0xff224466.toInt(),
) {
    /**
     * One bridge is shared by every operation on this instance and uses the same bindings and
     * device key.
     */
    private val bridge = DavDeviceBridge(bindings, deviceKey)

    /**
     * A new executor is built on each call from the containers, label, color and configuration.
     */
    private fun executor() = DavDeviceContainerExecutor(
        containers, displayName, color, configuration)

    /**
     * Fail-closed vor jedem Native-Adapteraufruf: Unterstützung, gleicher Laufzeitschlüssel und
     * Kalender-Berechtigung werden geprüft.
     */
    private suspend fun nativeReady() {
        // A container set for another device key counts as unavailable.
        if (!containers.supported || containers.deviceKey != deviceKey)
            throw IllegalStateException("device.bridge.unavailable")
        if (!containers.hasPermission(DavDeviceKind.CALENDAR))
            throw IllegalStateException("device.bridge.permission_missing")
    }

    /** Liest die UI-Auswahl nur, solange Identität und nichtterminaler Aufbauzustand unverändert sind. */
    private suspend fun current(id: String, generation: Long): DavDeviceBinding {
        // A missing binding and any mismatch below both surface as DavDeviceBindingChanged, so
        // callers handle one case.
        val b = bindings.get(id) ?: throw DavDeviceBindingChanged()
        // Only PREPARING, SEEDING and ACTIVE pass; any other phase rejects the stale UI selection.
        if (b.source.deviceKey != deviceKey || b.source.kind != DavDeviceKind.CALENDAR
            || b.generation != generation || b.phase !in setOf(
                DavDevicePhase.PREPARING, DavDevicePhase.SEEDING, DavDevicePhase.ACTIVE))
            throw DavDeviceBindingChanged()
        return b
    }

    /** Liest die Kalenderidentität der Zuordnung über die Quelle. */
    private suspend fun identity(b: DavDeviceBinding): DavDeviceCalendarIdentity =
        source.identity(b.id, b.generation, readPrincipal)

    /**
     * Fails with IllegalArgumentException carrying the message code when the identity does not
     * allow the direction.
     */
    private fun requireRights(identity: DavDeviceCalendarIdentity, direction: DavDeviceDirection) {
        require(identity.permits(direction)) {
            "device.calendar.activation.collection_or_rights_unknown"
        }
    }

    /** Legt die Gerätezuordnung an und liest die Zielidentität für die Auswahl. */
    suspend fun prepare(sourceId: DavDeviceSource, direction: DavDeviceDirection,
        nativeLabel: String = displayName): DavDeviceCalendarActivationChoice = activationLock.withLock {
        withContext(Dispatchers.Default) {
            nativeReady()
            // Only calendar sources of this runtime's device key are accepted.
            require(sourceId.kind == DavDeviceKind.CALENDAR && sourceId.deviceKey == deviceKey)
            val b = bindings.prepare(sourceId, direction, nativeLabel)
            // A returned binding with another direction, a later phase or journal entries is
            // refused, not silently reused.
            require(b.direction == direction && b.phase == DavDevicePhase.PREPARING &&
                b.operations.isEmpty()) {
                "Die vorhandene Gerätezuordnung muss fortgesetzt oder ausdrücklich beendet werden."
            }
            DavDeviceCalendarActivationChoice(b, identity(b))
        }
    }

    /** Prüft Besitzer und Rechte, startet den Kalenderaufbau und setzt das erste Seeding fort. */
    suspend fun activate(
        choice: DavDeviceCalendarActivationChoice,
        ownerAddress: String? = choice.identity.suggestedOwnerAddress,
        unknownOwnerConfirmed: Boolean = false,
    ): DavDeviceCalendarSeedResult = activationLock.withLock {
        withContext(Dispatchers.Default) {
            nativeReady()
            // The choice may be stale, so the binding is reread and compared with the choice field
            // by field.
            val b = current(choice.binding.id, choice.binding.generation)
            require(b.source == choice.identity.source && b.direction == choice.binding.direction &&
                b.phase == DavDevicePhase.PREPARING && b.operations.isEmpty())
            // Checks the user's owner choice against the identity seen during prepare.
            val chosenIdentity = choice.identity.setup(ownerAddress, unknownOwnerConfirmed)
            // Rights are checked against a freshly read identity, not the one shown to the user.
            val freshIdentity = identity(b)
            requireRights(freshIdentity, b.direction)
            // An empty owner address means an unknown owner: "" becomes (null, true,
            // maxReminders).
            val checked = freshIdentity.setup(chosenIdentity.ownerAddress.ifEmpty { null },
                chosenIdentity.ownerAddress.isEmpty(), chosenIdentity.maxReminders)
            // startCalendar returns the updated binding, which continueInitial rereads before use.
            val started = bridge.startCalendar(b.source, b.direction, b.nativeAccountName, checked)
            continueInitial(started, freshIdentity)
        }
    }

    /** Entfernt einen noch nicht gestarteten Aufbau ohne Provider und ohne Aufträge. */
    suspend fun cancelUnstarted(bindingId: String, generation: Long): Boolean = activationLock.withLock {
        withContext(Dispatchers.Default) {
            nativeReady()
            val b = current(bindingId, generation)
            // Only a setup with no provider and no operations can be deleted this way.
            require(b.phase == DavDevicePhase.PREPARING && b.provider == null &&
                b.operations.isEmpty())
            // The stop is recorded as DELETE first, then completed; finishStop's Boolean is the
            // result.
            bridge.requestStop(b, DavDeviceStopAction.DELETE)
            bridge.finishStop(b.id, executor())
        }
    }

    /** Setzt einen vorhandenen Kalenderaufbau ohne neuen Arbeitsauftrag fort. */
    suspend fun resume(bindingId: String, generation: Long): DavDeviceCalendarSeedResult = activationLock.withLock {
        withContext(Dispatchers.Default) {
            nativeReady()
            var b = current(bindingId, generation)
            // An already active binding needs no work.
            if (b.phase == DavDevicePhase.ACTIVE) return@withContext DavDeviceCalendarSeedResult.Complete(b)
            // Zero CREATE_CONTAINER operations, or more than one, both count as setup_missing.
            val operation = b.operations.singleOrNull { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
                ?: return@withContext blocked("setup_missing")
            if (operation.payloadReference.isEmpty()) return@withContext blocked("setup_missing")
            // Any operation left NOT_APPLIED or SUSPENDED waits for an explicit retry instead of
            // resuming automatically.
            if (b.operations.any { it.state in setOf(DavDeviceOperationState.NOT_APPLIED,
                    DavDeviceOperationState.SUSPENDED) })
                return@withContext blocked("explicit_retry_required")
            // A DISPATCHING operation is recovered first, and the binding is reread because
            // recovery changes the journal.
            if (operation.state == DavDeviceOperationState.DISPATCHING) {
                bridge.recover(b.id, operation.id, executor())
                b = current(bindingId, generation)
            }
            val freshIdentity = identity(b)
            requireRights(freshIdentity, b.direction)
            // Applies the stored owner choice to the fresh identity, as activate does, before
            // continuing.
            val stored = DavDeviceCalendarSetup.decode(operation.payloadReference)
            freshIdentity.setup(stored.ownerAddress.ifEmpty { null },
                stored.ownerAddress.isEmpty(), stored.maxReminders)
            continueInitial(b, freshIdentity)
        }
    }

    /**
     * Brings the CREATE_CONTAINER operation to CONFIRMED, then returns Complete or starts the
     * first seed. It must run inside the lock its callers hold, because the Mutex is not
     * reentrant.
     */
    private suspend fun continueInitial(
        initial: DavDeviceBinding,
        identity: DavDeviceCalendarIdentity,
    ): DavDeviceCalendarSeedResult {
        var b = current(initial.id, initial.generation)
        val operation = b.operations.single { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
        val administration = executor()
        // PREPARED is run and DISPATCHING is resumed, both with guards that recheck the identity.
        // CONFIRMED goes on directly, and every other state needs a retry.
        when (operation.state) {
            DavDeviceOperationState.PREPARED -> {
                if (!bridge.run(b.id, operation.id, GuardedExecutor(identity, administration)))
                    return blocked("operation_not_dispatched")
            }
            DavDeviceOperationState.DISPATCHING -> {
                val resumed = bridge.resumeContainerGuarded(b.id, operation.id, administration,
                    ContinueInitialRevalidate(identity))
                if (!resumed) return blocked("operation_not_dispatched")
            }
            DavDeviceOperationState.CONFIRMED -> Unit
            else -> return blocked("explicit_retry_required")
        }
        // Rereads the binding after the bridge call, since that call updated the journal and
        // phase.
        b = current(b.id, b.generation)
        val confirmed = b.operations.single { it.id == operation.id }
        if (confirmed.state != DavDeviceOperationState.CONFIRMED)
            return blocked("explicit_retry_required")
        if (b.phase == DavDevicePhase.ACTIVE) return DavDeviceCalendarSeedResult.Complete(b)
        // After confirmation, a binding that is not ACTIVE must be in SEEDING.
        check(b.phase == DavDevicePhase.SEEDING)
        val seed = DavDeviceCalendarSeed(bindings, deviceKey, source, originals,
            ContinueInitialSeed(identity), contents, writer)
        return seed.copy(b.id, b.generation)
    }

    /**
     * Prefixes the reason: "setup_missing" becomes "device.calendar.activation.setup_missing".
     */
    private fun blocked(reason: String) = DavDeviceCalendarSeedResult.Blocked(
        "device.calendar.activation.$reason")

    companion object {
        // Held in the companion, so activations of every instance in the process run one at a
        // time.
        private val activationLock = Mutex()
    }
}
