/*
 * Gathers what one hosted contacts collection works through: a repository, helpers for resources,
 * membership, signatures and reviews, a guard, a commit step that runs a suspending block, and a
 * recovery hook.
 */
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
  /**
   * Starts as null, so any code that reads it must handle a missing record.
   */
  private var copyBook: CollectionRecord? = null

}
