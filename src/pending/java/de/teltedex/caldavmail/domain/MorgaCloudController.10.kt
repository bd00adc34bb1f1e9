package de.teltedex.caldavmail.domain

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
    private val vaultStateStore: MorgaVaultStateStore,
    private val vaultAddressBookRepository: (String) -> AddressBookRepository,
    private val davOperations: () -> MorgaDavOperationStore,
    private val vaultCalendarEventStore: () -> CalendarEventStore,
    private val calendarOriginalFormatsEnabled: () -> Boolean,
) {
    private suspend fun hostedDavEngines(): MorgaHostedDavEngines {
        val (session, actorGuard) = hostedDavBinding(true)
        // Fails if no vault state is saved or it belongs to another user.
        val key = requireNotNull(
            vaultStateStore.load()?.takeIf { it.userId == session.userId },
        ).vaultKey
        // Also requires that the vault is still unlocked with the same key.
        val guard: suspend () -> Unit = {
            actorGuard()
            check(vaultStateStore.load()?.vaultKey == key)
        }
        val inventory = service.ownedInventory(session)
        // Re-checked after the network call, because the session, identity or vault may change
        // while it suspends.
        guard()
        // Only inventory version 1 is accepted; any other version fails with
        // IllegalArgumentException.
        require(inventory.version == 1)
        return MorgaHostedDavEngines(
            session,
            key,
            service,
            inventory,
            davOperations(),
            { vaultAddressBookRepository(session.userId) },
            vaultCalendarEventStore,
            calendarOriginalFormatsEnabled,
            { guard() },
            guard,
        )
    }

    private suspend fun hostedDavHttp(requireUnlockedVault: Boolean): MorgaHostedDavHttp {
        val (session, guard) = hostedDavBinding(requireUnlockedVault)
        return MorgaHostedDavHttp(service, session, guard)
    }

    internal suspend fun beginHostedDavOperation(
        pending: MorgaDavPendingOperation,
    ): MorgaHostedDavDurability {
        val (session, guard) = hostedDavBinding(true)
        // begin() runs before the caller gets the durability object.
        return MorgaHostedDavDurability(
            session.userId,
            pending,
            davOperations().forCollection(pending.collectionId, pending.epoch),
            service::allocateInventoryReplacement,
            guard,
        ).also { it.begin() }
    }

    internal suspend fun recoverHostedDavOperation(
        acknowledge: suspend (String, MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit,
    ): MorgaDavRecoveryStatus {
        val (session, guard) = hostedDavBinding(true)
        val http = MorgaHostedDavHttp(service, session, guard)
        return de.teltedex.caldavmail.domain.recoverHostedDavOperation(
            session.userId,
            davOperations(),
            guard,
            { pending, receipt -> http.confirm(pending, receipt) },
            { pending, receipt ->
                guard()
                acknowledge(session.userId, pending, receipt)
            },
        )
    }

    private suspend fun hostedDavBinding(
        requireUnlockedVault: Boolean,
    ): Pair<MorgaCloudSession, suspend () -> Unit> {
        // Identity is captured before the session loads, so a change during the load makes the
        // guard fail.
        val identity = morgaCloudIdentityChanges.value
        val session = checkNotNull(loadFreshSession()) { "Bitte zuerst bei MOrga anmelden." }
        // Fails once the signed-in identity or session changed since binding.
        val guard: suspend () -> Unit = {
            check(morgaCloudIdentityChanges.value == identity)
            check(sessionStore.load()?.userId == session.userId)
            if (requireUnlockedVault) {
                check(
                    vaultStateStore.load()
                        ?.takeIf { it.userId == session.userId }
                        ?.vaultKey != null,
                )
            }
        }
        // Runs once up front, so a binding that is already stale fails before any work starts.
        guard()
        return session to guard
    }

    internal suspend fun loadSavedSession(): MorgaCloudSession? = sessionStore.load()
}
