package de.teltedex.caldavmail.domain

internal class MorgaHostedDavContacts(
  private val repository: AddressBookRepository,
  val collection: MorgaOwnedCollection,
  private val guard: suspend () -> Unit,
  private val commit: suspend (suspend () -> Unit) -> Unit,
  private val resources: MorgaHostedDavResources,
  private val membership: MorgaHostedDavMembership,
  private val signatures: MorgaHostedDavContactSignatures,
  private val reviews: MorgaHostedDavContactReviews,
  private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavOperationReceipt) -> Unit) -> Unit,
  private val acquireChange: () -> Unit
) {
  private var copyBook: CollectionRecord? = null

  // Reloads the local record and the remote card and requires that the reviewed conflict still matches them.
  private suspend fun refreshMovedReview(reviewed: MorgaDavContactConflict): Pair<MorgaDavResourceState, CollectionRecord?> {
    require(reviewed.collectionId == collection.id && reviewed.epoch == collection.keyEpoch && reviewed.reason == "collection_moved")
    recover { operation, receipt -> MorgaDavRemoveToContacts(collection.id).complete(operation, receipt) }
    pullPrivate()
    val local = repository.store.snapshot().records.singleOrNull { it.type == "contact.card" && it.id == reviewed.contactId && belongsToBook(it) }
    val state = current().singleOrNull { it.uri == reviewed.uri && it.records.any { member -> member.type == "contact.card" && member.id == reviewed.contactId } } ?: MorgaDavResourceState(
      "${reviewed.contactId}.vcf", 0, false, null, null, false, emptyList()
    )
    // Revision 0, as in the fallback state above, means there is no remote card, so remote is
    // null.
    val remote = state.takeIf { it.revision != 0L }?.let { rawCard(resources.resource(it.uri, it.revision)) }
    require(snapshotConflict(state, reviewed.contactId, local, null, remote, "collection_moved") == reviewed) { "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen." }
    return state to local
  }

  suspend fun copyMoved(reviewed: MorgaDavContactConflict, source: MorgaDavCopySource): MorgaDavCopyResult {
    // The chosen side must offer a copy target, otherwise there is nothing to copy.
    require(if (source == MorgaDavCopySource.LOCAL) reviewed.localCopyTarget != null else reviewed.davCopyTarget != null)
    // Captured before the refresh, and passed to copyHeldContact as the store state the copy
    // expects.
    val expected = repository.store.snapshot()
    // The result is discarded. The call runs only for its checks, which throw if the conflict
    // changed since review.
    val (_, _) = refreshMovedReview(reviewed)
    val book = expected.records.single { it.type == "contact.addressbook" && it.id == collection.id }
    // The address-book record must still equal copyBook.
    require(book == copyBook)
    val staged = requireNotNull(if (source == MorgaDavCopySource.LOCAL) reviewed.local else reviewed.remote)
      .withUid(newCalendarRecordId()).validate()
    var result: ContactImportResult? = null
    commit {
      guard()
      assertOwnBook()
      result = repository.copyHeldContact(expected, book, staged)
      guard()
    }
    // result stays null if the commit block never ran. Exactly one import is required.
    require(result?.imported == 1)
    return MorgaDavCopyResult(AddressBookRepository.bookFields(book.payload)[1], 1)
  }
}
