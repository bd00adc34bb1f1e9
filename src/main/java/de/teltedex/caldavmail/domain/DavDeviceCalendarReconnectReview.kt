/*
 * Checks that a detached, fully seeded calendar binding still matches this device and the caller's
 * generation, then recomputes the sync comparison against the selected account. A reconnect source
 * reader feeds a direction review. That review's principal lookup is wrapped so the binding's
 * stored owner address must belong to the newly selected principal. The principal last observed
 * during the review is returned alongside the comparison in the plan.
 */
package de.teltedex.caldavmail.domain

/** Re-reviews a detached calendar binding against the selected account before it is reconnected. */
class DavDeviceCalendarReconnectReview(
    private val bindings: EncryptedDavDeviceBindings,
    private val deviceKey: String,
    private val accounts: suspend () -> List<AccountDraft> = { defaultAccountStore().list() },
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(platformSecureTextStorage()),
    private val containers: DavDeviceContainers = defaultDavDeviceContainers(),
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
    private val principalReader: suspend (account: AccountDraft, home: CalendarCollection) -> CalendarPrincipalIdentity =
        ::readDefaultDavCalendarPrincipal,
    private val read: suspend (account: AccountDraft, collection: CalendarCollection) -> List<CalDavResource> =
        { account, collection -> defaultCalendarEventReader().loadResourceInventory(account, collection) },
) {
    suspend fun review(
        id: String,
        generation: Long,
        accountKey: String,
        requested: DavDeviceDirection,
    ): DavDeviceCalendarReconnectPlan {
        // A missing binding means it was removed since the caller looked, reported as
        // DavDeviceBindingChanged. Any other mismatch (phase, seed state, device, kind or
        // generation) fails require with IllegalArgumentException.
        val binding = bindings.get(id) ?: throw DavDeviceBindingChanged()
        require(
            binding.phase == DavDevicePhase.DETACHED && binding.initialSeedComplete &&
                binding.source.deviceKey == deviceKey && binding.source.kind == DavDeviceKind.CALENDAR &&
                binding.generation == generation,
        )
        val selection = DavDeviceCalendarReviewAccount(id, generation, binding.source, accountKey)
        // `single` throws unless exactly one CREATE_CONTAINER operation exists. Its payload holds
        // the encoded setup whose owner address is checked below.
        val create = binding.operations.single { it.kind == DavDeviceOperationKind.CREATE_CONTAINER }
        val setup = DavDeviceCalendarSetup.decode(create.payloadReference)
        val source = DavDeviceCalendarSourceReader.forReconnect(
            bindings, deviceKey, accounts, selection, read,
        )
        // The principal seen during the review, reported back with the plan.
        var principal: CalendarPrincipalIdentity? = null
        // Wraps principalReader so every principal lookup made by the direction review is
        // validated and recorded. An empty owner address skips the ownership check.
        val verifiedPrincipal: suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity =
            { account, calendar ->
                val observed = principalReader(account, calendar)
                if (setup.ownerAddress.isNotEmpty()) {
                    val owned = observed.addressSetAvailable &&
                        observed.mailboxAddresses.any { it.equals(setup.ownerAddress, ignoreCase = true) }
                    require(owned) {
                        "Die bisherige eigene Kalenderadresse gehört nicht zum ausgewählten DAV-Principal."
                    }
                }
                principal = observed
                observed
            }
        val review = DavDeviceCalendarDirectionReview(
            bindings, deviceKey, source, originals, contents, containers, verifiedPrincipal,
        )
        val comparison = review.review(id, generation, requested, true, accountKey)
        // principal stays null if the review never invoked the wrapped reader. Otherwise it holds
        // the last observed value.
        return DavDeviceCalendarReconnectPlan(selection, comparison, principal)
    }
}
