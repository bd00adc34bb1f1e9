package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock

@Suppress("TooManyFunctions")
class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
    private val accountStore: AccountStore,
    private val preferencesStore: PreferencesStore,
    private val vaultStateStore: MorgaVaultStateStore,
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val vaultAddressBookRepository: (String) -> AddressBookRepository = {
        AddressBookRepository(EncryptedAddressBookStore(platformSecureTextStorage(), it))
    },
    private val localDeviceCalendarIds: suspend () -> Set<String> = { emptySet() },
    private val inventoryOperations: () -> MorgaOwnedInventoryOperationStore = {
        EncryptedMorgaOwnedInventoryOperationStore(platformSecureTextStorage())
    },
    private val davOperations: () -> MorgaDavOperationStore = {
        EncryptedMorgaDavOperationStore(platformSecureTextStorage())
    },
    private val vaultCalendarEventStore: () -> CalendarEventStore = {
        EncryptedCalendarEventStore(platformSecureTextStorage())
    },
    private val calendarOriginalFormatsEnabled: () -> Boolean = { calendarOriginalsEnabled },
) {
    suspend fun login(email: String, password: String): MorgaCloudSession =
        cloudSessionMutex.withLock {
            val previous = sessionStore.load()
            // The previous session's device id is passed on so the device keeps its id across
            // logins; it is null on a first login.
            val session = service.login(email, password, previous?.deviceId)
            sessionStore.save(session)
            morgaHostedDavStatus.value = null
            // The counter rises on every login, even by the same user again.
            morgaCloudIdentityChanges.update { it + 1L }
            session
        }

    suspend fun loadFreshSession(): MorgaCloudSession? {
        val session = sessionStore.load() ?: return null
        return freshSession(session)
    }

    internal suspend fun hostedDavAccess(): MorgaHostedDavClient = MorgaHostedDavClient(hostedDavHttp(false))

    internal suspend fun isHostedDavUnlocked(session: MorgaCloudSession): Boolean {
        // An empty plan skips this check, so only a non-empty plan without Plus access returns
        // false here.
        if (session.accountPlan.isNotEmpty() && !accountAccessIncludesPlus(session.accountPlan)) {
            return false
        }
        val vault = vaultStateStore.load() ?: return false
        // A stored vault unlocks only when it belongs to this session's user and holds a non-blank
        // key.
        return vault.userId == session.userId && vault.vaultKey.isNotBlank()
    }

}
