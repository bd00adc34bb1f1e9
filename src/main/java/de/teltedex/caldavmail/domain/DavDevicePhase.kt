/*
 * Lifecycle phases, listed from preparing through seeding and active to detached.
 */
package de.teltedex.caldavmail.domain

enum class DavDevicePhase {
    PREPARING,
    SEEDING,
    ACTIVE,
    SWITCHING,
    STOPPING,
    DETACHED,
}
