/*
 * Runs one pass of calendar synchronisation over every calendar binding stored for this device and
 * publishes a status map keyed by binding id. The run method holds a process-wide mutex, reads the
 * bindings and saved accounts, then for each binding either recovers operations stuck in
 * dispatching, records a pending or missing-source status, or hands a sync to the cadence, which
 * decides whether it is due. Successes and failures alike become status entries whose problem keys
 * start with device.calendar, and a sync_unavailable problem marks the run as needing a retry.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Without the two optional hooks, every recovery and sync builds a fresh DavDeviceCalendarSync
 * from the bindings, the device key, a source reader over the accounts supplier and secure text
 * storage.
 */
class DavDeviceCalendarRuntime(
    private val bindings: EncryptedDavDeviceBindings,
    private val containers: DavDeviceContainers,
    private val accounts: suspend () -> List<AccountDraft>,
    private val cadence: DavSyncCadence,
    private val recoverRetained: (suspend (DavDeviceBinding) -> List<DavDeviceCalendarSyncProblem>)? = null,
    private val synchronize: (suspend (DavDeviceBinding) -> DavDeviceCalendarSyncResult)? = null,
) {
    /**
     * Replaced as a whole at the end of each run, so collectors never see a half-updated map.
     */
    private val mutableStatuses = MutableStateFlow<Map<String, DavDeviceCalendarRuntimeStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, DavDeviceCalendarRuntimeStatus>> =
        mutableStatuses.asStateFlow()

    /**
     * With bindingId set, only that binding is processed, while statuses of the other stored
     * bindings carry over unchanged; force is passed on to the cadence.
     */
    suspend fun run(
        preferences: MailPreferences,
        force: Boolean = false,
        bindingId: String? = null,
    ): DavDeviceCalendarRuntimeResult = runtimeLock.withLock {
        withContext(Dispatchers.Default) {
            // An unsupported platform or a missing device key returns early with nothing attempted
            // and leaves the published statuses untouched.
            if (!containers.supported) return@withContext DavDeviceCalendarRuntimeResult(false, 0, emptyMap(), false)
            val device = containers.deviceKey
                ?: return@withContext DavDeviceCalendarRuntimeResult(false, 0, emptyMap(), false)
            val stored = bindings.list(device).filter {
                it.source.kind == DavDeviceKind.CALENDAR
            }
            val savedAccounts = accounts()
            // Starts from the last published statuses so a binding the cadence skips keeps its
            // previous entry; entries for bindings no longer stored are dropped.
            val state = statuses.value
                .filterKeys { key -> stored.any { it.id == key } }
                .toMutableMap()
            var attempted = 0
            var retryNeeded = false
            for (selected in stored.filter { bindingId == null || it.id == bindingId }) {
                var binding = selected
                // An operation left in DISPATCHING, on the keep itself or on its native step, is
                // recovered first, and a new sync starts on this binding only if recovery reports
                // no problems.
                if (binding.calendarKeeps.any {
                        it.state == DavDeviceOperationState.DISPATCHING ||
                            it.nativeStep?.state == DavDeviceOperationState.DISPATCHING
                    }) {
                    try {
                        val problems = recoverRetained?.invoke(binding) ?: DavDeviceCalendarSync(
                            bindings,
                            device,
                            DavDeviceCalendarSourceReader(bindings, device, accounts),
                            CalendarOriginalDocuments(platformSecureTextStorage()),
                            containers = containers,
                        ).recoverKept(binding.id)
                        // Re-read because recovery may have changed the binding; if it has
                        // vanished, the exception reaches the catch below and becomes
                        // sync_unavailable.
                        binding = bindings.get(binding.id) ?: throw DavDeviceBindingChanged()
                        if (problems.isNotEmpty()) {
                            state[binding.id] = DavDeviceCalendarRuntimeStatus(
                                binding.id,
                                binding.generation,
                                binding.phase,
                                problems,
                            )
                            if (problems.any { it.reasonKey == "device.calendar.sync_unavailable" }) {
                                retryNeeded = true
                            }
                            continue
                        }
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        state[binding.id] = binding.status("sync_unavailable")
                        retryNeeded = true
                        continue
                    }
                }
                if (binding.phase == DavDevicePhase.DETACHED) {
                    state.remove(binding.id)
                    continue
                }
                // Example: a STOPPING binding gets device.calendar.stop_pending, while an ACTIVE
                // binding whose initial seed is incomplete gets
                // device.calendar.activation_pending.
                if (binding.phase != DavDevicePhase.ACTIVE || !binding.initialSeedComplete) {
                    val code = when (binding.phase) {
                        DavDevicePhase.STOPPING -> "stop_pending"
                        DavDevicePhase.SWITCHING -> "direction_confirmation_required"
                        else -> "activation_pending"
                    }
                    state[binding.id] = binding.status(code)
                    continue
                }
                // singleOrNull gives null both when no account matches and when several share the
                // key, so either case reports source_missing.
                val account = savedAccounts.singleOrNull {
                    it.accountKey() == binding.calendarConnectionSource().accountKey
                }
                if (account == null) {
                    state[binding.id] = binding.status("source_missing")
                    continue
                }
                // Stays null if the cadence does not run the block, which leaves the binding's
                // previous status in place.
                var observed: DavDeviceCalendarRuntimeStatus? = null
                try {
                    cadence.run(
                        source = "dav-device-calendar:${binding.source.encode()}:${binding.id}",
                        minutes = account.effectiveCalendarSyncMinutes(preferences),
                        force = force,
                    ) {
                        // Counted before any check, so attempts that then fail or find the binding
                        // changed still count.
                        attempted++
                        val current = bindings.get(binding.id) ?: throw DavDeviceBindingChanged()
                        // Stops the sync if the binding was switched to another source,
                        // regenerated or left ACTIVE between listing and this point.
                        if (
                            current.source != binding.source ||
                            current.generation != binding.generation ||
                            current.phase != DavDevicePhase.ACTIVE
                        ) throw DavDeviceBindingChanged()
                        val result = synchronize?.invoke(current) ?: DavDeviceCalendarSync(
                            bindings,
                            device,
                            DavDeviceCalendarSourceReader(bindings, device, accounts),
                            CalendarOriginalDocuments(platformSecureTextStorage()),
                            containers = containers,
                        ).sync(current.id, current.generation)
                        val after = result.binding
                        observed = DavDeviceCalendarRuntimeStatus(
                            binding.id,
                            after?.generation ?: current.generation,
                            after?.phase ?: current.phase,
                            result.problems,
                        )
                        // An incomplete sync escapes as Unconfirmed so the block does not return
                        // true, while observed keeps the problems the sync reported.
                        if (!result.complete) throw Unconfirmed()
                        true
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (_: Unconfirmed) {
                    // observed already holds the status of the incomplete sync.
                } catch (_: DavDeviceBindingChanged) {
                    observed = binding.status("source_changed")
                } catch (_: Exception) {
                    observed = binding.status("sync_unavailable")
                }
                observed?.let {
                    state[binding.id] = it
                    if (it.problems.any { problem ->
                            problem.reasonKey == "device.calendar.sync_unavailable"
                        }
                    ) retryNeeded = true
                }
            }
            // Published once after all bindings are handled, and the same map is returned in the
            // result.
            mutableStatuses.value = state.toMap()
            DavDeviceCalendarRuntimeResult(true, attempted, mutableStatuses.value, retryNeeded)
        }
    }

    /**
     * Uses the binding's current generation and phase with a single problem; for example, code
     * source_missing gives the key device.calendar.source_missing.
     */
    private fun DavDeviceBinding.status(code: String) = DavDeviceCalendarRuntimeStatus(
        id,
        generation,
        phase,
        listOf(DavDeviceCalendarSyncProblem("device.calendar.$code")),
    )

    /**
     * Private, so only an incomplete sync raised in this class takes the catch path that keeps
     * observed.
     */
    private class Unconfirmed : IllegalStateException()

    companion object {
        // Shared by all runtimes so only one run is in progress at a time.
        private val runtimeLock = Mutex()
    }
}
