/*
 * Sums contact transfer outcomes as four counters, so results from separate batches can be
 * combined with + into one total.
 */
package de.teltedex.caldavmail.domain

data class ContactTransferResult(
    val completed: Int,
    val retained: Int,
    val removalPending: Int,
    val copiedRemovalUnconfirmed: Int = 0,
) {
    /**
     * Adds each counter field by field; copiedRemovalUnconfirmed defaults to zero when omitted.
     */
    operator fun plus(other: ContactTransferResult): ContactTransferResult =
        ContactTransferResult(
            completed = completed + other.completed,
            retained = retained + other.retained,
            removalPending = removalPending + other.removalPending,
            copiedRemovalUnconfirmed = copiedRemovalUnconfirmed + other.copiedRemovalUnconfirmed,
        )
}
