/*
 * Payload phases are written by name, so renaming one breaks decoding of stored payloads.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarFollowingPhase {
    READY,
    CREATING,
    CREATED,
    UPDATING,
    UPDATED,
    UPDATE_REJECTED,
    COMPENSATING,
    COMPENSATED,
    REJECTED,
    CLAIMING,
    CLAIM_REJECTED,
    CLAIMED,
}
