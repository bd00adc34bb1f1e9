/*
 * Possible verification outcomes for an upgraded contact item, held per key in
 * ContactUpgradeResult.
 */
package de.teltedex.caldavmail.domain

enum class ContactUpgradeVerification {
    LOCAL,
    SERVER,
    PENDING,
    NORMALIZED_TO_V3,
}
