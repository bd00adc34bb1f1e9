/*
 * Pairs a binding with kept, native and remote calendar inventories; revalidate runs the supplied
 * suspending checkpoint, and toString shows no field contents.
 */
package de.teltedex.caldavmail.domain

/** Carries one comparison and its revalidation gate. */
class DavCalendarPresenceProposal(
    val binding: DavDeviceBinding,
    val snapshot: DavDeviceCalendarKeptSnapshot,
    val native: DavDeviceCalendarInventory,
    val remote: DavDeviceCalendarSourceInventory,
    private val checkpoint: suspend () -> Unit,
) {
    suspend fun revalidate() = checkpoint()
    override fun toString(): String = "DavCalendarPresenceProposal"
}
