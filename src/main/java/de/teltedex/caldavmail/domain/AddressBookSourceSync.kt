package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

/**
 * Starts a scheduled pass over the device-local and, when a session is saved, the account address
 * books.
 */
suspend fun synchronizeContactAddressBooks(onlyWhenDavDue: Boolean = false): CollectionSyncResult? {
    val cloud = defaultMorgaCloudController()
    val session = cloud.loadSavedSession()
    val user = session?.let { defaultAddressBookRepository(it.userId) }
    val local = defaultAddressBookRepository()
    // Treated as locked when there is no session.
    val vaultUnlocked = session?.let { cloud.isVaultUnlocked(it) } == true
    if (onlyWhenDavDue) {
        // Every source is checked, even after a due one has been found.
        var due = false
        listOfNotNull(local, user).forEach { repository ->
            repository.books().forEach { book ->
                val source = book.source ?: return@forEach
                if (davSyncCadence.isDue(cardDavScheduleKey(repository.scope, book), source.syncIntervalMinutes)) due = true
            }
        }
        // No due source means nothing runs and null is returned instead of a result.
        if (!due) return null
    }
    // scheduled = true lets the per-book cadence decide again for device-owned books, so a due
    // check here does not force each one to run.
    return synchronizeAddressBookSources(local, user, defaultDeviceAddressBook(), cloud, vaultUnlocked, scheduled = true)
}

/**
 * Synchronizes the local and account address books with their sources and linked devices. Each step runs on its
 * own; failures are collected and the first one is rethrown at the end with the others suppressed.
 */
internal suspend fun synchronizeAddressBookSources(
 local: AddressBookRepository,
 user: AddressBookRepository?,
 device: DeviceAddressBook?,
 cloud: MorgaCloudController,
 synchronizeCloud: Boolean = true,
 gateway: AddressBookGateway = defaultAddressBookGateway(),
 scheduled: Boolean = false,
 synchronizeDeviceBook: suspend (AddressBookRepository, DavDeviceBinding, AddressBookGateway) -> Boolean = { repository, binding, sourceGateway ->
  val containers = defaultDavDeviceContainers()
  require(containers.supported && containers.deviceKey == binding.source.deviceKey &&
   containers.hasPermission(DavDeviceKind.ADDRESS_BOOK))
  DavDeviceContactController(defaultDavDeviceBindings(), binding.source.deviceKey, repository, sourceGateway).synchronize(binding.id)
 },
): CollectionSyncResult? {
 val failures = mutableListOf<Exception>()
 // Cancellation is rethrown so a cancelled pass stops at once instead of being recorded as a step
 // failure.
 suspend fun <T> attempt(action: suspend () -> T): T? = try {
  action()
 } catch (cancelled: CancellationException) {
  throw cancelled
 } catch (failure: Exception) {
  failures += failure
  null
 }
 // A failed step is recorded; the remaining books still synchronize in this pass.
 val cloudSynced = user != null && synchronizeCloud && attempt { cloud.synchronizeAddressBooks(user) } != null
 // Labelled so that a session mismatch ends the whole account repository, not just one book. The
 // session is read again for each book.
 listOfNotNull(local, user).forEach repositories@{ repository ->
  attempt { repository.books() }.orEmpty().forEach { book ->
   val source = book.source ?: return@forEach
   // The account repository is only touched while the saved session belongs to it.
   if (repository === user && attempt { cloud.loadSavedSession()?.userId } != repository.scope) return@repositories
   // A failed owner lookup yields null, so that book is then refreshed directly as if it had no
   // owner.
   val owner = attempt { repository.davDeviceContactOwner(book.id) }
   // Books bound to a device owner that isn't active are skipped.
   if (owner != null && owner.phase != DavDevicePhase.ACTIVE) return@forEach
   // && binds tighter than ||. An already synchronized book counts as published on its own;
   // otherwise it needs both a matching direct origin and a read-only publication.
   val published = repository === user && (book.synchronized ||
    repository.directCardDavOrigins().any { it.bookId == book.id && it.collection == cardDavCollectionIdentity(source.url) } &&
    user?.books()?.any { it.id == source.publicationId() && it.readOnlyPublication } == true)
   if (published) {
    // Published account books are handed to their cloud publication instead of being refreshed here.
    if (user != null && cloudSynced && attempt { cloud.loadSavedSession()?.userId } == user.scope) attempt {
     val publicationId = source.publicationId()
     // The publication is only created when none with that id exists yet.
     if (user.books().none { it.id == publicationId }) user.setCardDavPublication(book, true)
     if (book.synchronized) repository.enable(book.id, false)
     repository.detachCardDavFromCloud(book.copy(synchronized = false))
    }
    // Published books are never refreshed here, even when the handoff was skipped or failed.
    return@forEach
   }
   // False when the step failed or when the scheduled cadence did not cover it.
   val refreshed = attempt {
    // A book with no device owner is refreshed directly and always counts as refreshed when no
    // exception is thrown.
    if (owner == null) { repository.refresh(book, gateway, scheduled); true }
    else if (scheduled) davSyncCadence.run(cardDavScheduleKey(repository.scope, book), source.syncIntervalMinutes) { synchronizeDeviceBook(repository, owner, gateway) }.covered
    else if (synchronizeDeviceBook(repository, owner, gateway)) true
    else throw DavDeviceContactRepositoryHeld()
   } == true
   if (refreshed && cloudSynced && user != null && attempt { cloud.loadSavedSession()?.userId } == user.scope) attempt {
    if (user.books().any { it.id == source.publicationId() && it.publicationActive }) {
     val confirmed = repository.confirmedTransferContacts(book.id)
     // Every contact in the book must have a confirmed transfer entry before the publication is
     // refreshed; otherwise the step fails and is recorded.
     check(repository.contacts(book.id).all { confirmed.containsKey(it.id) })
     user.refreshCardDavPublication(book, confirmed.values.toList())
    }
   }
  }
 }
 // Linked account devices and the final cloud pass run only after a successful cloud sync.
 val result = if (user != null && cloudSynced) {
  // Failures returned by the linked-device sync are merged into this pass's list rather than
  // thrown.
  failures += attempt { synchronizeLinkedDeviceSources(device, user, cloud) }.orEmpty()
  // This second cloud pass gives the result, which is null when that pass failed.
  attempt { cloud.synchronizeAddressBooks(user) }
 } else null
 failures += attempt { synchronizeLinkedDeviceSources(device, local, { true }, {}) }.orEmpty()
 // Without a cloud sync, account devices still sync while the saved session belongs to that
 // account.
 if (user != null && !cloudSynced) failures += attempt { synchronizeLinkedDeviceSources(device, user, { cloud.loadSavedSession()?.userId == user.scope }, true, {}) }.orEmpty()
 // Only the first failure is thrown; the rest are attached as suppressed, skipping any that is the
 // same instance, since an exception cannot suppress itself.
 failures.firstOrNull()?.also { first -> failures.drop(1).forEach { if (it !== first) first.addSuppressed(it) }; throw first }
 return result
}
